/*
 * Color helpers for section theming: parse a dotted "R.G.B" string into a drawable, darken a
 * color, and apply the darker shade to the status bar.
 */
package net.renvivex.android.anaara.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class ColorUtils {

    private static final String TAG = "ColorUtils";
    /**
     * A regex for a literal dot, since split takes a regular expression and a bare dot would match
     * every character.
     */
    private static final String DOT = "\\.";

    public static ColorDrawable getColorDrawable(String sectionColor) {
        ColorDrawable sectionRGB = null;
        if (sectionColor != null && !sectionColor.isEmpty()) {
            String[] rgb = sectionColor.split(DOT);
            // For example, "12.34.56" gives rgb(12, 34, 56). Fewer than three parts or a
            // non-number throws and is logged, so null is returned.
            try {
                sectionRGB = new ColorDrawable(Color.rgb(Integer.parseInt(rgb[0]),
                        Integer.parseInt(rgb[1]),
                        Integer.parseInt(rgb[2])));
            } catch (Exception exp) {
                Log.e(TAG, exp.getMessage());
            }
        }
        return sectionRGB;
    }

    public static int getColorVariation(int rgb) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb, hsv);
        // Hue and saturation are kept and brightness drops by 20%; for example, a value of 1.0
        // becomes 0.8.
        hsv[2] *= 0.8f; // value component
        return Color.HSVToColor(hsv);
    }

    public static void setStatusBarColor(int color, Window window) {
        // Below Lollipop nothing changes. Drawing system bar backgrounds and clearing translucency
        // are needed for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarColor = ColorUtils.getColorVariation(color);
            window.setStatusBarColor(statusBarColor);
        }
    }
}
