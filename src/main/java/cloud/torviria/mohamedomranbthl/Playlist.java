/*
 * Holds a podcast's header fields and its ordered AudioItem list, with two ways to fill it:
 * Builder makes one from parallel string arrays, and Storage writes it to and reads it from a JSON
 * file in the app's private files. Both nested classes reach the private items list and
 * constructor directly, and each tracks its progress in a volatile state that another thread may
 * set to CANCELLED. The public constructor copies the playlist held by a Storage, so that Storage
 * must have loaded successfully or been built with a playlist.
 */
package cloud.torviria.mohamedomranbthl;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's header and its tracks in order. The current index is the track the audio service
 * plays (-1 for none) and state the service's playback state for it. Playlists are the same
 * playlist when their ids are equal, whatever the instance.
 */
public class Playlist {

    public String id;
    public String title;
    public String baseUrl = "";
    public String description = "";
    public String author = "";
    public String imageUrl = "";
    public String activityClassName = "";
    public String activityTag = "";
    /**
     * volatile so a state written on one thread is seen by readers on another without locking.
     */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by Storage.load, Builder.addTracks and the public constructor; outside code
     * reads it by index only.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * volatile for the same reason as state; -1 means no current track.
     */
    private volatile int currentIndex = -1;

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that the storage loaded. The context is not used.
     */
    public Playlist(Storage storage, Context context) {
        this(storage.playlist.id, storage.playlist.title);
        baseUrl = storage.playlist.baseUrl;
        description = storage.playlist.description;
        author = storage.playlist.author;
        imageUrl = storage.playlist.imageUrl;
        activityClassName = storage.playlist.activityClassName;
        activityTag = storage.playlist.activityTag;
        // Adds references to the same AudioItem objects, so this playlist and the stored one share
        // their items.
        items.addAll(storage.playlist.items);
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1 for no current track, give null instead of throwing.
        return hasItem(index) ? items.get(index) : null;
    }

    public boolean hasItem(int index) {
        return index >= 0 && index < items.size();
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The item at the current index, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        // Only ids are compared; titles, tracks and state may differ between the two.
        return null != other && id.equals(other.id);
    }

    /**
     * Saves a playlist, with the time it was saved, to a JSON file among the app's private files,
     * and loads it back. The service cancels a pending or running load by setting state.
     */
    public static class Storage {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * Set by save just before writing and by a successful load from the file; 0 until then.
         */
        public long timestampMillis;
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when no file has that name.
         * @throws IOException when the file can't be read or parsed.
         */
        public void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            try {
                File file = context.getFileStreamPath(name);
                // The buffer is sized from the file's length so readFully fills it exactly. A
                // missing file has length 0 here, and openFileInput then throws
                // FileNotFoundException.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
                    in.readFully(data);
                }
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // id, items and timestampMillis are required, since their get calls throw
                // JSONException when absent; other text fields fall back to "" and duration to 0.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title"));
                loaded.baseUrl = json.optString("baseUrl");
                loaded.description = json.optString("description");
                loaded.author = json.optString("author");
                loaded.imageUrl = json.optString("imageUrl");
                loaded.activityClassName = json.optString("activityClassName");
                loaded.activityTag = json.optString("activityTag");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = track.getString("uri");
                    item.title = track.optString("title");
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.date = track.optString("date");
                    item.description = track.optString("description");
                    item.duration = track.optInt("duration");
                    item.type = track.optString("type");
                    loaded.items.add(item);
                }
                timestampMillis = json.getLong("timestampMillis");
                // Assigned only after every track parsed, so a failed load leaves any earlier
                // playlist in place.
                playlist = loaded;
            } catch (JSONException e) {
                fail();
                // Wrapped so callers handle one exception type for both malformed JSON and failed
                // reads.
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            // DONE only if still RUNNING, so a CANCELLED set from another thread during the load
            // is kept.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            // Taken before writing so the saved timestampMillis and this field hold the same
            // value.
            timestampMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                // org.json drops a key whose value is null, so a null title or track field is left
                // out and loads back as "" through optString.
                json.put("title", playlist.title);
                json.put("baseUrl", playlist.baseUrl);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("activityClassName", playlist.activityClassName);
                json.put("activityTag", playlist.activityTag);
                json.put("timestampMillis", timestampMillis);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("date", item.date);
                    track.put("description", item.description);
                    track.put("duration", item.duration);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("items", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /**
         * Keeps CANCELLED over FAILED, so a cancelled job still reports cancellation when it then
         * throws.
         */
        private void fail() {
            if (state != State.CANCELLED) {
                state = State.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from its header fields and string arrays of tracks. A file is taken
     * relative to baseUrl unless it carries a scheme. The tag names the screen that plays the
     * playlist; it defaults to the id.
     */
    public static class Builder {

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String baseUrl = "";
        public String description = "";
        public String author = "";
        public String imageUrl = "";
        public String activityClassName = "";
        /**
         * Defaults to the id through the constructor; set it before build to name another screen.
         */
        public String activityTag;
        private final Playlist playlist;

        public Builder(String id, String title) {
            playlist = new Playlist(id, title);
            activityTag = id;
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a builder cancelled before this call stays
            // CANCELLED and adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Resolution follows java.net.URI: with a base ending in "/podcast/", "ep1.mp3"
            // becomes ".../podcast/ep1.mp3"; without the final slash the last path segment is
            // replaced; a file with its own scheme is kept as it is.
            URI base = URI.create(baseUrl);
            // titles, descriptions and trackTypes must be at least as long as files, since they
            // are read at the same index. A cancel stops the loop between tracks and keeps the
            // ones already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.uri = base.resolve(files[i]).toString();
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                playlist.items.add(item);
            }
            return this;
        }

        public Playlist build() {
            // Header fields are copied at build time, so they may be set before or after
            // addTracks; each call returns the same Playlist instance.
            playlist.baseUrl = baseUrl;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.activityClassName = activityClassName;
            playlist.activityTag = activityTag;
            // A cancelled builder still returns its partial playlist, but its state stays
            // CANCELLED.
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
