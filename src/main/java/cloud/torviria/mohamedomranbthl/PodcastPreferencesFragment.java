/*
 * Preference screen inflated from R.xml.podcast_preferences that keeps each list preference's
 * summary showing its chosen entry. The play-mode summary is set on every resume, and while the
 * fragment is resumed it listens to the default SharedPreferences so that any later change to a
 * list preference updates that preference's summary.
 */
package cloud.torviria.mohamedomranbthl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = getPreferenceManager().inflateFromResource(getContext(),
                R.xml.podcast_preferences, getPreferenceScreen());
        // setPreferenceScreen installs the screen only when it differs from the current one.
        setPreferenceScreen(screen);

        // Held for onResume, which fills its summary; the key matches the one
        // PodcastPreferences.getPlayMode reads.
        playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (null != prefs) {
            // Unregistering on pause pairs with registering on resume, so the listener is active
            // only while the screen is in front.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This relies on onCreatePreferences having set playModePreference first.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (null != prefs) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref;
        ListPreference listPref;
        // Only list preferences get their summary refreshed; keys of other preference types, or
        // with no preference on this screen, are ignored.
        if ((pref = this.findPreference(key)) instanceof ListPreference) {
            listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }

}
