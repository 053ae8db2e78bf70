// Stand-in for the CUA domain library's DateTimeFormat (selveria.cfmu.cua.domain), not available outside the maker.
package selveria.cfmu.cua.domain;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats a {@link DateTime} in UTC with a {@link SimpleDateFormat} pattern (English names).
 */
public class DateTimeFormat {

  private final SimpleDateFormat format;

  public DateTimeFormat(String pattern) {
    format = DateFormat.utcFormat(pattern);
  }

  public synchronized String format(DateTime dateTime) {
    return format.format(new Date(dateTime.getTime()));
  }
}
