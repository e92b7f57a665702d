package cloud.torviria.mohamedomranbthl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an episode's date as podcast feeds write it (RFC 822, as in "Tue, 04 Mar 2025 10:00:00
 * +0000"), or as an ISO 8601 date or date and time.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** Returns null for a date in none of the patterns. */
    public static Date parse(String dateString) {
        if (dateString == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(dateString.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
