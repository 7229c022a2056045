package app.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the system bars of a screen: turn the status and/or navigation bar tint on, then give the colour
 * (the screens use R.color.colorStatusbar).
 */
public class StatusBarHelper {

    private final Activity activity;
    private boolean statusBarTint;
    private boolean navigationBarTint;

    public StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTint = enabled;
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navigationBarTint = enabled;
    }

    /** Paints the bars whose tint is on with color (an ARGB value). */
    public void setTintColor(int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (statusBarTint) {
            window.setStatusBarColor(color);
        }
        if (navigationBarTint) {
            window.setNavigationBarColor(color);
        }
    }
}
