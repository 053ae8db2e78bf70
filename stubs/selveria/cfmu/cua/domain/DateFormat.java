// Stand-in for the CUA domain library's DateFormat (selveria.cfmu.cua.domain), not available outside the maker.
package selveria.cfmu.cua.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a date in UTC with a {@link SimpleDateFormat} pattern (English names).
 */
public class DateFormat {

  private final SimpleDateFormat format;

  public DateFormat(String pattern) {
    format = utcFormat(pattern);
  }

  public synchronized String format(Date date) {
    return format.format(date);
  }

  static SimpleDateFormat utcFormat(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }
}
