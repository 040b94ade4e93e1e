package lib.permission.listener;

import androidx.annotation.NonNull;

/** Receives the answer to a runtime permission request. */
public interface PermissionListener {
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
