package cloud.torviria.mohamedomranbthl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, one after another. A track whose file the
 * audio cache holds plays from that file, any other remote track streams from its URI, and a
 * local file or a resource plays directly. Each change of state is a local broadcast; the screen
 * that binds the service reads the rest from it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "cloud.torviria.mohamedomranbthl.audio.action.START";
    private static final String ACTION_PLAY = "cloud.torviria.mohamedomranbthl.audio.action.PLAY";
    private static final String ACTION_PAUSE = "cloud.torviria.mohamedomranbthl.audio.action.PAUSE";
    private static final String ACTION_STOP = "cloud.torviria.mohamedomranbthl.audio.action.STOP";

    private static final String BROADCAST_STATE_CHANGED = "cloud.torviria.mohamedomranbthl.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "cloud.torviria.mohamedomranbthl.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "cloud.torviria.mohamedomranbthl.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "cloud.torviria.mohamedomranbthl.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "cloud.torviria.mohamedomranbthl.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "cloud.torviria.mohamedomranbthl.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "cloud.torviria.mohamedomranbthl.extra.SEEK_TO";
    private static final String EXTRA_STATE = "cloud.torviria.mohamedomranbthl.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "cloud.torviria.mohamedomranbthl.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "cloud.torviria.mohamedomranbthl.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "cloud.torviria.mohamedomranbthl.extra.SEEK_POSITION";

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    public volatile int trackIndex = -1;
    public volatile int playerType;
    /** Null until the first track is asked for. */
    public volatile PlaybackState state;

    private volatile Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean playingCached;
    /** Where the track starts once prepared, in ms. */
    private int startPosition;
    /** The position without a prepared player, in ms: -1 before any track, 0 after a stop. */
    private int position = -1;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A newly loaded copy of the service's playlist replaces it in the running service, keeping
     * its place.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = instance;
        if (null != service && null != playlist && playlist.isSameAs(service.playlist)) {
            playlist.setCurrentIndex(service.playlist.getCurrentIndex());
            playlist.state = service.playlist.state;
            service.playlist = playlist;
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent cacheIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null != intent ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            if (null == playlist) {
                // A PendingIntent may fire PLAY after the screen that set the playlist is gone.
                playlist = Podcast26576_PlaylistManager.getCurrentPlaylist();
            }
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex), intent.getIntExtra(EXTRA_SEEK_TO, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition(player.getCurrentPosition());
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track at that index, or else starts it from seekTo ms.
     */
    private void play(int index, int seekTo) {
        if (prepared && index == trackIndex && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        AudioItem item = null != playlist ? playlist.getItem(index) : null;
        if (null == item) {
            return;
        }
        if (index != trackIndex && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            setCacheStatus(getCurrentItem(), PlaybackState.Stopped);
        }
        releasePlayer();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        startPosition = seekTo;
        position = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isRemote() && null != cacheService && cacheService.isCached(item.uri)) {
                player.setDataSource(cacheService.getFilePath(item.uri));
                playingCached = true;
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
                streaming = item.isRemote();
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        releasePlayer();
        position = 0;
        setState(PlaybackState.Stopped);
        broadcastPosition(0);
    }

    private void releasePlayer() {
        if (null != player) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        playingCached = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on to the next track; after the last one the service stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (null != playlist && playlist.hasItem(trackIndex + 1)) {
            play(trackIndex + 1, 0);
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            broadcastManager.sendBroadcast(intent);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
        return true;
    }

    private void setState(PlaybackState newState) {
        setCacheStatus(getCurrentItem(), newState);
        state = newState;
        if (null != playlist) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the audio cache's status of a track in step with its playback: a track the cache holds
     * shows DOWNLOADED unless paused, any other STREAMING, PLAYING, PAUSED or STOPPED. Preparing
     * changes nothing.
     */
    private void setCacheStatus(AudioItem item, PlaybackState itemState) {
        if (null == cacheService || item.uri.isEmpty() || itemState == PlaybackState.Preparing) {
            return;
        }
        CacheItem.CacheStatus status;
        if (itemState == PlaybackState.Paused) {
            status = CacheItem.CacheStatus.PAUSED;
        } else if (cacheService.isCached(item.uri)) {
            status = CacheItem.CacheStatus.DOWNLOADED;
        } else if (itemState == PlaybackState.Stopped) {
            status = CacheItem.CacheStatus.STOPPED;
        } else {
            status = streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
        }
        cacheService.setStatus(item.uri, status);
    }

    private void broadcastPosition(int milliseconds) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * An active service is started as well as bound, so it plays on when the screen unbinds; an
     * inactive one stops once nothing is bound.
     */
    public void setActive(boolean active) {
        if (active) {
            startService(new Intent(ACTION_START, null, getApplicationContext(), AudioService.class));
        } else {
            stopSelf();
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCached() {
        return playingCached;
    }

    /** In ms; -1 when no position is known. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : position;
    }

    /** In ms; 0 until the track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int milliseconds) {
        if (prepared) {
            player.seekTo(milliseconds);
            broadcastPosition(milliseconds);
        }
    }

    /** The track at trackIndex, or an empty item (uri "") when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = null != playlist ? playlist.getItem(trackIndex) : null;
        return null != item ? item : new AudioItem();
    }
}
