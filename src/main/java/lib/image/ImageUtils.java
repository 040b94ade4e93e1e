package lib.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Picking an image from the gallery or the camera; both answer with request code 200. */
public class ImageUtils {
    public static final int REQUEST_PICK_IMAGE = 200;

    public static void openImagePicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    public static void openCamera(Activity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICK_IMAGE);
    }

    /** The gallery's uri, or the camera's picture written to the cache; null when neither came. */
    public static Uri getPickedUri(Activity activity, Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getData() != null) {
            return data.getData();
        }
        Bitmap photo = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        if (photo == null) {
            return null;
        }
        File file = new File(activity.getCacheDir(), "camera.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }

    /** Whether the picked image can be read: there is one and storage may be read. */
    public static boolean hasStoragePermission(Activity activity, Uri uri) {
        return uri != null && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
