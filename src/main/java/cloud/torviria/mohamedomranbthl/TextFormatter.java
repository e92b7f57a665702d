package cloud.torviria.mohamedomranbthl;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the episode screen.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /** format takes the size so far and the total, as "Downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatSize(Context context, long size, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, size));
    }

    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
