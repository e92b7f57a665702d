package cloud.torviria.mohamedomranbthl;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app builder's ad and analytics services, which are not rebuilt here: it shows
 * no ads and reports nothing.
 */
public final class ActivityTracker {

    private ActivityTracker() {
    }

    /** Ads would be laid into adLayout; the stand-in leaves it empty and hidden. */
    public static void loadAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    /** Analytics would open the screen's session here, under its title and type. */
    public static void onActivityStarted(Activity activity, String title, String type) {
    }

    /** Analytics would close the screen's session here; the stand-in has none to close. */
    public static void onActivityStopped(Activity activity) {
    }
}
