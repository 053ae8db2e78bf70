/*
 * Checks PrintService's PDF output by reading it back with PDFBox, one page's text at a time. Text
 * and a table are printed, a page break is forced, and more text follows. The tests then look for
 * the content on the right page, for a header and footer on every page, and for a table row that
 * disappears while it is being printed.
 */
package selveria.cfmu.chmi.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * PrintService builds a PDF that PDFBox reads back: text, table cells, pages, header and footer.
 */
public class PrintServiceTest {

  private static String[] printAndRead() throws IOException {
    // The "-pdf" target makes the service write a file, which getPdfFile returns once close has
    // been called.
    PrintService service = new PrintService("-pdf", "Flight List", 0);
    service.print("Traffic of the day");
    // the table is given column by column
    service.print(new Object[][] {{"ABC123", "XYZ789"}, {"EBBR", "LFPG"}}, new Object[] {"Callsign", "Origin"});
    service.newPage();
    service.print("Second page text");
    service.close();
    return read(service);
  }

  private static String[] read(PrintService service) throws IOException {
    PDDocument document = Loader.loadPDF(service.getPdfFile());
    try {
      PDFTextStripper stripper = new PDFTextStripper();
      // Sorting by position makes the cells of one row come out on one line, left to right, which
      // the row checks rely on.
      stripper.setSortByPosition(true);
      String[] pages = new String[document.getNumberOfPages()];
      for (int i = 0; i < pages.length; i++) {
        // PDFBox pages count from 1, so the page at index i is the range i + 1 to i + 1.
        stripper.setStartPage(i + 1);
        stripper.setEndPage(i + 1);
        pages[i] = stripper.getText(document);
      }
      return pages;
    } finally {
      document.close();
    }
  }

  @Test
  public void textAndTableCellsLandOnTheirPages() throws IOException {
    String[] pages = printAndRead();
    assertEquals(2, pages.length);
    assertTrue(pages[0].contains("Traffic of the day"));
    assertTrue(pages[0].contains("Callsign Origin"));
    assertTrue(pages[0].contains("ABC123 EBBR"));
    assertTrue(pages[0].contains("XYZ789 LFPG"));
    assertTrue(pages[1].contains("Second page text"));
  }

  /** The table's owner removes its last row as the printing reads it. */
  @Test(timeout = 20000)
  public void tableRowRemovedWhilePrintedIsLeftOut() throws IOException {
    List<String> rows = new ArrayList<String>(Arrays.asList("ABC123", "XYZ789"));
    JTable table = new JTable(new AbstractTableModel() {
      public int getRowCount() {
        return rows.size();
      }

      public int getColumnCount() {
        return 1;
      }

      public Object getValueAt(int row, int column) {
        if (row == 1) {
          // Reading row 1 shrinks the list to one element, so rows.get(1) then throws
          // IndexOutOfBoundsException; the printout must still hold row 0 alone.
          rows.remove(1);
        }
        return rows.get(row);
      }
    });
    PrintService service = new PrintService("-pdf", "Flight List", 0);
    service.print(table);
    service.close();
    String page = read(service)[0];
    assertTrue(page.contains("ABC123"));
    assertFalse(page.contains("XYZ789"));
  }

  @Test
  public void everyPageHasHeaderTitleAndFooter() throws IOException {
    // The footer's year is taken from a UTC calendar.
    String year = Integer.toString(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR));
    String[] pages = printAndRead();
    for (int i = 0; i < pages.length; i++) {
      assertTrue(pages[i].contains("Selveria - Network Management"));
      // The header carries a timestamp: a weekday abbreviation, a two-digit day, a month
      // abbreviation, a four-digit year and the time as hh:mm:ss.
      assertTrue(pages[i].matches("(?s).*[A-Z][a-z]{2} \\d{2} [A-Z][a-z]{2} \\d{4}, \\d{2}:\\d{2}:\\d{2}.*"));
      assertTrue(pages[i].contains("Flight List"));
      assertTrue(pages[i].contains(year + " Selveria-NM. All rights reserved."));
      // Page numbers in the footer count from 1.
      assertTrue(pages[i].contains("CHMI - " + (i + 1) + " -"));
    }
  }
}
