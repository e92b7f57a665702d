/*
 * Checks the playlist manager service through the broadcasts it sends: loading a saved JSON
 * playlist, expanding a header-only playlist from string arrays and saving it, the failing cases,
 * cancel, and the busy flags read from its stored status. listen registers one receiver before
 * each test that records every PLAYLIST_* and ERROR broadcast by short name and keeps the last
 * intent. start clears both, starts a service intent, runs the host and returns the STATUS extra
 * of the last broadcast. The static current playlist is cleared first, so each test begins with
 * none.
 */
package cloud.torviria.mohamedomranbthl;

import static cloud.torviria.mohamedomranbthl.Podcast26576_PlaylistManager.createLoadIntent;
import static cloud.torviria.mohamedomranbthl.Podcast26576_PlaylistManager.getCurrentPlaylist;
import static cloud.torviria.mohamedomranbthl.Podcast26576_PlaylistManager.readStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts share this prefix; extras use EXTRA, which lacks the Podcast26576
     * part.
     */
    private static final String PREFIX = "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.";
    private static final String EXTRA = "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final AndroidHost host = new AndroidHost();
    private final List<String> received = new ArrayList<>();
    private Intent last;

    @Before
    public void listen() {
        Podcast26576_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PREFIX + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the prefix and the 10 characters of "broadcast.", so
                // ".../broadcast.PLAYLIST_LOADED" is stored as "PLAYLIST_LOADED".
                received.add(intent.getAction().substring(PREFIX.length() + 10));
                last = intent;
            }
        }, filter);
    }

    /** Starts the intent and runs the app until it is quiet; returns the status it ended with. */
    private String start(Intent intent) {
        received.clear();
        last = null;
        host.app.startService(intent);
        host.run();
        // last is null if no broadcast came, and this line then throws.
        return last.getStringExtra(EXTRA + "STATUS");
    }

    private Intent load(String name, long maxAgeMillis) {
        // Adds a max age to a plain load intent; only the stale-file test sets one.
        return createLoadIntent(host.app, name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private void write(String name, String text) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any file of that name.
        try (OutputStream out = host.app.openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** A playlist file as an earlier run saved it, with what the string arrays don't carry. */
    private static String saved(long timestampMillis) {
        // The timestamp is the save time the age checks compare with; artist, date and duration
        // are fields the string arrays don't give.
        return "{\"id\":\"talks\",\"title\":\"Talks\",\"baseUrl\":\"http://h/\",\"timestampMillis\":"
                + timestampMillis + ",\"items\":[{\"uri\":\"http://h/a.mp3\",\"title\":\"A\","
                + "\"artist\":\"Ann\",\"date\":\"2024-03-04\",\"duration\":90,\"type\":\"audio/mpeg\"}]}";
    }

    private static String describe(Playlist p) {
        // String.join writes a null field as "null", so expected strings with empty fields also
        // check that missing fields load as empty strings.
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.baseUrl,
                p.description, p.author, p.imageUrl, p.activityClassName, p.activityTag));
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            text.append('\n').append(String.join("|", t.uri, t.title, t.artist, t.album, t.date,
                    t.description, "" + t.duration, t.type));
        }
        return text.toString();
    }

    @Test
    public void loadOfASavedPlaylistMakesItCurrent() throws Exception {
        write("talks.json", saved(System.currentTimeMillis()));
        start(createLoadIntent(host.app, "talks.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        assertEquals("talks", last.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        // The header carries only id, title and base URL; the track keeps its artist, date,
        // duration and type.
        assertEquals("talks|Talks|http://h/|||||\nhttp://h/a.mp3|A|Ann||2024-03-04||90|audio/mpeg",
                describe(getCurrentPlaylist()));
    }

    @Test
    public void loadOfANameWithNoFileIsNotFound() {
        assertEquals("NOT_FOUND", start(createLoadIntent(host.app, "none.json")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received);
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void staleFutureAndCorruptFilesAreNotLoaded() throws Exception {
        long now = System.currentTimeMillis();
        // Saved two days back, one day ahead, and cut to its first 40 characters so the JSON is
        // incomplete.
        write("old.json", saved(now - 2 * DAY));
        write("future.json", saved(now + DAY));
        write("corrupt.json", saved(now).substring(0, 40));
        // With a one-day max age, a file two days old and one dated a day ahead both come back
        // STALE.
        assertEquals("STALE", start(load("old.json", DAY)));
        assertEquals("STALE", start(load("future.json", DAY)));
        // Corrupt JSON gives ERROR_LOADING even with a max age of 0, and none of the three files
        // becomes current.
        assertEquals("ERROR_LOADING", start(load("corrupt.json", 0)));
        assertNull(getCurrentPlaylist());
        // A three-day max age accepts the two-day-old file, and with a max age of 0 the
        // future-dated file loads too.
        start(load("old.json", 3 * DAY));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        start(load("future.json", 0));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
    }

    @Test
    public void expandWithSaveAfterGivesTheTracksAndAFileThatLoadsBackEqual() {
        Playlist.Builder header = new Playlist.Builder("Podcast26576", "Podcast 26576");
        // Only a header and base URL; expanding fills in the tracks from the resource arrays.
        header.baseUrl = host.app.getString(R.string.podcast_base_url);
        Podcast26576_PlaylistManager.setCurrentPlaylist(header.build());
        host.answerBinds(new Intent("cloud.torviria.mohamedomranbthl.AudioCache.action.START", null,
                host.app, AudioCacheService.class));
        AudioService audio = host.service(AudioService.class);
        // The audio service gets the header playlist before expanding and reports 3 tracks
        // afterwards, so it sees the expanded tracks.
        audio.setPlaylist(getCurrentPlaylist());
        // The final true asks for a save to podcast.json after expanding, hence PLAYLIST_EXPANDED
        // followed by PLAYLIST_SAVED.
        start(Podcast26576_PlaylistManager.createExpandIntent(host.app, R.array.Podcast26576_files,
                R.array.Podcast26576_titles, R.array.Podcast26576_descriptions,
                R.array.Podcast26576_track_types, "podcast.json", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        Playlist expanded = getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // File names are joined to the base URL from the resources.
        assertEquals("http://localhost:8026/podcast26576/episode3.wav", expanded.getItem(2).uri);
        assertEquals("Episode 2: Listening", expanded.getItem(1).title);
        assertEquals("The first episode.", expanded.getItem(0).description);
        assertEquals(3, audio.getPlaylist().size());
        // The services are destroyed and the current playlist cleared, so the load below reads
        // only the saved file.
        host.destroy(AudioService.class);
        host.destroy(AudioCacheService.class);

        Podcast26576_PlaylistManager.setCurrentPlaylist(null);
        start(createLoadIntent(host.app, "podcast.json"));
        // describe covers every header and track field, so equal strings mean the file loads back
        // as it was saved.
        assertEquals(describe(expanded), describe(getCurrentPlaylist()));
    }

    @Test
    public void expandWithNoCurrentPlaylistFails() {
        // listen cleared the current playlist, so there is nothing to expand.
        assertEquals("ERROR_EXPANDING", start(Podcast26576_PlaylistManager.createExpandIntent(host.app,
                R.array.Podcast26576_files, R.array.Podcast26576_titles,
                R.array.Podcast26576_descriptions, R.array.Podcast26576_track_types, "p.json", true)));
    }

    @Test
    public void saveWithAnEmptyFilenameFailsAndTheStatusOutlivesTheService() {
        Podcast26576_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("p", "P").build());
        assertEquals("ERROR_SAVING", start(new Intent(PREFIX + "action.SAVE", null, host.app,
                Podcast26576_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "")));
        // The status is read after the service is gone, from what it stored, and saving no longer
        // counts as busy.
        host.destroy(Podcast26576_PlaylistManager.class);
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(host.app));
        assertFalse(Podcast26576_PlaylistManager.isBusySaving(host.app));
    }

    @Test
    public void cancelWhileALoadRunsDropsTheResult() throws Exception {
        write("talks.json", saved(System.currentTimeMillis()));
        Podcast26576_PlaylistManager manager = host.service(Podcast26576_PlaylistManager.class);
        // The worker thread is busy, so both intents reach the service before the load ends.
        Looper worker = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().contains("PlaylistManager")).findFirst().get();
        shadowOf(worker).pause();
        manager.onStartCommand(createLoadIntent(host.app, "talks.json"), 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        shadowOf(worker).unPause();
        host.run();
        // The load's result is dropped: the status is CANCELLED_LOADING and nothing becomes
        // current.
        assertEquals("CANCELLED_LOADING", last.getStringExtra(EXTRA + "STATUS"));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandingCountsAsBusyForLoadingAndSaving() {
        // Each case is a stored STATUS and the expected isBusyLoading, isBusySaving and
        // isExpanding values: EXPANDING counts for all three, LOADING and SAVING only for their
        // own, SAVED for none.
        String[][] cases = {{"EXPANDING", "true true true"}, {"LOADING", "true false false"},
                {"SAVING", "false true false"}, {"SAVED", "false false false"}};
        for (String[] c : cases) {
            // The preferences file name is PREFIX without its trailing dot.
            host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                    .putString("STATUS", c[0]).commit();
            // The status name is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], Podcast26576_PlaylistManager.isBusyLoading(host.app) + " "
                    + Podcast26576_PlaylistManager.isBusySaving(host.app) + " "
                    + Podcast26576_PlaylistManager.isExpanding(host.app));
        }
    }

    @Test
    public void filesAreTakenRelativeToTheBaseUrlUnlessTheyCarryAScheme() {
        Playlist.Builder builder = new Playlist.Builder("p", "P");
        builder.baseUrl = "http://h/show/";
        String[] four = {"", "", "", ""};
        // Four tracks: a bare name, an https URL, a file URL and a PDF type.
        Playlist p = builder.addTracks(new String[] {"a.mp3", "https://cdn/b.mp3", "file:///c.mp3", "d.pdf"},
                four, four, new String[] {"audio/mpeg", "audio/mpeg", "audio/mpeg", "application/pdf"}).build();
        assertEquals("http://h/show/a.mp3", p.getItem(0).uri);
        assertEquals("https://cdn/b.mp3", p.getItem(1).uri);
        assertTrue(p.getItem(1).isRemote() && !p.getItem(1).isLocalFile());
        assertTrue(p.getItem(2).isLocalFile() && !p.getItem(2).isRemote());
        // Support is decided by type: application/pdf isn't supported, audio/mpeg is.
        assertTrue(p.getItem(3).isUnsupported() && !p.getItem(0).isUnsupported());
        // Index 4 is past the four tracks and gives null.
        assertNull(p.getItem(4));
    }
}
