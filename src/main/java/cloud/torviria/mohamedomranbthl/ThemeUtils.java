package cloud.torviria.mohamedomranbthl;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours and themes that the current theme's attributes name.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, or 0 when the theme has none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context applyTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0
                ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor()
                : value.data;
    }
}
