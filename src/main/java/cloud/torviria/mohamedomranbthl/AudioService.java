package cloud.torviria.mohamedomranbthl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    private volatile Playlist playlist;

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
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
}
