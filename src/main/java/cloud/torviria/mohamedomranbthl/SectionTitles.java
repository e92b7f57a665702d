package cloud.torviria.mohamedomranbthl;

import android.content.Context;

/**
 * The titles of the app's sections, in the order of R.array.activity_000_classes.
 */
public final class SectionTitles {

    private SectionTitles() {
    }

    /** "" for an index with no section. */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
