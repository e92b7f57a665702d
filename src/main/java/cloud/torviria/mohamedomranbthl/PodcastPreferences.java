/*
 * Activity that shows the app's preferences: it places a PodcastPreferencesFragment in its content
 * area, sets up the toolbar as an action bar with an up button, and reports each stop to
 * ActivityTracker. Its static getPlayMode lets other code read the play mode that the fragment's
 * list stores under DEFAULT_PLAY_MODE.
 */
package cloud.torviria.mohamedomranbthl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace rather than add, so a fragment restored after recreation is swapped out instead
        // of a second one being stacked on it.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        // When the layout has no toolbar, getSupportActionBar returns the theme's bar or null,
        // which the check below handles.
        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop(){
        super.onStop();
        ActivityTracker.onActivityStopped(this);
    }

    /**
     * Falls back to STREAM when nothing is stored; the stored string must be a PlayMode constant
     * name, since valueOf throws IllegalArgumentException otherwise.
     */
    public static PlayMode getPlayMode(Context context){
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences preferences;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (null != preferences) {
                String playModeString = preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
                playMode = PlayMode.valueOf(playModeString);
        }

        return playMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // There is no break, but this case is the switch's last, so control simply reaches
            // super.
            case android.R.id.home:
                finish(); // close this activity
        }

        return super.onOptionsItemSelected(item);
    }


}
