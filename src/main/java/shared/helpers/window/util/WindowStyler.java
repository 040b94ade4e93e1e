package shared.helpers.window.util;

import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/** Window styling shared by the app's dialogs. */
public final class WindowStyler {
    private WindowStyler() {
    }

    /** Fills the window's background with the colour; 0 makes it transparent. */
    public static void applyBackground(int color, Window window) {
        window.setBackgroundDrawable(new ColorDrawable(color));
    }
}
