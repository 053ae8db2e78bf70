package selveria.cfmu.chmi.model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A data release: one AIRAC cycle, known by its identifier (YYNN) and its effective date. AIRAC cycles are 28 days
 * apart; cycle 2001 took effect on 2 January 2020.
 */
public class ChmiDataRelease {

  private static final long DAY = 24L * 3600 * 1000;

  private static final long CYCLE = 28 * DAY;

  /** The effective date of cycle 2001, 2 January 2020 UTC. */
  private static final long REFERENCE = Date.UTC(120, 0, 2, 0, 0, 0);

  private final String identifier;

  private final Date effectiveDate;

  private ChmiDataRelease(String identifier, Date effectiveDate) {
    this.identifier = identifier;
    this.effectiveDate = effectiveDate;
  }

  /** @return the AIRAC cycle in effect at the given time */
  public static ChmiDataRelease forDate(Date date) {
    return forCycle(Math.floorDiv(date.getTime() - REFERENCE, CYCLE));
  }

  /** @return the cycle that follows (count greater than 0) or precedes this one */
  public ChmiDataRelease next(int count) {
    return forCycle(Math.floorDiv(effectiveDate.getTime() - REFERENCE, CYCLE) + count);
  }

  private static ChmiDataRelease forCycle(long cyclesSinceReference) {
    long start = REFERENCE + cyclesSinceReference * CYCLE;
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(start);
    int year = calendar.get(Calendar.YEAR);
    // the cycle's number in its year: the first cycle is the first whose effective date falls in that year
    int number = (calendar.get(Calendar.DAY_OF_YEAR) - 1) / 28 + 1;
    return new ChmiDataRelease(String.format("%02d%02d", year % 100, number), new Date(start));
  }

  public String getIdentifier() {
    return identifier;
  }

  public Date getEffectiveDate() {
    return effectiveDate;
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof ChmiDataRelease) && identifier.equals(((ChmiDataRelease) obj).identifier);
  }

  @Override
  public int hashCode() {
    return identifier.hashCode();
  }

  @Override
  public String toString() {
    return identifier;
  }
}
