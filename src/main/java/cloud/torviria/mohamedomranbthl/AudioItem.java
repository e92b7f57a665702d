/*
 * A plain value carried between components as a Parcel. Every string starts as "", so the URI and
 * type checks work on a fresh item; a parcelled item gets whatever strings were written. The
 * parcel constructor and writeToParcel must keep the same field order.
 */
package cloud.torviria.mohamedomranbthl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The audio service sends it in its STATE_CHANGED broadcast. The type is
 * the track's MIME type; one that does not start with "audio" is not playable.
 */
public class AudioItem implements Parcelable {

    public String uri = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String date = "";
    public String description = "";
    /** In seconds. */
    public int duration;
    public String type = "";

    public AudioItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * alone would shift every later value.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        description = in.readString();
        duration = in.readInt();
        type = in.readString();
    }

    public boolean isRemote() {
        return uri.startsWith("http:") || uri.startsWith("https:");
    }

    public boolean isLocalFile() {
        // A bare absolute path such as "/sdcard/a.mp3" counts as a local file too.
        return uri.startsWith("file:") || uri.startsWith("/");
    }

    public boolean isResource() {
        return uri.startsWith("android.resource:");
    }

    public boolean isUnsupported() {
        // E.g. "audio/mpeg" is playable, while "video/mp4", "" or null is unsupported.
        return null == type || !type.startsWith("audio");
    }

    /** The same track, by its URI. */
    public boolean isSameAs(AudioItem other) {
        // Only the URI is compared, so two items that differ in title or duration still match.
        return null != other && uri.equals(other.uri);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
