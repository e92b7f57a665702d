/*
 * Opens the preferences screen and checks that the play mode starts as STREAM, that the toolbar
 * carries the preferences title and up navigation, that the list preference's summary and
 * PodcastPreferences.getPlayMode both follow a newly set value, and that the home item finishes
 * the screen.
 */
package cloud.torviria.mohamedomranbthl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeListFollowsTheChoiceAndUpCloses() {
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        // With nothing stored yet, the play mode reads as STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle());
        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the entry for the stored value, "Stream" before any change.
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.setValue(PlayMode.DOWNLOAD.name());
        // The summary is checked only after the main looper has run the change.
        ShadowLooper.idleMainLooper();
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));

        // android.R.id.home is the id of the up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
