/*
 * Checks that ChmiDataRelease maps UTC instants to AIRAC cycle identifiers and effective dates,
 * including cycles that begin in one year and cover the start of the next, and that stepping
 * forward or back by a number of cycles crosses year boundaries.
 */
package selveria.cfmu.chmi.model;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/**
 * AIRAC cycles computed from dates, against known cycle dates.
 */
public class ChmiDataReleaseTest {

  @Test
  public void knownCycles() {
    // Date.UTC takes years since 1900 and zero-based months, so (120, 0, 2) is 2 January 2020, the
    // first day of cycle 2001.
    assertCycle("2001", "02/01/2020", Date.UTC(120, 0, 2, 0, 0, 0));
    // 2020 has 14 cycles: the last one takes effect on 31 December
    assertCycle("2014", "31/12/2020", Date.UTC(121, 0, 27, 23, 59, 59));
    assertCycle("2101", "28/01/2021", Date.UTC(121, 0, 28, 0, 0, 0));
    assertCycle("2613", "24/12/2026", Date.UTC(127, 0, 20, 12, 0, 0));
    // The last second of 1 January 2020 still belongs to the cycle that took effect in December
    // 2019.
    assertCycle("1913", "05/12/2019", Date.UTC(120, 0, 1, 23, 59, 59));
  }

  @Test
  public void nextAndPreviousCycles() {
    ChmiDataRelease cycle = ChmiDataRelease.forDate(new Date(Date.UTC(126, 11, 10, 0, 0, 0)));
    assertEquals("2612", cycle.getIdentifier());
    // Two steps from 2612 go through 2613 to 2701, and twelve steps back land on 2513.
    assertEquals("2701", cycle.next(2).getIdentifier());
    assertEquals("2513", cycle.next(-12).getIdentifier());
    // Relies on equals, so a step forward and back must produce an equal object, not necessarily
    // the same one.
    assertEquals(cycle, cycle.next(1).next(-1));
  }

  private static void assertCycle(String identifier, String effective, long time) {
    ChmiDataRelease cycle = ChmiDataRelease.forDate(new Date(time));
    assertEquals(identifier, cycle.getIdentifier());
    java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd/MM/yyyy");
    format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    assertEquals(effective, format.format(cycle.getEffectiveDate()));
  }
}
