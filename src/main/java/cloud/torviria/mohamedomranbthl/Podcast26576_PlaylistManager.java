/*
 * Runs playlist work on the IntentService's single worker thread. A load intent reads a stored
 * playlist and checks its age, an expand intent rebuilds the current playlist with tracks from
 * four string-array resources and may then save it, and a save intent writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the isBusy helpers.
 * Results go out as local broadcasts carrying the file name, playlist id or status name, and the
 * static current playlist is replaced after each successful load or expand. Cancel intents are
 * caught in onStartCommand on the main thread, which marks the running Storage or Builder while
 * the worker is still busy.
 */
package cloud.torviria.mohamedomranbthl;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast26576_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all start with the value returned by getActionPrefix; the extra
     * keys below use a shorter prefix without the Podcast26576 part.
     */
    private static final String ACTION_LOAD =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it can reach work already running
     * on the worker thread.
     */
    private static final String ACTION_CANCEL =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them;
     * BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR carry EXTRA_STATUS so receivers can tell
     * which outcome occurred.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.FILENAME";
    /**
     * Staleness limit for a load; createLoadIntent puts 0 here, which turns the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "cloud.torviria.mohamedomranbthl.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file whose only entry is KEY_STATUS, written by writeStatus and read
     * back by readStatus.
     */
    private static final String PREFERENCES_FILE =
            "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used only when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long LOAD_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives each service instance; an IntentService stops itself once its queue
     * drains, and callers read the playlist between requests through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The current Storage (load or save) and Builder (expand) live in fields so that
     * onStartCommand and onDestroy, on the main thread, can mark them cancelled mid-run.
     */
    private volatile Playlist.Storage playlistStore;
    private volatile Playlist.Builder playlistExpander;

    /**
     * Mirror of the last status written to preferences; the broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Podcast26576_PlaylistManager() {
        super(Podcast26576_PlaylistManager.class.getSimpleName());
    }

    /**
     * Read the recorded status of the <code>PlaylistManager</code>.
     * @param context a <code>Context</code> used to access the recorded-status
     *                {@link SharedPreferences}.
     * @return a <code>PlaylistStatus</code> value indicating the
     * <code>PlaylistManager</code>'s last recorded status.
     */
     static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been recorded; a stored value is an enum name
        // written by writeStatus and turned back with valueOf, which throws
        // IllegalArgumentException for a name matching no constant.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains(KEY_STATUS)) {
                String storedStatus = preferences.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                returnValue = PlaylistStatus.valueOf(storedStatus);
            }
        }
        return returnValue;
    }

    /**
     * Gets the prefix that identifies actions the <code>PlaylistManager</code>
     * accepts.
     * @return a <code>String</code> starting with the package name followed
     * by a period, and ending with "PlaylistManager.".
     */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ constant above, so callers can
        // recognise intents belonging to this service by prefix.
        return "cloud.torviria.mohamedomranbthl.Podcast26576.PlaylistManager.";
    }

    /**
     * Record this playlist as the current playlist.
     * @param playlist the <code>Playlist</code> to record.
     */
     static void setCurrentPlaylist(Playlist playlist) {
        Podcast26576_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Get the current playlist.
     * @return the current playlist.
     */
     static Playlist getCurrentPlaylist() {return Podcast26576_PlaylistManager.currentPlaylist;}

    /**
     * Create an {@link Intent} to request loading a playlist.
     * @param context the <code>Context</code> that would like the
     *                <code>PlaylistManager</code> to load the playlist
     * @param filename a <code>String</code> holding the name of the
     *                 playlist file to load (without path information).
     * @return an <code>Intent</code> that triggers the
     * <code>PlaylistManager</code> to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent returnIntent = new Intent(ACTION_LOAD, null, context, Podcast26576_PlaylistManager.class);
        returnIntent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 makes loadPlaylist accept the stored playlist however old it is, instead of
        // the one-day default.
        returnIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return returnIntent;
    }

    /**
     * Create an {@link Intent} to request expanding the current playlist with the tracks of four
     * string-array resources.
     * @param context the <code>Context</code> that would like the
     *                <code>PlaylistManager</code> to expand the playlist
     * @param filesResId the id of the array of track files, relative to the base URL or not.
     * @param titlesResId the id of the array of track titles.
     * @param descriptionsResId the id of the array of track descriptions.
     * @param trackTypesResId the id of the array of track MIME types.
     * @param filename a <code>String</code> holding the name of the
     *                 playlist file to save to (without path information).
     * @param saveAfter whether to save the expanded playlist to that file.
     * @return an <code>Intent</code> that triggers the
     * <code>PlaylistManager</code> to expand the current playlist.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, String filename,
                                     boolean saveAfter) {
        Intent returnIntent = new Intent(ACTION_EXPAND, null, context, Podcast26576_PlaylistManager.class);
        returnIntent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        returnIntent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        returnIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        returnIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        returnIntent.putExtra(EXTRA_FILENAME, filename);
        // With an empty filename onHandleIntent ignores this flag; with a null filename the flag
        // is honoured but savePlaylist then ends with ERROR_SAVING.
        returnIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
        return returnIntent;
    }

    /**
     * True only while an expand request is running, judged by the status last written to
     * preferences.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, since an expand replaces the current playlist just as a load
     * does.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expand request may end by calling savePlaylist when
     * saveAfter is set.
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                        || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every broadcast in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING, so only a load in progress is marked CANCELLED; loadPlaylist and
        // onHandleIntent check that through isCancelled.
        if (status != PlaylistStatus.SAVING && null != playlistStore) {
            if (playlistStore.state == Playlist.Storage.State.PENDING ||
                    playlistStore.state == Playlist.Storage.State.RUNNING) {
                playlistStore.state = Playlist.Storage.State.CANCELLED;
            }
        }
        // An expand still pending or running is cancelled, so onHandleIntent reports
        // CANCELLED_EXPANDING instead of publishing the result.
        if (null != playlistExpander && (playlistExpander.state == Playlist.Builder.State.PENDING ||
                    playlistExpander.state == Playlist.Builder.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist;
        Playlist expandedPlaylist;
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: status goes to LOADING, loadPlaylist then sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, and the result is broadcast as loaded or not loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day limit; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        LOAD_MAX_AGE_MILLISECS);
                // A null or empty name is rejected before any Storage is created, with
                // ERROR_LOADING and an error broadcast.
                if (null != filename && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    loadedPlaylist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns because a cancel intent may arrive on the main
                // thread while it runs; a cancelled load discards any playlist and reports
                // CANCELLED_LOADING even if reading succeeded.
                if (cancelled || (null != playlistStore && playlistStore.isCancelled())
                || (null != playlistExpander && playlistExpander.isCancelled())) {
                    loadedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null != loadedPlaylist) {
                    if (null != loadedPlaylist) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist get the new one.
                        Podcast26576_PlaylistManager.currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist last set, such as STALE for an
                    // over-age file or NOT_FOUND for a missing one.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand path: builds a new playlist from the current one's id, title and metadata
                // plus the tracks named by four string-array resources, then publishes it and may
                // save it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Podcast26576_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfter = false;
                // Without a loaded playlist there is nothing to extend, so the request ends with
                // ERROR_EXPANDING and an error broadcast carrying no filename or id.
                if (null != currentPlaylist) {
                    currentPlaylistId = currentPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Only the flag is checked here; a cancel that lands during the build is caught
                // through playlistExpander.isCancelled further down.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (null != currentPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // Stored in the field before the build so that a cancel intent or
                        // onDestroy can call cancel on it while addTracks runs.
                        playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
                        if (null != playlistExpander) {
                            // Each id must name an existing string-array resource; getStringArray
                            // throws Resources.NotFoundException otherwise.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Base URL, description, author and image are copied from the current
                            // playlist so the rebuilt one keeps them, while the resources supply
                            // the tracks.
                            playlistExpander.baseUrl = currentPlaylist.baseUrl;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            expandedPlaylist = playlistExpander
                                .addTracks(files, titles, descriptions,
                                    trackTypes)
                                .build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancelled builder wins over a built result: the playlist is dropped and
                // CANCELLED_EXPANDING is reported.
                if (null == playlistExpander || !playlistExpander.isCancelled()) {
                    if (null != expandedPlaylist) {
                        // Status is EXPANDED before the broadcast; a following savePlaylist moves
                        // it on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast26576_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving comes after the expanded broadcast, so receivers see the new
                        // playlist before the save result arrives as a saved or error broadcast.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with no current playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast26576_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) ; // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for onHandleIntent, which lets a
        // cancel reach work already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Sets the flag and marks any current Storage and Builder as cancelled, then asks
                // the service to stop; the worker notices at its next check.
                cancelled = true;
                if (null != playlistStore) {
                    playlistStore.state = Playlist.Storage.State.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Kept in the field before loading starts so a cancel on the main thread can mark it.
        playlistStore = new Playlist.Storage();
        if (null != playlistStore) {
            try {
                // Taken before the read, so time spent reading does not count toward the age.
                long loadDateTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or FAILED store yields null without changing the status.
                if (!playlistStore.isCancelled() && playlistStore.state != Playlist.Storage.State.FAILED) {
                    long ageMillis = loadDateTimeMillis - playlistStore.timestampMillis;
                    // Example with maxAgeMillis 86400000: a file stamped 90000000 ms before
                    // loading began gives ageMillis 90000000, over the limit, so status becomes
                    // STALE and null is returned; a stamp later than now gives a negative age and
                    // is STALE too; maxAgeMillis 0 skips the check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and passed to AudioService; a stale one
                        // is not.
                        loadedPlaylist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist whatToSave, String filename) {
        // A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an
        // error broadcast.
        if (whatToSave != null && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier store, so onDestroy sees this save and, with status SAVING,
            // leaves it alone.
            playlistStore = new Playlist.Storage(whatToSave);
            if (null == playlistStore) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns so that the error steps below run only for rejected input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Field and preferences are updated together: the field feeds this instance's broadcasts,
        // the preferences feed readStatus callers elsewhere.
        status = newStatus;
        writeStatus(KEY_STATUS, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (null != prefEditor) {
                prefEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast and receivers calling readStatus see it.
                prefEditor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell failures apart; filename and id are added only when
        // known, so receivers must expect either to be missing.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

}
