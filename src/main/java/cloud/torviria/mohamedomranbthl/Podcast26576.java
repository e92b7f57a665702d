/*
 * Shows the current playlist's episode titles and opens the episode screen for a tapped one.
 * onStart registers a local receiver, then either shows the playlist Podcast26576_PlaylistManager
 * already holds or starts a load of PLAYLIST_FILENAME. The receiver answers a failed load by
 * building the header from resources and starting an expand, and answers a finished load or expand
 * by showing the titles. The receiver exists only between onStart and onStop.
 */
package cloud.torviria.mohamedomranbthl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The podcast's episode list, and the app's launcher. The playlist comes from
 * Podcast26576_PlaylistManager: the saved one when it loads, else the podcast's header from the
 * resources expanded with its episode arrays and saved for the next start. A tap opens the
 * episode screen on that track.
 */
public class Podcast26576 extends AndromoActivity {

    static final String PLAYLIST_ID = "Podcast26576";
    /**
     * Name of the saved playlist file, used both for loading and for the save after an expand.
     */
    static final String PLAYLIST_FILENAME = "Podcast26576_playlist.dat";

    private ArrayAdapter<String> episodes;
    private PlaylistReceiver playlistReceiver;

    /**
     * The PendingIntent that plays the playlist's track through AudioService; the audio cache
     * sends it when a "download and play" ends.
     */
    public static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                                 String title, int requestCode) {
        // An explicit intent for AudioService with the PLAY action; the track index and title
        // travel as extras.
        Intent intent = new Intent("cloud.torviria.mohamedomranbthl.audio.action.PLAY", null,
                context.getApplicationContext(), AudioService.class);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.PLAYER_TYPE", 2);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // FLAG_UPDATE_CURRENT writes these extras into an existing PendingIntent with the same
        // request code and an equal intent, so only distinct request codes keep tracks apart;
        // FLAG_IMMUTABLE stops the holder from changing them.
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast26576_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26576_activity_title);
        // Starts empty; showEpisodes fills it once a playlist is ready.
        episodes = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.episode_list);
        list.setAdapter(episodes);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast26576.this, Podcast26576_Episode.class);
                // The list position is the playlist index, because showEpisodes adds titles in
                // index order.
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        String prefix = Podcast26576_PlaylistManager.getActionPrefix();
        // Registered before the load below is started, so its result broadcast is not missed.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Playlist playlist = Podcast26576_PlaylistManager.getCurrentPlaylist();
        // An empty playlist, such as the header expandFromResources sets before its expand
        // finishes, counts as not ready.
        if (playlist != null && playlist.size() > 0) {
            showEpisodes(playlist);
        } else if (!Podcast26576_PlaylistManager.isBusyLoading(this)) {
            startService(Podcast26576_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart; a new receiver is created on each start.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onStop();
    }

    private void showEpisodes(Playlist playlist) {
        // Clearing first keeps repeated LOADED or EXPANDED broadcasts from listing titles twice.
        episodes.clear();
        for (int index = 0; index < playlist.size(); index++) {
            episodes.add(playlist.getItem(index).title);
        }
    }

    /**
     * With nothing saved, the podcast's header playlist becomes current and is expanded from the
     * episode arrays, then saved.
     */
    private void expandFromResources() {
        Playlist.Builder header = new Playlist.Builder(PLAYLIST_ID, getString(R.string.podcast_title));
        header.baseUrl = getString(R.string.podcast_base_url);
        header.description = getString(R.string.podcast_description);
        header.author = getString(R.string.podcast_author);
        header.imageUrl = getString(R.string.podcast_image_url);
        header.activityClassName = Podcast26576_Episode.class.getName();
        // The header, with no tracks yet, becomes current before the expand service fills it from
        // the episode arrays and saves it to PLAYLIST_FILENAME.
        Podcast26576_PlaylistManager.setCurrentPlaylist(header.build());
        startService(Podcast26576_PlaylistManager.createExpandIntent(this, R.array.Podcast26576_files,
                R.array.Podcast26576_titles, R.array.Podcast26576_descriptions,
                R.array.Podcast26576_track_types, PLAYLIST_FILENAME, true));
    }

    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed load falls back to the resources; LOADED and EXPANDED both mean the
            // manager's current playlist can be shown.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandFromResources();
            } else {
                Playlist playlist = Podcast26576_PlaylistManager.getCurrentPlaylist();
                // Null when the manager holds no playlist; the list then stays as it was.
                if (playlist != null) {
                    showEpisodes(playlist);
                }
            }
        }
    }
}
