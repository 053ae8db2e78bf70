// Stand-in for the CUA domain library's DateTime (selveria.cfmu.cua.domain), not available outside the maker.
package selveria.cfmu.cua.domain;

/**
 * A point in time, in milliseconds since the epoch (UTC).
 */
public class DateTime {

  private long time;

  /** The current time. */
  public DateTime() {
    this(System.currentTimeMillis());
  }

  public DateTime(long time) {
    this.time = time;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }
}
