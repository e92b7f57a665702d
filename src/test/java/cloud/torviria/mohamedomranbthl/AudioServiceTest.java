/*
 * Drives AudioService under Robolectric with a shadow media player, checking streaming, playing
 * from a cached file, seeking, moving on at the end of a track, error reports and the hand-over
 * between playlists. setUp records every data source given to the player, turns each playback
 * broadcast into an "ACTION detail" string, builds a two-track playlist and answers binds to the
 * cache service so AudioService can reach it. Tests send actions with start(), which clears the
 * log first, and advance playback time with playFor(); cache statuses are read back from the
 * AudioCacheService the host created.
 */
package cloud.torviria.mohamedomranbthl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "cloud.torviria.mohamedomranbthl.";
    /**
     * The tests expect the playlist's baseUrl and file names to resolve to these two URIs.
     */
    private static final String A = "http://h/a.mp3";
    private static final String B = "http://h/b.mp3";
    private final AndroidHost host = new AndroidHost();
    /** Each broadcast as "ACTION detail". */
    private final List<String> received = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's media device: every source is prepared at once and lasts 60 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // Each source lasts 60000 ms and is prepared with no delay.
            return new MediaInfo(60000, 0);
        });
        // Cleared so a playlist set by an earlier test is not taken up by PLAY.
        Podcast26576_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                // With a current item the detail is state and URI; otherwise it is the seek
                // position, falling back to the track index, then -1.
                String detail = item != null ? intent.getStringExtra(P + "extra.STATE") + " " + item.uri
                        : "" + intent.getIntExtra(P + "extra.SEEK_POSITION", intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
                // The offset skips P and the ten characters of "broadcast.", leaving e.g. "ERROR".
                received.add(intent.getAction().substring(P.length() + 10) + " " + detail);
            }
        }, filter);
        Playlist.Builder builder = new Playlist.Builder("talks", "Talks");
        builder.baseUrl = "http://h/";
        // The same two empty strings serve for both per-track text arrays.
        String[] two = {"", ""};
        playlist = builder.addTracks(new String[] {"a.mp3", "b.mp3"}, two, two,
                new String[] {"audio/mpeg", "audio/mpeg"}).build();
        // Answered before the service is created, so its bind to the cache service succeeds.
        host.answerBinds(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class));
        service = host.service(AudioService.class);
        service.setPlaylist(playlist);
        host.run();
    }

    @After
    public void tearDown() {
        host.destroy(AudioService.class);
        host.destroy(AudioCacheService.class);
    }

    private void start(String action, int... trackAndSeekTo) {
        Intent intent = new Intent(P + "audio.action." + action, null, host.app, AudioService.class);
        // The array holds either nothing or both the track index and the seek target.
        if (trackAndSeekTo.length > 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackAndSeekTo[0])
                    .putExtra(P + "extra.PLAYER_TYPE", 2).putExtra(P + "extra.SEEK_TO", trackAndSeekTo[1]);
        }
        // Cleared before the action, so received holds only what this action broadcast.
        received.clear();
        host.app.startService(intent);
        host.run();
    }

    private void playFor(int seconds) {
        received.clear();
        // Advances the shadow clock by that many seconds, so the player's position and its
        // scheduled events move on.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        host.run();
    }

    @Test
    public void streamPauseResumeAndStop() {
        // Starts track 0 at 10000 ms; after five seconds of play the pause reports 10000 + 5000 =
        // 15000.
        start("PLAY", 0, 10000);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing " + A, "STATE_CHANGED Playing " + A), received);
        assertTrue(service.isStreaming() && !service.isPlayingCached());
        assertEquals(DataSource.toDataSource(host.app, Uri.parse(A)), sources.get(0));
        playFor(5);
        start("PAUSE");
        assertEquals(Arrays.asList("STATE_CHANGED Paused " + A, "POSITION_CHANGED 15000"), received);
        start("PLAY", 0, 15000);
        assertEquals(Arrays.asList("STATE_CHANGED Playing " + A), received);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache follows the player: STREAMING while the stream plays, PAUSED after a pause and
        // STOPPED after a stop.
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(A));
        start("PAUSE");
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(A));
        start("STOP");
        // Stopping also resets the position to 0.
        assertEquals(AudioService.PlaybackState.Stopped, service.state);
        assertEquals(0, service.getPosition());
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(A));
    }

    @Test
    public void aTrackTheCacheHoldsPlaysFromItsFile() {
        // A map in which B has a file, installed under the name the cache service then selects.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(B, "b.mp3");
        map.setHasFile(B, true);
        AudioCacheService.putCache("audio_cache.dat", map);
        host.service(AudioCacheService.class).selectFile("audio_cache.dat");
        start("PLAY", 1, 0);
        assertTrue(service.isPlayingCached() && !service.isStreaming() && service.isPlaying());
        // The player is given the file in the map's directory rather than B's URI.
        assertEquals(DataSource.toDataSource(new File(map.getDirectory(), "b.mp3").getPath()), sources.get(0));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getStatus(B));
        // Another track played leaves this one as the cache holds it.
        start("PLAY", 0, 0);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getStatus(B));
        assertEquals(CacheItem.CacheStatus.STREAMING, map.getStatus(A));
    }

    @Test
    public void seekToMovesThePosition() {
        start("PLAY", 0, 20000);
        assertEquals(20000, service.getPosition());
        service.seekTo(30000);
        host.run();
        assertEquals(30000, service.getPosition());
        assertTrue(received.contains("POSITION_CHANGED 30000"));
    }

    @Test
    public void theEndOfATrackPlaysTheNextAndTheLastStops() {
        // Starts 55000 ms into a 60000 ms track, so six seconds of play run past its end five
        // seconds in and track 1 begins.
        start("PLAY", 0, 55000);
        playFor(6);
        assertTrue(received.contains("TRACK_CHANGED 1"));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(A));
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(B));
        // 61 seconds is past the end of track 1, the last, so the playlist stops.
        playFor(61);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    @Test
    public void playerErrorsAreBroadcast() {
        // Setting B's data source throws IOException, which must arrive as the last broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse(B)), new IOException());
        start("PLAY", 1, 0);
        assertEquals("ERROR -1", received.get(received.size() - 1));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(60000, 0);
            // Every source now reports an error one second into playback; playFor(2) passes that
            // point.
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        start("PLAY", 0, 0);
        playFor(2);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped " + A, "ERROR -1"), received);
    }

    @Test
    public void stateBeforeAnyTrackAndThePlaylistHandOver() {
        // Before any track: no state, position -1 and an item with an empty URI.
        assertNull(service.getState());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getCurrentItem().uri);
        // PLAY with no playlist set takes the playlist manager's current one.
        service.setPlaylist(null);
        Podcast26576_PlaylistManager.setCurrentPlaylist(playlist);
        start("PLAY", 1, 0);
        assertSame(playlist, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        // A reloaded copy of the same playlist takes its place; another playlist does not.
        Playlist other = new Playlist.Builder("other", "Other").build();
        AudioService.onPlaylistLoaded(other);
        Playlist copy = new Playlist.Builder("talks", "Talks").build();
        AudioService.onPlaylistExpanded(copy);
        assertSame(copy, service.getPlaylist());
        // The copy takes over the current index 1 and the Playing state from the playlist it
        // replaces.
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, copy.state);
        assertFalse(service.isPaused());
    }
}
