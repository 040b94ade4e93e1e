package com.midavia.weatherapps.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/** Saves the view that shows the wallpaper, as drawn on screen, as a PNG in the app's files. */
public class ImageSaver {
    public static void saveImage(Context context, String fileName, int wallpaperViewId) throws IOException {
        View view = ((Activity) context).findViewById(wallpaperViewId);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
