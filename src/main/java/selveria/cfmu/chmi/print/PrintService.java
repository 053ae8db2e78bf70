/*
 * Builds a PDF in a temporary file with iText from text, images, Swing components and tables
 * handed to the many print overloads. The constructor opens the document and close() finishes it,
 * so every print call belongs between the two. Output runs in one of two modes: flow mode adds
 * each element to the document at once, while tab mode, started by setTabs, holds text and images
 * as cells of a pending table. newLine, newPage, resetTabs and close commit that table, and table
 * and separator printing flush it and then rebuild it with the same column count. Every overload
 * reads and sets the shared current font, and the inner HeaderFooter class draws the header,
 * title, subtitles and footer as each page ends.
 */
package selveria.cfmu.chmi.print;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.printing.IPrintService;
import selveria.cfmu.cua.domain.DateFormat;
import selveria.cfmu.cua.domain.DateHelper;
import selveria.cfmu.cua.domain.DateTime;
import selveria.cfmu.cua.domain.DateTimeFormat;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Format;
import java.util.Date;

import javax.swing.JTable;

/**
 * This class allows printing of different types of object
 *
 */
public class PrintService implements IPrintService {

	/**
	 * Page orientation as given to the constructor; only the value 1 means landscape, and any
	 * other value is treated as portrait.
	 */
	private int orientation = 0;
	/**
	 * Temporary PDF that the writer streams into; it holds a complete file only after close().
	 */
	private File tmpFile;
	private Document document;
	private String printType;
	private String currentTitle;
	private PdfWriter pdfWriter;
	private Font tableHeaderFont;
	private Font currentFont;
	/**
	 * Shared by all instances and used by the page event to stamp the current date and time in
	 * each page header.
	 */
	private static DateTimeFormat dateHeaderFormat = new DateTimeFormat("EEE dd MMM yyyy, HH:mm:ss");
	private static DateFormat yearFooterFormat = new DateFormat("yyyy");

	/**
	 * Rows of label/value pairs drawn under the title on every page; each row is read at indexes 0
	 * and 1, so it needs at least two entries.
	 */
	private String[][] subtitles;

	/**
	 * True while text is being gathered into tableInTabsMode rather than added to the document
	 * directly.
	 */
	private boolean isTabMode = false;

	/**
	 * Table that collects tab-mode cells; it is written to the document only when flushTextOnHold
	 * finds at least one finished row.
	 */
	private PdfPTable tableInTabsMode;
	/**
	 * Column count of the tab table, kept so that a flush can rebuild the table afterwards; it is
	 * set to -1 once the table is flushed.
	 */
	private int columnsInTableTabMode;
	/**
	 * Number of cells already committed to the current tab row; newLine pads the rest of the row
	 * with blank cells.
	 */
	private int currentColumnInTableTabMode;
	/**
	 * Content of the cell still being built in tab mode; it is committed as a cell by the next tab
	 * print, newLine or flush.
	 */
	private Paragraph currentParagraphInTableTabMode;

	/**
	 * Create a new print service.
	 *
	 * @param printType the type of printing
	 * @param title the title
	 * @param orientation 1 for landscape, otherwise portrait.
	 */
	public PrintService(String printType, String title, int orientation) {
		// Passes no subtitles, so the page header shows a centred title with no subtitle table.
		this(printType, title, (String[][])null, orientation);
	}

	public PrintService(String printType, String title, String[][] subtitles, int orientation) {
		this.printType = printType;
		this.currentTitle = title;
		// Any value other than 1 produces a portrait A4 page, both here and in isLandscape.
		this.orientation = orientation;

		this.subtitles = subtitles;

		try	{
			// The PDF goes to a new temporary file that is removed when the JVM exits; getPdfFile
			// exposes it to the caller.
			tmpFile = File.createTempFile("chmi-", ".pdf");
			tmpFile.deleteOnExit();

			document = new Document(orientation == 1 ? PageSize.A4.rotate() : PageSize.A4);
			// The writer must be bound to the document before init() registers the page event and
			// opens the document.
			pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(tmpFile));
		} catch (FileNotFoundException e) {
			LoggerAccess.getLogger().log(e);
		} catch (IOException e) {
			LoggerAccess.getLogger().log(e);
		} catch (DocumentException e) {
			LoggerAccess.getLogger().log(e);
		}

