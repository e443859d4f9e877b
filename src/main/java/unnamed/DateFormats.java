/*
 * Gives a file-name timestamp: the date, the time to the second and the milliseconds, joined by
 * underscores.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {
    public static final SimpleDateFormat FILE_TIME = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH);
}
