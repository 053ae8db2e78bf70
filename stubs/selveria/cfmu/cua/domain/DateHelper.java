// Stand-in for the CUA domain library's DateHelper (selveria.cfmu.cua.domain), not available outside the maker.
package selveria.cfmu.cua.domain;

import java.util.Date;

/**
 * Creates and formats points in time (UTC).
 */
public final class DateHelper {

  private static final DateFormat TIMESTAMP_FORMAT = new DateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");

  private DateHelper() {
  }

  public static DateTime createDateTime(long millis) {
    return new DateTime(millis);
  }

  /** The current date. */
  public static Date createDate() {
    return new Date();
  }

  /** The current time, in milliseconds since the epoch. */
  public static long createTimestamp() {
    return System.currentTimeMillis();
  }

  public static String formatTimestamp(long timestamp) {
    return TIMESTAMP_FORMAT.format(new Date(timestamp));
  }
}