		// this should be called after a successful creation of pdfWriter or NPE happens
		init();
	}

	public void close() {
		// Commits pending tab-mode content before closing; outside tab mode the inner newLine call
		// adds a trailing line break.
		flushTextOnHold();

		// Closing the document finishes the PDF in tmpFile, so later print calls cannot add to it.
		document.close();
	}

	public boolean isLandscape() {
		return orientation == 1;
	}

	private void init() {
		// The page event must be registered before document.open() so that every page, including
		// the first, gets its header and footer when it ends.
		HeaderFooter event = new HeaderFooter();
		pdfWriter.setPageSize(isLandscape() ? PageSize.A4.rotate() : PageSize.A4);
		// Left and right margins are 24 and the bottom margin is 40; the top margin grows by 16
		// points per subtitle row, so three subtitle rows give 80 + 48 = 128, leaving room for
		// what HeaderFooter draws.
		if(isLandscape())
			document.setMargins(24, 24, 80 + (subtitles!=null?16*subtitles.length:0), 40);
		else
			document.setMargins(24, 24, 80 + (subtitles!=null?16*subtitles.length:0), 40);

		pdfWriter.setPageEvent(event);
		// Starting font for text and for the leading used in headers and footers; setFont and the
		// font-taking overloads replace it.
		setCurrentFont(new Font("Times", Font.PLAIN, 10));
		document.open();
		document.newPage();
	}

	public void print(Component component, int alignment) {
		// The alignment argument is ignored; the component is printed exactly as print(Component)
		// does it.
		print (component);
	}

	public void print(Component component) {
		// The image is placed with no offset, unlike print(Image), which shifts it down by its own
		// height.
		print(componentToImage(component), 0, 0);
	}

	private static BufferedImage componentToImage(Component comp) {
		BufferedImage bufferedImage;

		// The image takes the component's current size, so the component must already be laid out;
		// a zero width or height makes the BufferedImage constructor throw
		// IllegalArgumentException.
		bufferedImage = new BufferedImage(comp.getWidth(),
		                                  comp.getHeight(),
		                                  BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bufferedImage.createGraphics();
		// Painting into the off-screen graphics captures the component as it looks now, without
		// showing it on screen.
		comp.paint(g2);
		g2.dispose();
		return bufferedImage;
	}

	public void print(Object text) {
		// Components are rendered as images, null is ignored, and any other object is printed as
		// its toString() text in the plain style.
		if (text instanceof Component) {
			print ((Component)text);
		} else if (text!=null){
			print (text.toString());
		}
	}

	public void print(Image image) {
		try {
			com.itextpdf.text.Image jpg = com.itextpdf.text.Image.getInstance(image, null);
			// The negative height is passed as the chunk's vertical offset, which moves the image
			// down by its full height relative to the text baseline.
			print(jpg, 0, -jpg.getHeight());
		} catch (DocumentException e) {
			LoggerAccess.getLogger().log(e);
		} catch (IOException e) {
			LoggerAccess.getLogger().log(e);
		}
	}

	private void print(Image image, float x, float y) {
		try {
			// Converts the AWT image to an iText image; any conversion failure is logged, and
			// nothing is printed.
			com.itextpdf.text.Image jpg = com.itextpdf.text.Image.getInstance(image, null);
			print(jpg, x, y);
		} catch (DocumentException e) {
			LoggerAccess.getLogger().log(e);
		} catch (IOException e) {
			LoggerAccess.getLogger().log(e);
		}
	}



	private void print(com.itextpdf.text.Image jpg, float x, float y){
		// In tab mode the first image becomes the pending cell's paragraph, and later images are
		// nested as their own paragraphs so that each starts on a new line inside the same cell.
		if (isTabMode) {
			Chunk imageChunk = new Chunk(jpg, x, y);
			if (currentParagraphInTableTabMode==null) {
				currentParagraphInTableTabMode = new Paragraph(imageChunk);
			} else {
				currentParagraphInTableTabMode.add (new Paragraph (imageChunk));
			}
		} else {
			Chunk imageChunk = new Chunk(jpg, x, y);
			print (new Paragraph(imageChunk));
		}
	}

	public void printImage (Image image){
		try {
			com.itextpdf.text.Image jpg = com.itextpdf.text.Image.getInstance(image, null);
			// Adds the image straight to the document, ignoring tab mode and any pending cell, so
			// it can appear ahead of text still held in the tab table.
			document.add(jpg);
		} catch (DocumentException e) {
			LoggerAccess.getLogger().log(e);
		} catch (IOException e) {
			LoggerAccess.getLogger().log(e);
		}
	}

	public void print(String text) {
		// Uses the current font's name and size in the plain style.
		print (text, Font.PLAIN);
	}

	public void print (String text, Font font){
		// The given font is used for this text only; the current font stays as it was.
		print (text, PrintingHelper.convertFont(font));
	}

	private void print (String text, com.itextpdf.text.Font font){
		// In tab mode the text joins the pending cell, either starting it or being appended as a
		// phrase; outside tab mode a null text prints as an empty phrase.
		if(isTabMode){
			if(currentParagraphInTableTabMode==null)
				currentParagraphInTableTabMode = new Paragraph(text, font);
			else
				currentParagraphInTableTabMode.add(new Phrase(text, font));
		}else{
			print (new Phrase(text != null?text:"", font));
		}
	}

	public void print(String text, Font font, int tabAlignment){
		// Swaps in the given font only for the duration of the call and then restores the old one,
		// so later prints are unaffected. The tabAlignment value arrives as the tab index of
		// print(String, int, int), so outside tab mode an even value left-aligns the text and an
		// odd value right-aligns it.
		Font currentFont = getCurrentFont();
		setCurrentFont(font);
		// the font style is passed as the format argument
		print (text, font.getStyle(), tabAlignment);
		setCurrentFont(currentFont);
	}

	public void print(String text, int style) {
		// Maps the AWT style bits to the matching iText style; for example, Font.BOLD |
		// Font.ITALIC, which is 3, selects BOLDITALIC, and any unknown value falls back to NORMAL.
		switch (style) {
		case Font.BOLD:
			print (text, FontFactory.getFont(PrintingHelper.convertFontNameToIText(getCurrentFont().getName()),
			                                 getCurrentFont().getSize(), com.itextpdf.text.Font.BOLD));
			break;
		case Font.ITALIC:
			print (text, FontFactory.getFont(PrintingHelper.convertFontNameToIText(getCurrentFont().getName()),
			                                 getCurrentFont().getSize(), com.itextpdf.text.Font.ITALIC));
			break;
		case Font.BOLD | Font.ITALIC:
			print (text, FontFactory.getFont(PrintingHelper.convertFontNameToIText(getCurrentFont().getName()),
			                                                                      getCurrentFont().getSize(), com.itextpdf.text.Font.BOLDITALIC));
			break;
		case Font.PLAIN:
		default:
			print (text, FontFactory.getFont(PrintingHelper.convertFontNameToIText(getCurrentFont().getName()),
			                                                                      getCurrentFont().getSize(), com.itextpdf.text.Font.NORMAL));
		}

	}

	private void print(Element element) {
		try {
			// A failure to add the element is logged and the element is dropped; the caller gets
			// no signal.
			document.add(element);
		} catch (DocumentException e) {
			LoggerAccess.getLogger().log(e);
		}
	}


	public void print(String text, int tabAlignement, int tabIndex) {
		// In tab mode each call starts a new cell, and the previous pending paragraph is committed
		// first and counted as a filled column. The new text stays pending until the next tab
		// print, newLine or flush.
		if(isTabMode){
			if(currentParagraphInTableTabMode!=null){
				currentColumnInTableTabMode++;
				tableInTabsMode.addCell(PrintingHelper.createCellForTabPrinting(currentParagraphInTableTabMode));
			}
			currentParagraphInTableTabMode = PrintingHelper.createStyledParagraph(text, tabAlignement, getCurrentFont());
		}else{
			Paragraph p = PrintingHelper.createStyledParagraph(text, tabAlignement, getCurrentFont());
			// The parity of tabIndex overrides the styled paragraph's alignment; for example,
			// index 3 prints right-aligned and index 4 prints left-aligned.
			if(tabIndex%2==0)
				p.setAlignment(Paragraph.ALIGN_LEFT);
			else
				p.setAlignment(Paragraph.ALIGN_RIGHT);
			print(p);
		}
	}


	/**
	 * Print a JTable -- without any formatter for columns
	 * @param table JTable
	 */
	public void print (JTable table) {
		// A null font keeps the current font for the table body.
		print (table, (Font)null);
	}

	/**
	 * Print a JTable --
	 *
	 * @param table the table
	 * @param specialColumnFormat format used for the column
	 * @see java.text.NumberFormat#getPercentInstance
	 * @see java.text.DateFormat#getInstance
	 */
	public void print (JTable table, Format[] specialColumnFormat) {
		print (table, specialColumnFormat, (Font)null);
	}

	/**
	 * Print a JTable --
	 *
	 * @param table the table
	 * @param specialColumnFormat format used for the column
	 * @see java.text.NumberFormat#getPercentInstance
	 * @see java.text.DateFormat#getInstance
	 */
	public void print (JTable table, Format[] specialColumnFormat, double[] relativeWidth) {
		print (table, specialColumnFormat, relativeWidth, (Font)null);
	}

	/**
	 * Print a JTable --
	 *
	 * @param table the table
	 * @param specialColumnFormat format used for the column
	 * @see java.text.NumberFormat#getPercentInstance
	 * @see java.text.DateFormat#getInstance
	 */
	public void print (JTable table, Format[] specialColumnFormat, double[] relativeWidth, int alignement) {
		print (table, specialColumnFormat, relativeWidth, alignement, (Font)null);
	}

	/**
	 * Print a table of objects, given column by column.
	 * 
	 * @param table
	 */
	public void print (Object table[][]) {
		// Alignment 3 is the default passed by the table overloads that take no alignment
		// argument.
		print (table, null, null, null, 3, null);
	}

	/**
	 * Print a table of objects, given column by column.
	 * 
	 * @param table
	 * @param header
	 */
	public void print (Object table[][], Object []header) {
		print (table, header, null, null, 3, null);
	}

	/**
	 * 
	 * @param table - table of elements to be printed
	 * @param header - header of table elements to be printed
	 * @param specialColumnFormat - formats per column, indexed by the given table column index
	 */
	public void print (Object table[][], Object []header, Format[] specialColumnFormat) {
		print (table, header, specialColumnFormat, null, 3, null);
	}

	/**
	 * Print a table of objects, given column by column.
	 * 
	 * @param table
	 * @param header
	 * @param relativeWidth
	 */
	public void print (Object table[][], Object []header, double relativeWidth[]) {
		print (table, header, null, relativeWidth, 3, null);
	}

	/**
	 * Print a table of objects, given column by column.
	 * 
	 * @param table
	 * @param header
	 * @param relativeWidth
	 * @param alignment
	 */
	public void print (Object table[][], Object []header, double relativeWidth[], int alignment) {
		print (table, header, null, relativeWidth, alignment, null);
	}

	/**
	 * Print a table of objects, given column by column.
	 * 
	 * @param table
	 * @param header
	 * @param specialColumnFormat
	 * @param relativeWidth
	 */
	public void print (Object table[][], Object []header, Format[] specialColumnFormat, double relativeWidth[]) {
		print (table, header, specialColumnFormat, relativeWidth, 3, null);
	}

	/**
	 * Print a table of objects, given column by column.
	 * 
	 * @param table
	 * @param header
	 * @param specialColumnFormat
	 * @param relativeWidth
	 * @param alignment
	 */
	public void print (Object table[][], Object []header, Format[] specialColumnFormat, double relativeWidth[], int alignment) {
		print (table, header, specialColumnFormat, relativeWidth, alignment, null);
	}

	/**
	 * Print at the next line the specified string based on the current tabulation set.
	 */
	public void newLine() {
		if (isTabMode) {
			// Commits the pending cell, then fills the rest of the row with blank cells so that
			// the table row is complete. For example, with 4 columns and 2 filled, it adds 2
			// blanks; with nothing filled, it adds a whole blank row.
			if (currentParagraphInTableTabMode!=null) {
				currentColumnInTableTabMode++;
				tableInTabsMode.addCell(PrintingHelper.createCellForTabPrinting(currentParagraphInTableTabMode));
				currentParagraphInTableTabMode = null;
			}
			// After a flush the column count is -1, so the bound is negative and the loop adds
			// nothing.
			for (int i = 0; i < (columnsInTableTabMode-currentColumnInTableTabMode); i++) {
				tableInTabsMode.addCell(PrintingHelper.createCellForTabPrinting(new Paragraph (" ")));
			}
			// The next tab print starts at the first column of a new row.
			currentColumnInTableTabMode = 0;
		} else {
			if (currentParagraphInTableTabMode!=null) {
				currentParagraphInTableTabMode.add(new Phrase ("\n", PrintingHelper.convertFont(getCurrentFont())));
			} else {
				// Outside tab mode the line break is printed as text in the current font.
				print("\n", getCurrentFont());
			}
		}
	}

	/**
	 * Start a new page while reseting the current set of tabulations.
	 */
	public void newPage() {
		// -1 marks that tab mode was off, so no tab table is rebuilt after the page break.
		int tabbing = -1;
		if (isTabMode) {
			tabbing = columnsInTableTabMode;
			// The held table is written before the break, so its rows stay on the current page.
			flushTextOnHold();
		}
		document.newPage();
		if(tabbing!=-1){
			// Tab mode resumes on the new page with a fresh, empty table of the same width.
			setTabs(tabbing);
		}
	}

	/**
	 * Set the number of tab columns to be used.
	 *
	 * @param columnNumber the number of columns
	 */
	public void setTabs(int columnNumber) {
		// Any table already in progress is flushed first, so its content is not lost when the new
		// table replaces it.
		if (isTabMode){
			resetTabs();
		}
		// A new empty table with one column per tab; the column counter restarts at zero.
		tableInTabsMode = PrintingHelper.createTableForTabPrinting(columnNumber);
		columnsInTableTabMode = columnNumber;
		currentColumnInTableTabMode = 0;
		isTabMode = true;
	}

	/**
	 * Remove the current tabulation
	 */
	public void resetTabs (){
		if (isTabMode){
			// The tab table is written and tab mode is left only when the table holds at least one
			// finished row; otherwise the table stays pending.
			flushTextOnHold();
		}
	}

	private void flushTextOnHold() {
		// Completing the current row first makes sure that partial content reaches a finished
		// table row before the row count is checked.
		newLine();
		if (tableInTabsMode!=null && tableInTabsMode.getRows().size()>0) {
			print(tableInTabsMode);
			tableInTabsMode = null;
			columnsInTableTabMode = -1;
			currentColumnInTableTabMode = 0;
			currentParagraphInTableTabMode = null;
			isTabMode = false;
		}
	}


	/**
	 * Set the tabulation; only the number of entries is used.
	 *
	 * @param tabulationVector one entry per tab column
	 * @param tabAlignement the tab alignments
	 */
	public void setTabs(int []tabulationVector, int []tabAlignement) {
		// tabulationVector must not be null, because only its length is read; the alignment array
		// is not used.
		setTabs (tabulationVector.length);
	}

	/**
	 * Print a line separator try to be coherent with setTabs method
	 */
	public void newLineSeparator(){
		// The defaults passed down are centre alignment (2) and the full printable width (100).
		newLineSeparator(10);
	}

	/**
	 * Print a line separator try to be coherent with setTabs method
	 */
	public void newLineSeparator(int type){
		newLineSeparator(type, 2);
	}

	/**
	 * Print a line separator try to be coherent with setTabs method
	 */
	public void newLineSeparator(int type, int alignment){
		newLineSeparator(type, alignment, 100d);
	}

	/**
	 * Print a line separator try to be coherent with setTabs method
	 */
	public void newLineSeparator(int type, int alignment, double relativeWidth){
		// The separator cannot go inside a tab table, so any pending table is flushed and rebuilt
		// after the line.
		int tabbing = -1;
		if (isTabMode) {
			tabbing = columnsInTableTabMode;
			flushTextOnHold();
		}
		float paddingCellInEach = 2;
		// The leading is 1.2 times the current font size; for example, a 10-point font gives 12.
		float leading = getCurrentFont().getSize() * 1.2f;
		PdfPTable line = new PdfPTable(1);

		// 0 is left, 1 is right, 2 is centre and 3 is justified; any other value keeps the table's
		// default alignment.
		switch(alignment){
		case 0:
			line.setHorizontalAlignment(Element.ALIGN_LEFT);
			break;
		case 1:
			line.setHorizontalAlignment(Element.ALIGN_RIGHT);
			break;
		case 2:
			line.setHorizontalAlignment(Element.ALIGN_CENTER);
			break;
		case 3:
			line.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
			break;
		default:
			break;
		}

		// A single blank cell whose border, from getBorderTitle, draws the visible line.
		line.addCell(PrintingHelper.createCell(" ",
		                                       Paragraph.ALIGN_TOP,
		                                       Paragraph.ALIGN_CENTER,
		                                       PrintingHelper.convertFont(getCurrentFont()),
		                                       leading,
		                                       paddingCellInEach,
		                                       PrintingHelper.getBorderTitle(),
		                                       true,
		                                       true,
		                                       3));
		// relativeWidth is a percentage of the space between the margins. On portrait A4 that
		// space is 595 − 24 − 24 = 547 points, so 50 gives a line about 273.5 points wide.
		line.setTotalWidth((float) (relativeWidth / 100 * (document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin())));
		// Locking the width makes iText use the absolute total width set above instead of a
		// percentage.
		line.setLockedWidth(true);
		print(line);
		if (tabbing != -1) {
			setTabs(tabbing);
		}
	}

	/**
	 * Print a table of objects, given column by column.
	 *
	 * @param table the table
	 * @param specialColumnFormat format used for the column
	 * @see java.text.NumberFormat#getPercentInstance
	 * @see java.text.DateFormat#getInstance
	 */
	public void print (Object[][] table, Object []header, Format[] specialColumnFormat, double[] relativeWidth, int alignment, Font font) {
		// A table width of 100 fills the printable width.
		print(table, header, specialColumnFormat, relativeWidth, alignment, font, 100);
	}
	public void print (Object table[][], Object []header, Format[] specialColumnFormat, double relativeWidth[], int alignment, Font font, float percent) {
		// The caller's font is saved and restored at the end, including after a logged
		// DocumentException, so the font argument applies only to this table.
		Font fontToBeSaved = getCurrentFont();

		try{
			int tabs = -1;
			if(isTabMode){
				tabs = columnsInTableTabMode;
				// A pending tab table is flushed so this table is printed after it; the tab table
				// is rebuilt at the end.
				resetTabs();
			}

			if(font!=null){
				setCurrentFont(font);
			}

			// The header font is created only once, as bold 10 point in the current font's family,
			// and is then kept for every later table unless setTableHeaderFont replaces it.
			if(tableHeaderFont==null){
				Font headerFont = new Font(getCurrentFont().getName(), Font.BOLD, 10);
				setTableHeaderFont(headerFont);
			}

			Font defaultFont = getCurrentFont();

			int headerRows;
			Object[] headerLabels;
			// Without a header, one blank label is made per column, where table.length is the
			// column count; headerRows 0 stops these blanks from repeating on later pages.
			if(header == null){
				headerLabels = new String[table.length];
				for (int i = 0; i < table.length; i++) {
					headerLabels[i] = "";
				}
				headerRows = 0;
			}else{
				headerLabels = header;
				headerRows = 1;
			}

			// The table's column count comes from the header labels, so a header must have one
			// entry per data column.
			PdfPTable pdfTable = new PdfPTable(headerLabels.length);

			pdfTable.setSpacingBefore(3f);
			pdfTable.setSpacingAfter(15f);
			pdfTable.setHorizontalAlignment(Element.ALIGN_LEFT);
			if (relativeWidth!=null) {
				float floatRelativeWidth[] = new float[relativeWidth.length];
				for (int i = 0; i < relativeWidth.length; i++) {
					floatRelativeWidth [i] = (float) (relativeWidth [i]);
				}
				// On a width-count mismatch, a bold warning is printed into the document before
				// setWidths is attempted.
				if(floatRelativeWidth.length!=pdfTable.getNumberOfColumns())
					print("Trying to print a table with a wrong number of columns... Please report.", Font.BOLD);
				pdfTable.setWidths(floatRelativeWidth);
			}
			// percent is the share of the available width that the table takes, where 100 is full
			// width.
			pdfTable.setWidthPercentage(percent);

			pdfTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
			pdfTable.getDefaultCell().setBackgroundColor(BaseColor.LIGHT_GRAY);
			pdfTable.getDefaultCell().setBorderColorBottom(BaseColor.BLACK);

			float paddingCellInHeader = 2;
			float leading = tableHeaderFont.getSize() * 1.2f;
			// Each header label is cast to String, so header entries must be Strings; other
			// objects throw ClassCastException.
			for (int i = 0; i < headerLabels.length; i++) {
				pdfTable.addCell(PrintingHelper.createCell((String) headerLabels[i],
				                                                   Paragraph.ALIGN_CENTER,
				                                                   Paragraph.ALIGN_LEFT,
				                                                   PrintingHelper.convertFont(tableHeaderFont),
				                                                   leading,
				                                                   paddingCellInHeader,
				                                                   PrintingHelper.getBorderHeader(),
				                                                   true,
				                                                   true));
			}

			pdfTable.getDefaultCell().setHorizontalAlignment(Paragraph.ALIGN_LEFT);
			pdfTable.getDefaultCell().setBackgroundColor(BaseColor.WHITE);
			// Body rows use the body font's leading, not the header font's.
			leading = defaultFont.getSize() * 1.2f;
			float paddingCellInEach = 2;
			if (table != null) {

				int nbCol = table.length;
				// The input is column-major, and every column is taken to have as many entries as
				// the first one.
				int nbRow = table[0].length;

				if(nbRow>0){
					// Transposes the columns into rows; for example, {{"a","b"},{1,2}} becomes the
					// rows ["a",1] and ["b",2].
					Object[][] rows = new Object[nbRow][nbCol];
					for (int i=0; i<nbRow; i++) {
						for (int j=0; j<nbCol; j++) {
							rows[i][j]=table[j][i];
						}
					}

					// Formats are indexed by column, so specialColumnFormat must not have more
					// entries than the table has columns; a missing or null entry falls back to
					// toString().
					Format columnFormats[] = new Format[table.length];
					if (specialColumnFormat!=null){
						for (int i = 0; i < specialColumnFormat.length; i++) {
							columnFormats[i] = specialColumnFormat[i];
						}
					}

					for (int i = 0; i < rows.length; i++) {
						Object[] rowElems = rows [i];
						for (int j = 0; j < rowElems.length; j++) {
							// A null value prints as a single space; only the last row gets the
							// closing border from getBorderLastTableRow.
							pdfTable.addCell(PrintingHelper.createCell(
							                     rowElems [j] == null ? " " : columnFormats != null && columnFormats [j] != null ? columnFormats [j].format (rowElems [j]) : rowElems [j].toString (),
							                     Paragraph.ALIGN_CENTER,
							                     Paragraph.ALIGN_LEFT,
							                     PrintingHelper.convertFont(defaultFont),
							                     leading,
							                     paddingCellInEach,
							                     i == rows.length - 1 ? PrintingHelper.getBorderLastTableRow() : PrintingHelper.getBorderCellInTable(),
							                     true,
							                     true));
						}
					}
				}else{
					// one empty row spanning every column
					int emptyCells = relativeWidth != null ? relativeWidth.length : pdfTable.getNumberOfColumns();
					// The number of blank cells follows relativeWidth when it is given, so it
					// matches the widths that were set.
					for (int i = 0; i < emptyCells; i++) {
						pdfTable.addCell(PrintingHelper.createCell(
						                     " ",
						                     Paragraph.ALIGN_CENTER,
						                     Paragraph.ALIGN_LEFT,
						                     PrintingHelper.convertFont(defaultFont),
						                     leading,
						                     paddingCellInEach,
						                     PrintingHelper.getBorderLastTableRow(),
						                     true,
						                     true));
					}
				}
				// With a header, the first row repeats at the top of each page the table spans.
				pdfTable.setHeaderRows(headerRows);
				print(pdfTable);
				if(tabs!=-1){
					// Restores tab mode with its previous column count once the table has been
					// written.
					setTabs(tabs);
				}
			}
		} catch (DocumentException e) {
			LoggerAccess.getLogger().log(e);
		}

		setCurrentFont(fontToBeSaved);
	}
	public void print (Object table[][], Object []header, Format[] specialColumnFormat, double relativeWidth[], Font font) {
		print(table, header, specialColumnFormat, relativeWidth, 3, font);
	}

	public void print (Object table[][], Object []header, double relativeWidth[], int alignment, Font font) {
		print(table, header, null, relativeWidth, alignment, font);
	}

	public void print (Object table[][], Object []header, double relativeWidth[], Font font) {
		print(table, header, null, relativeWidth, 3, font);
	}

	public void print (Object table[][], Object []header, Format[] specialColumnFormat, Font font) {
		print(table, header, specialColumnFormat, null, 3, font);
	}

	public void print (Object table[][], Object []header, Font font) {
		print(table, header, null, null, 3, font);
	}

	public void print (Object table[][], Font font) {
		print(table, null, null, null, 3, font);
	}

	/**
	 * Print a JTable --
	 *
	 * @param table the table
	 * @param specialColumnFormat format used for the column
	 * @see java.text.NumberFormat#getPercentInstance
	 * @see java.text.DateFormat#getInstance
	 */
	public void print (JTable table, Format[] specialColumnFormat, double relativeWidth[], int alignment, Font font) {
		// A null table prints nothing.
		if (table==null) return;

		Object header[] = new Object[table.getColumnCount()];
		for (int i = 0; i < table.getColumnCount(); i++) {
			header [i] = table.getColumnName(i);
		}

		// Copied column-major, [column][row], to match the Object[][] table overloads.
		Object[][] data = new Object[table.getColumnCount()][table.getRowCount()];
		for (int i = 0; i < table.getColumnCount(); i++) {
			for (int j = 0; j < data[i].length; j++) {
				// Retries a read that throws while the table changes underneath; a null cell value
				// is left as null and later prints as a blank.
				while (data[i][j]==null) {
					try{
						if (table.getValueAt(j, i)!=null) {
							data[i][j] = table.getValueAt(j, i);
						} else { break; }
					}catch (IndexOutOfBoundsException ioobe) {
						// If the row count has shrunk, the row is skipped; otherwise the thread
						// yields and reads again.
						if (j >= table.getRowCount()) { break; } // the row has been removed meanwhile
						Thread.yield();
					}
				}
			}
		}

		print (data, header, specialColumnFormat, relativeWidth, alignment, font);
	}

	/**
	 * Print a JTable --
	 *
	 * @param table the table
	 * @param specialColumnFormat format used for the column
	 * @see java.text.NumberFormat#getPercentInstance
	 * @see java.text.DateFormat#getInstance
	 */
	public void print (JTable table, Format[] specialColumnFormat, double relativeWidth[], Font font) {
		print(table, specialColumnFormat, relativeWidth, 3, font);
	}

	public void print (JTable table, Format[] specialColumnFormat, Font font) {
		print(table, specialColumnFormat, null, 3, font);
	}

	public void print (JTable table, Font font) {
		print(table, null, null, 3, font);
	}

	/**
	 * @param tableHeaderFont the tableHeaderFont to set
	 */
	public void setTableHeaderFont(Font tableHeaderFont) {
		this.tableHeaderFont = tableHeaderFont;
	}

	/**
	 * Returns null until a font is set or the first table is printed.
	 */
	public Font getTableHeaderfont() {
		return tableHeaderFont;
	}

	/**
	 * Set current font
	 *
	 * @param font
	 */
	public void setFont(Font font) {
		setCurrentFont(font);
	}

	/**
	 * Get current font
	 *
	 * @return current font
	 */
	public Font getFont() {
		return getCurrentFont();
	}

	/**
	 * Returns the orientation print service.
	 *
	 * @return 1 for landscape, 0 for portrait.
	 */
	public int getOrientation() {
		// Normalises the stored orientation; for example, a value of 2 reports 0 (portrait).
		return isLandscape() ? 1 : 0;
	}

	/**
	 * Returns the type of the print service.
	 *
	 * @return print type
	 */
	public String getPrintType() {
		return printType;
	}

	/**
	 * Returns the title of the print service.
	 *
	 * @return print title
	 */
	public String getTitle() {
		return currentTitle;
	}

	/**
	 * Set the title of the print service.
	 *
	 * @param title
	 */
	public void setTitle (String title) {
		// The page event reads the title at each page end, so a change shows on every page that
		// ends after this call.
		this.currentTitle = title;
	}

	/**
	 * Return the pdf file whose the print service is in progress.
	 *
	 * @return pdf file whose the print service is in progress.
	 */
	public File getPdfFile() {
		// The file is complete only after close(), and it is deleted when the JVM exits.
		return tmpFile;
	}

	private void setCurrentFont(Font currentFont) {
		this.currentFont = currentFont;
	}

	private Font getCurrentFont() {
		return currentFont;
	}

	public void print(Component component, int alignment, double x, double y) {
		// The alignment and x/y position are ignored; the component is printed in flow at its
		// natural size.
		print(component);
	}

	/**
	 * Page event that draws the header, title, optional subtitles and footer inside the margins
	 * reserved by init().
	 */
	class HeaderFooter extends PdfPageEventHelper {
		/**
		 * Called by the writer as each page ends. Each block is drawn with writeSelectedRows,
		 * which returns the y just below the rows it wrote, and the next block is placed from that
		 * value.
		 */
		public void onEndPage(PdfWriter writer, Document document) {
			try {

				int SPACE_FROM_THE_TOP = 10;
				Rectangle page = document.getPageSize();
				Font headerFooterFont = new Font("Times", Font.PLAIN, 10);
				float paddingCellInEach = 2;
				// The leading follows the service's current font, so a font change alters the
				// spacing of the header and footer.
				float leading = getCurrentFont().getSize() * 1.2f;
				DateTime dateTime = new DateTime();
				dateTime.setTime(new Date().getTime());

				// HEADER
				PdfPTable headTable = new PdfPTable(2);
				headTable.addCell(PrintingHelper.createCell("Selveria - Network Management",
				                                                     Paragraph.ALIGN_TOP,
				                                                     Paragraph.ALIGN_LEFT,
				                                                     PrintingHelper.convertFont(headerFooterFont),
				                                                     leading,
				                                                     paddingCellInEach,
				                                                     PrintingHelper.getEmptyBorder(),
				                                                     true,
				                                                     true));
				headTable.addCell(PrintingHelper.createCell(dateHeaderFormat.format(dateTime),
				                                                     Paragraph.ALIGN_TOP,
				                                                     Paragraph.ALIGN_RIGHT,
				                                                     PrintingHelper.convertFont(headerFooterFont),
				                                                     leading,
				                                                     paddingCellInEach,
				                                                     PrintingHelper.getEmptyBorder(),
				                                                     true,
				                                                     true));
				headTable.setTotalWidth(page.getWidth() - document.leftMargin() - document.rightMargin());
				// The header's top is placed at the page height minus 10 minus the header's own
				// height; if the header were 16 points tall on portrait A4, that would be 842 − 10
				// − 16 = 816.
				float locationHead = headTable.writeSelectedRows(0, -1, document.leftMargin(), page.getHeight() - SPACE_FROM_THE_TOP - headTable.getTotalHeight(), writer.getDirectContent());

				// TITLE
				PdfPTable titleTable = new PdfPTable(1);
				com.itextpdf.text.Font titleFont = FontFactory.getFont("Arial", 14f);
				// With no subtitles the title is centred with the title border; with subtitles it
				// is left-aligned with a cell border, and a bar below closes the block.
				titleTable.addCell(PrintingHelper.createCell(getTitle(),
				                                                      Paragraph.ALIGN_TOP,
				                                                      subtitles==null?Paragraph.ALIGN_CENTER:Paragraph.ALIGN_LEFT,
				                                                      titleFont,
				                                                      leading,
				                                                      paddingCellInEach,
				                                                      subtitles==null?PrintingHelper.getBorderTitle():PrintingHelper.getBorderCellInTable(),
				                                                      true,
				                                                      true));
				titleTable.setTotalWidth(page.getWidth() - document.leftMargin() - document.rightMargin());
				// The title starts 10 points below the header.
				float locationTitle = titleTable.writeSelectedRows(0, -1, document.leftMargin(), locationHead-10, writer.getDirectContent());


				if (subtitles!=null) {
					// SUBTITLES sous forme de tableau
					PdfPTable subtitleTable = new PdfPTable(2);
					// Subtitle labels are bold and values plain, both 8 point, in a table 60% of
					// the printable width, starting 5 points below the title.
					com.itextpdf.text.Font subtitleFont = FontFactory.getFont("Arial", 8f);
					com.itextpdf.text.Font subtitleBoldFont = FontFactory.getFont("Arial", 8f, com.itextpdf.text.Font.BOLD);
					for (int i = 0; i < subtitles.length; i++) {
						subtitleTable.addCell(PrintingHelper.createCell(subtitles [i][0],
						                                                         Paragraph.ALIGN_TOP,
						                                                         Paragraph.ALIGN_LEFT,
						                                                         subtitleBoldFont,
						                                                         leading,
						                                                         paddingCellInEach,
						                                                         PrintingHelper.getBorderCellInTable(),
						                                                         true,
						                                                         true));
						subtitleTable.addCell(PrintingHelper.createCell(subtitles [i][1],
						                                                         Paragraph.ALIGN_TOP,
						                                                         Paragraph.ALIGN_LEFT,
						                                                         subtitleFont,
						                                                         leading,
						                                                         paddingCellInEach,
						                                                         PrintingHelper.getBorderCellInTable(),
						                                                         true,
						                                                         true));
					}
					subtitleTable.setTotalWidth((page.getWidth() - document.leftMargin() - document.rightMargin()) * 0.6f);
					float locationSub = subtitleTable.writeSelectedRows(0, -1, document.leftMargin(), locationTitle-5, writer.getDirectContent());

					// SUBTITLES BAR
					PdfPTable barTable = new PdfPTable(1);
					barTable.addCell(PrintingHelper.createCell("",
					                                                    Paragraph.ALIGN_TOP,
					                                                    Paragraph.ALIGN_CENTER,
					                                                    titleFont,
					                                                    leading,
					                                                    paddingCellInEach,
					                                                    PrintingHelper.getBorderLastTableRow(),
					                                                    true,
					                                                    true,
					                                                    4));
					barTable.setTotalWidth(page.getWidth() - document.leftMargin() - document.rightMargin());
					// The bar is drawn starting where the subtitle table ends.
					barTable.writeSelectedRows(0, -1, document.leftMargin(), locationSub, writer.getDirectContent());
				}


				// FOOTER
				PdfPTable foot = new PdfPTable(2);
				StringBuilder copyright = new StringBuilder();
				copyright.append("Copyright");
				copyright.append(Character.toString('\u00A9'));
				copyright.append(" ");
				// The year is taken from the current date at the end of each page.
				copyright.append(yearFooterFormat.format(DateHelper.createDate()));
				copyright.append(" Selveria-NM. All rights reserved.");
				foot.addCell(PrintingHelper.createCell(copyright.toString(),
				                                                Paragraph.ALIGN_TOP,
				                                                Paragraph.ALIGN_LEFT,
				                                                PrintingHelper.convertFont(headerFooterFont),
				                                                leading,
				                                                paddingCellInEach,
				                                                PrintingHelper.getBorderFooter(),
				                                                true,
				                                                true));
				// Page number from the document, which counts the page now ending.
				foot.addCell(PrintingHelper.createCell("CHMI - " + document.getPageNumber() + " - ",
				                                                Paragraph.ALIGN_TOP,
				                                                Paragraph.ALIGN_RIGHT,
				                                                PrintingHelper.convertFont(headerFooterFont),
				                                                leading,
				                                                paddingCellInEach,
				                                                PrintingHelper.getBorderFooter(),
				                                                true,
				                                                true));
				foot.setTotalWidth(page.getWidth() - document.leftMargin() - document.rightMargin());
				// The footer's top sits at the bottom margin, so it fills the 40-point strip below
				// the body.
				foot.writeSelectedRows(0, -1, document.leftMargin(), document.bottomMargin(), writer.getDirectContent());

			} catch(Exception e) {
				// Checked exceptions are wrapped in iText's runtime ExceptionConverter, because
				// the event method cannot declare them.
				throw new ExceptionConverter(e);
			}
		}
	}
}
