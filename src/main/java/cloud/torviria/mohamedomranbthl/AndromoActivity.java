package cloud.torviria.mohamedomranbthl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. Its onCreate lays the screen out through setContentView(), sets up
 * the toolbar, with Up to the parent on a detail screen whose parent can be opened, and reports
 * the toolbar's colours once the screen is made. Ads and analytics go to ActivityTracker.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Ads are loaded this long after the screen is made, so they don't slow its first frame. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    protected Toolbar toolbar;
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Lays the screen out. */
    protected abstract void setContentView();

    /** True when the screen paints the status bar in the toolbar's colour itself. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /** Activity class names, relative to the package, that this screen can go up to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isDetailActivity() && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's swatch is the theme's primary colour; -1 leaves the text colour to the
        // theme.
        int window = ThemeUtils.getColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
        onToolbarSwatchReady(window, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this, getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Completes a screen's menu; the menu is shown when show is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen has been up a moment. */
    public void onDelayedAdLoad() {
    }

    /** window is the toolbar's colour, toolbar the colour of its text; -1 where there is none. */
    protected void onToolbarSwatchReady(int window, int toolbar) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Tells whether a screen can go up to its parent: the first class of its parent class names
     * that this app has as an activity.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String design) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + className);
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
