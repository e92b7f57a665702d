/*
 * Drives the podcast app end to end under Robolectric: the launcher list, the episode screen and
 * its controls, and the audio and cache services, against an in-process HTTP server that sends
 * 40000 bytes of audio for any path. setUp resets the static playlist and cache holders, starts
 * the server and hands the host the service intents. Each test then saves or builds a playlist,
 * opens screens through launch, open and tap, and acts on them through click and menu, each of
 * which calls host.run() before the test reads the screen. Every screen built is kept in screens,
 * so tearDown can pause, stop and destroy each one before the services are destroyed and the
 * server stops.
 */
package cloud.torviria.mohamedomranbthl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The launcher and the episode screen, with the services joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    /**
     * Package prefix that the service intent actions and the cache broadcast action are built on.
     */
    private static final String P = "cloud.torviria.mohamedomranbthl.";

    /**
     * The one host for this test; setUp, the helpers and tearDown all act on this instance.
     */
    private final AndroidHost host = new AndroidHost();
    /**
     * Every activity controller a test builds, in the order built, so tearDown can take each one
     * through pause, stop and destroy.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * All zero bytes; its length of 40000 is what the server declares and sends, so a full
     * download is 40000 bytes, shown on screen as 40 kB.
     */
    private final byte[] audio = new byte[40000];
    /** The second episode's date, as a feed writes it. */
    private final String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
            .format(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(49));
    /** While set, each episode's answer stops after its first bytes until it counts down. */
    private volatile CountDownLatch gate;
    private HttpServer server;
    /**
     * Server root plus "/podcast/"; uri(n) appends the episode file name to it, and savePlaylist
     * uses it as the playlist's base URL.
     */
    private String base;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // Clears the static current playlist and the cache entry under this name, so nothing held
        // there by an earlier test reaches this one; the orphan-screen test relies on there being
        // no current playlist.
        Podcast26576_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        // Port 0 lets the system pick a free port on the loopback address; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler at the root context answers every path, so each episodeN.wav gets the same
        // bytes.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares the full 40000-byte length before the body is sent, so the client knows the
            // total at once; the download test expects "Downloading 40 kB of 40 kB".
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are sent and flushed before any wait, so the download has
                // already begun when the gate holds it.
                out.write(audio, 0, 1000);
                out.flush();
                if (gate != null) {
                    // Waits up to 10 s for the gate; if it never counts down, the handler writes
                    // the rest after the timeout.
                    gate.await(10, TimeUnit.SECONDS);
                }
                // The other 39000 bytes, for 40000 in all.
                out.write(audio, 1000, audio.length - 1000);
            } catch (InterruptedException | IOException e) {
                // the download was cancelled
            }
        });
        server.start();
        // Uses "localhost" with the port the server picked; /podcast/ is only a path prefix, since
        // the root handler answers it too.
        base = "http://localhost:" + server.getAddress().getPort() + "/podcast/";
        host.answerBinds(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class),
                new Intent(P + "audio.action.START", null, host.app, AudioService.class),
                new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class));
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on the gate, so its thread isn't left sitting out the
        // 10 s timeout.
        if (gate != null) {
            gate.countDown();
        }
        for (ActivityController<? extends Activity> screen : screens) {
            // Lifecycle order pause, stop, destroy, for each screen in the order it was opened.
            screen.pause().stop().destroy();
        }
        host.destroy(AudioService.class);
        host.destroy(AudioCacheService.class);
        // The server stops last, after the screens and services that may still use it; a delay of
        // 0 means it doesn't wait for open exchanges.
        server.stop(0);
    }

    @Test
    public void launcherListsTheEpisodesOnFirstAndLaterRunsAndATapOpensOne() {
        // This test saves no playlist, so the first launch builds the list itself and must write
        // the playlist file.
        Podcast26576 first = launch();
        List<String> titles = Arrays.asList("Episode 1: Hello", "Episode 2: Listening", "Episode 3: Goodbye");
        assertEquals(titles, titles(first));
        assertTrue(host.app.getFileStreamPath(Podcast26576.PLAYLIST_FILENAME).exists());

        // Dropping the in-memory playlist makes the second launch depend on the file the first one
        // wrote; FRESH shows that file was loaded.
        Podcast26576_PlaylistManager.setCurrentPlaylist(null);
        Podcast26576 later = launch();
        assertEquals(PlaylistStatus.FRESH, Podcast26576_PlaylistManager.readStatus(host.app));
        assertEquals(titles, titles(later));

        // Index 2 is the third row.
        Podcast26576_Episode episode = tap(later, 2);
        assertEquals("Episode 3: Goodbye", text(episode, R.id.title_text));
        // The launcher's own playlist takes its base from the app's resources rather than this
        // test's server, so the uri names port 8026 and not the server's port.
        assertEquals("http://localhost:8026/podcast26576/episode3.wav",
                Podcast26576_PlaylistManager.getCurrentPlaylist().getItem(2).uri);
    }

    @Test
    public void episodeShowsItsTrackAndKeepsItAcrossRecreate() throws IOException {
        // savePlaylist gives track index 1 an artist, a date 49 hours back and a duration of 90 s,
        // which the checks below read back.
        savePlaylist();
        Podcast26576_Episode episode = open(1);
        assertEquals("Episode 2: Listening", text(episode, R.id.title_text));
        // Index 1 shows as "2 of 3": the one-based track number over three tracks.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // A date 49 hours back is shown as "2 days ago".
        assertEquals("2 days ago", text(episode, R.id.date_text));
        assertEquals("The second episode.", text(episode, R.id.description_text));
        // The saved 90 s gives "1:30" and a seek bar max of 90000, so before playback the max
        // comes from the playlist, in milliseconds.
        assertEquals("1:30", text(episode, R.id.time_total));
        assertEquals(90000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());

        // The last controller built is this episode's; recreate makes a new activity instance, so
        // the checks read controller.get() and not the old reference.
        ActivityController<? extends Activity> controller = screens.get(screens.size() - 1);
        controller.recreate();
        host.run();
        assertEquals("2 of 3", text(controller.get(), R.id.track_text));
        assertEquals("Episode 2: Listening", text(controller.get(), R.id.title_text));
    }

    @Test
    public void playStreamsAndTheControlsFollowPauseStopRewindAndSeek() throws IOException {
        savePlaylist();
        Podcast26576_Episode episode = open(0);
        AudioService audio = host.service(AudioService.class);
        click(episode, R.id.play);
        // Track 0 has no saved duration; once it streams, the seek bar max is the 60000 ms the
        // shadow player reports.
        assertTrue(audio.isStreaming() && audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertFalse(episode.findViewById(R.id.play).isShown());
        assertEquals(60000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the screen's own listener as if the user dragged to 20000 ms; the true argument
        // marks the change as the user's, and 20000 ms shows as "0:20".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        host.run();
        assertTrue(audio.getPosition() >= 20000);
        assertEquals("0:20", text(episode, R.id.time_current));
        // Rewind brings the position back under 1000 ms and the seek bar back to 0.
        menu(episode, R.id.rewind);
        assertTrue(audio.getPosition() < 1000);
        assertEquals(0, seekBar.getProgress());

        menu(episode, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals("", text(episode, R.id.status_text));
        assertTrue(episode.findViewById(R.id.play).isShown());

        // From stopped, play then pause leaves the service paused with play shown; play again
        // resumes and swaps back to the pause button.
        click(episode, R.id.play);
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertTrue(episode.findViewById(R.id.play).isShown());
        click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(episode.findViewById(R.id.pause).isShown());
        assertEquals("Streaming", text(episode, R.id.status_text));
        click(episode, R.id.pause);
        menu(episode, R.id.stop);
        assertEquals("", text(episode, R.id.status_text));
        // Once stopped, the context menu on the buttons view offers streaming again.
        assertTrue(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_stream)));
    }

    @Test
    public void downloadFromTheMenusShowsProgressAndDownloadAndPlayPlaysTheFile() throws Exception {
        savePlaylist();
        Podcast26576_Episode episode = open(0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<String> statusLines = new ArrayList<>();
        TextView status = episode.findViewById(R.id.status_text);
        // The watcher records every text the status view takes, since the "Downloading ..." lines
        // pass while the download runs and only "Downloaded" is left at the end.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                statusLines.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());
        menu(episode, R.id.download);
        host.runUntil(() -> cache.isCached(uri(0)));
        // 40000 bytes show as 40 kB; the recorded lines go in the failure message, so a miss shows
        // what was seen.
        assertTrue(statusLines.toString(), statusLines.contains("Downloading 40 kB of 40 kB"));
        assertEquals("Downloaded", status.getText().toString());
        // The cached file holds all 40000 bytes, the first 1000 and the other 39000.
        assertEquals(audio.length, new File(cache.getFilePath(uri(0))).length());
        // Once the episode is cached, the download item is hidden.
        assertFalse(optionsMenu(episode).findItem(R.id.download).isVisible());

        // A second episode screen, for track 1, which isn't cached yet.
        Podcast26576_Episode second = open(1);
        assertTrue(contextMenu(second).contains(second.getString(R.string.audio_context_menu_download_and_play)));
        second.onContextItemSelected(new RoboMenuItem(11));
        AudioService audio = host.service(AudioService.class);
        // The context selection above ends with the service playing the cached file of track index
        // 1.
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingCached());
        assertEquals(1, audio.trackIndex);
    }

    @Test
    public void theDownloadPlayModeDownloadsFirstThenPlaysFromTheCache() throws Exception {
        savePlaylist();
        // commit writes the preference synchronously, so the screen opened next reads DOWNLOAD as
        // its play mode.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast26576_Episode episode = open(2);
        AudioService audio = host.service(AudioService.class);
        click(episode, R.id.play);
        // In this mode play waits for the download, then plays from the cache.
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingCached());
        assertTrue(host.service(AudioCacheService.class).isCached(uri(2)));

        // While the cached file plays, the status reads "Downloaded"; only pause replaces it with
        // "Paused", and both play and stop bring "Downloaded" back.
        assertEquals("Downloaded", text(episode, R.id.status_text));
        click(episode, R.id.pause);
        assertEquals("Paused", text(episode, R.id.status_text));
        click(episode, R.id.play);
        assertEquals("Downloaded", text(episode, R.id.status_text));
        menu(episode, R.id.stop);
        assertEquals("Downloaded", text(episode, R.id.status_text));
        click(episode, R.id.play);
        assertTrue(audio.isPlayingCached() && audio.isPlaying());
    }

    @Test
    public void aRunningDownloadIsCancelledAndADownloadedOneDeleted() throws Exception {
        savePlaylist();
        Podcast26576_Episode episode = open(0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The gate holds the server after the first 1000 bytes, so the cache stays DOWNLOADING
        // long enough to cancel.
        gate = new CountDownLatch(1);
        host.mainOnly = true;
        menu(episode, R.id.download);
        host.runUntil(() -> cache.getStatus(uri(0)) == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_cancel_download)));
        episode.onContextItemSelected(new RoboMenuItem(13));
        host.run();
        // Releases the held handler only after the cancel has run; clearing gate keeps the later
        // download in this test from stalling.
        gate.countDown();
        gate = null;
        host.mainOnly = false;
        host.runUntil(() -> cache.getStatus(uri(0)) == CacheItem.CacheStatus.CANCELLED);
        // The screen reports the cancel, and nothing is cached for the uri.
        assertEquals("Download cancelled", text(episode, R.id.status_text));
        assertFalse(cache.isCached(uri(0)));

        // Each DOWNLOADED broadcast adds whether the delete item was visible in the screen's
        // options menu at that moment.
        List<Boolean> deleteShown = new ArrayList<>();
        BroadcastReceiver downloaded = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // As the screen's receiver left it, before the menu is prepared again.
                deleteShown.add(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
            }
        };
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        // A filter matches only if it holds every category the intent carries, so this lets it
        // match broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(downloaded, filter);
        menu(episode, R.id.download);
        host.runUntil(() -> !deleteShown.isEmpty());
        // Unregistered once a value is in, so later broadcasts don't add to the list.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(downloaded);
        assertTrue(deleteShown.get(0));
        // A freshly prepared menu shows delete as well.
        assertTrue(optionsMenu(episode).findItem(R.id.delete).isVisible());
        // The path is taken before deleting, so the check below can see the file is gone.
        File file = new File(cache.getFilePath(uri(0)));
        assertTrue(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_delete)));
        episode.onContextItemSelected(new RoboMenuItem(19));
        host.runUntil(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(file.exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper 5 s clears the status back to empty, and download is offered
        // again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("", text(episode, R.id.status_text));
        assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());
    }

    @Test
    public void shareGoToCurrentTrackAndPreferencesFromTheMenu() throws IOException {
        savePlaylist();
        // The first episode is left playing, so the second screen shows a track that isn't the
        // current one.
        Podcast26576_Episode first = open(0);
        click(first, R.id.play);
        Podcast26576_Episode second = open(1);
        assertTrue(optionsMenu(second).findItem(R.id.share).isVisible());
        menu(second, R.id.share);
        Intent share = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected date is formatted as the share text shows it, date only and abbreviated,
        // from the same feed date savePlaylist gave track 1.
        String day = DateUtils.formatDateTime(second, DateParser.parse(date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // The share text joins title, artist, formatted date and the track's uri.
        assertEquals("Listening to Episode 2: Listening (Host, " + day + ") " + uri(1),
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(optionsMenu(second).findItem(R.id.goto_current_track).isVisible());
        // Going to the current track switches this screen to track 0, the one playing, after which
        // the item hides since the screen already shows it.
        menu(second, R.id.goto_current_track);
        assertEquals("1 of 3", text(second, R.id.track_text));
        assertFalse(optionsMenu(second).findItem(R.id.goto_current_track).isVisible());

        menu(second, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoCacheServiceOrNoPlaylistTheScreenSaysSo() throws IOException {
        // An episode screen built without the launcher's intent, with setUp having cleared the
        // current playlist and nothing saved, answers the current-track item with the no-playlist
        // toast.
        ActivityController<Podcast26576_Episode> orphan = Robolectric.buildActivity(Podcast26576_Episode.class).setup();
        screens.add(orphan);
        host.run();
        menu(orphan.get(), R.id.goto_current_track);
        assertEquals(orphan.get().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        savePlaylist();
        // Binding to the cache service now fails, so play can't reach the cache: the screen shows
        // a toast and the audio service doesn't start.
        shadowOf(host.app).declareComponentUnbindable(
                new ComponentName(host.app, AudioCacheService.class));
        Podcast26576_Episode episode = open(0);
        click(episode, R.id.play);
        assertEquals(episode.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
        assertFalse(host.service(AudioService.class).isPlaying());
    }

    /** The podcast's episodes at this test's server, as an earlier run saved them. */
    private void savePlaylist() throws IOException {
        Resources resources = host.app.getResources();
        // Built from the same resource arrays as the app, but with this test's server as base, so
        // each uri(n) points at the test server.
        Playlist.Builder builder = new Playlist.Builder(Podcast26576.PLAYLIST_ID, "Podcast");
        builder.baseUrl = base;
        Playlist playlist = builder.addTracks(resources.getStringArray(R.array.Podcast26576_files),
                resources.getStringArray(R.array.Podcast26576_titles),
                resources.getStringArray(R.array.Podcast26576_descriptions),
                resources.getStringArray(R.array.Podcast26576_track_types)).build();
        // Only track index 1 gets an artist, a date and a 90 s duration; the other tracks keep
        // what the arrays give them.
        playlist.getItem(1).artist = "Host";
        playlist.getItem(1).date = date;
        playlist.getItem(1).duration = 90;
        // Saved under the launcher's file name, so the next launch loads this playlist.
        new Playlist.Storage(playlist).save(host.app, Podcast26576.PLAYLIST_FILENAME);
    }

    private String uri(int track) {
        // Track index to episode URL: track 0 gives base + "episode1.wav".
        return base + "episode" + (track + 1) + ".wav";
    }

    private Podcast26576 launch() {
        // setup takes the launcher through create, start and resume to visible; it is recorded for
        // tearDown.
        ActivityController<Podcast26576> launcher = Robolectric.buildActivity(Podcast26576.class).setup();
        screens.add(launcher);
        host.run();
        return launcher.get();
    }

    private Podcast26576_Episode open(int track) {
        return tap(launch(), track);
    }

    private Podcast26576_Episode tap(Podcast26576 launcher, int track) {
        ((ListView) launcher.findViewById(R.id.episode_list)).performItemClick(null, track, track);
        // Robolectric records the activity the launcher starts but doesn't start it, so the
        // episode screen is built here from that intent after clicking row track with no row view
        // and the position as id.
        ActivityController<Podcast26576_Episode> episode = Robolectric.buildActivity(
                Podcast26576_Episode.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screens.add(episode);
        host.run();
        return episode.get();
    }

    private static List<String> titles(Podcast26576 launcher) {
        ListView list = launcher.findViewById(R.id.episode_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles come from the adapter's items, cast to String, not from row views.
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Every click and menu action is followed by host.run(), so the tests read the screen only
        // after that call.
        host.run();
    }

    private void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private static Menu optionsMenu(Activity activity) {
        // A fresh menu, created and then prepared, so item visibility is what the screen would
        // show for its current state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static List<String> contextMenu(Activity activity) {
        // Built on the buttons view with no menu info.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        View buttons = activity.findViewById(R.id.buttons);
        activity.onCreateContextMenu(menu, buttons, null);
        List<String> titles = new ArrayList<>();
        // Only titles are kept, since the tests compare them with string resources.
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }
}
