/*
 * Static helpers that look values up in themes. They resolve an attribute to a resource id, build
 * a theme from a style resource, and read the accent colour from a theme with a fallback colour.
 */
package pedicure.galeria;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles out of the app's themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Returns the resource id the context's theme gives the attribute, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to their final value; 0 comes back when the
        // attribute does not resolve.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Returns a theme built from the given style resource. */
    public static Resources.Theme getThemeStyle(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values override any already in the new theme.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    public static int getAccentColor(Resources.Theme style) {
        return getAccentColor(style, 0);
    }

    public static int getAccentColor(Resources.Theme style, int fallback) {
        return getColor(style, R.attr.colorAccent, fallback);
    }

    static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The styled attributes come back in a TypedArray that must be recycled, hence the
        // finally.
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // Gives fallback when the theme does not define the attribute.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
