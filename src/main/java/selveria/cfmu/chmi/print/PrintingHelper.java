package selveria.cfmu.chmi.print;

import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

public class PrintingHelper
{

	private PrintingHelper()
	{
	};

	/** A border composed of solid lines of 2px at the bottom only */
	private static Rectangle borderTitle = new Rectangle(0, 0);

	/** A border composed of a solid line of 1px at the bottom and 2px at the top (for header row) */
	private static Rectangle borderHeader;

	/** A border composed of solid lines of 2px at the bottom only (for last row) */
	private static Rectangle borderLastTableRow;

	/** A border composed of no line */
	private static Rectangle borderCellInTable;

	private static Rectangle emptyBorder;

	/** A border composed of solid lines of 2px at the top only */
	private static Rectangle borderFooter;

	/**
	 * borderTitle is created in its declaration above, which runs before this block because it
	 * comes first in the text. The rectangles carry only border settings, and their 0x0 size is
	 * never used. The getters hand out these shared instances, so changing one affects every later
	 * cell that clones it.
	 */
	static
	{
		borderTitle.setBorderWidthLeft(0);
		borderTitle.setBorderWidthBottom(2);
		borderTitle.setBorderWidthRight(0);
		borderTitle.setBorderWidthTop(0);

		borderHeader = new Rectangle(0, 0);
		borderHeader.setBorderWidthLeft(0);
		borderHeader.setBorderWidthBottom(1);
		borderHeader.setBorderWidthRight(0);
		borderHeader.setBorderWidthTop(2);

		borderLastTableRow = new Rectangle(0, 0);
		borderLastTableRow.setBorderWidthLeft(0);
		borderLastTableRow.setBorderWidthBottom(2);
		borderLastTableRow.setBorderWidthRight(0);
		borderLastTableRow.setBorderWidthTop(0);

		borderCellInTable = new Rectangle(0, 0);
		borderCellInTable.setBorderWidthLeft(0);
		borderCellInTable.setBorderWidthBottom(0);
		borderCellInTable.setBorderWidthRight(0);
		borderCellInTable.setBorderWidthTop(0);

		// No widths are set here, so it keeps the defaults of a new Rectangle.
		emptyBorder = new Rectangle(0, 0);

		borderFooter = new Rectangle(0, 0);
		borderFooter.setBorderWidthLeft(0);
		borderFooter.setBorderWidthBottom(0);
		borderFooter.setBorderWidthRight(0);
		borderFooter.setBorderWidthTop(2);
	}

	/**
	 * @return the emptyBorder
	 */
	public static Rectangle getEmptyBorder()
	{
		return emptyBorder;
	}

	/**
	 * @return the borderTitle.
	 */
	public static Rectangle getBorderTitle()
	{
		return borderTitle;
	}

	/**
	 * @return Returns the borderFooter.
	 */
	public static Rectangle getBorderFooter()
	{
		return borderFooter;
	}

	/**
	 * @return Returns the borderLastTableRow.
	 */
	public static Rectangle getBorderLastTableRow()
	{
		return borderLastTableRow;
	}

	/**
	 * @return Returns the borderCellInTable.
	 */
	public static Rectangle getBorderCellInTable()
	{
		return borderCellInTable;
	}

	/**
	 * @return Returns the borderHeader.
	 */
	public static Rectangle getBorderHeader()
	{
		return borderHeader;
	}

	/**
	 * Creates a PdfPCell, this PdfPCell can be used to write a Table Header.
	 * 
	 * @param aText
	 *            the text to write in the Table Header
	 * @param vAlignment
	 *            the vertical alignment of the PdfPCell
	 * @param hAlignment
	 *            the horizontal alignment of the PdfPCell
	 * @param aFont
	 *            the font to use
	 * @param leading
	 *            the leading to set
	 * @param padding
	 *            the padding to set
	 * @param anyBorder
	 *            the border to set
	 * @param useAscender
	 *            whether or not to use the Ascender
	 * @param useDescender
	 *            whether or not to use the Descender
	 * @return a PdfPCell
	 */
	public static PdfPCell createCell(String aText, int vAlignment, int hAlignment, Font aFont, float leading, float padding, Rectangle anyBorder,
			boolean useAscender, boolean useDescender)
	{
		return createCell(aText, vAlignment, hAlignment, aFont, leading, padding, anyBorder, useAscender, useDescender, -1f);
	}

	/**
	 * Creates a PdfPCell, this PdfPCell can be used to write a Table Header.
	 * 
	 * @param aText
	 *            the text to write in the Table Header
	 * @param vAlignment
	 *            the vertical alignment of the PdfPCell
	 * @param hAlignment
	 *            the horizontal alignment of the PdfPCell
	 * @param aFont
	 *            the font to use
	 * @param leading
	 *            the leading to set
	 * @param padding
	 *            the padding to set
	 * @param anyBorder
	 *            the border to set
	 * @param useAscender
	 *            whether or not to use the Ascender
	 * @param useDescender
	 *            whether or not to use the Descender
	 * @param fixedHeight
	 *            the fixed height of the cell, -1 for none
	 * @return a PdfPCell
	 */
	public static PdfPCell createCell(String aText, int vAlignment, int hAlignment, Font aFont, float leading, float padding, Rectangle anyBorder,
			boolean useAscender, boolean useDescender, float fixedHeight)
	{

		Phrase p = new Phrase(aText, aFont);
		p.setLeading(leading);

		PdfPCell cell = new PdfPCell(p);

		// The multiplier 0 keeps line spacing at exactly the given leading, whatever the font
		// size.
		cell.setLeading(leading, 0f);
		cell.setVerticalAlignment(vAlignment);
		cell.setHorizontalAlignment(hAlignment);
		// Copies the border settings of anyBorder, but not its position, onto the cell.
		cell.cloneNonPositionParameters(anyBorder);
		cell.setUseAscender(useAscender);
		cell.setUseDescender(useDescender);
		// Border width counts as part of the padding, so text keeps clear of thick lines.
		cell.setUseBorderPadding(true);
		cell.setPadding(padding);

		// Only -1 means no fixed height; any other value, including 0, fixes the height.
		if (fixedHeight != -1f)
		{
			cell.setFixedHeight(fixedHeight);
		}

		return cell;
	}

	/**
	 * Use this method to create a PdfPTable that will be used to create some kind tabulated printing, such as: Title Key Text Footer
	 */
	public static PdfPTable createTableForTabPrinting(int columns)
	{
		PdfPTable table = new PdfPTable(columns);
		// The table spans the full available width.
		table.setWidthPercentage(100);
		return table;
	}

	/**
	 * Use this method to create a PdfPCell that will be putted into a PdfPTable in order to create some kind of tabulated printing. the border are set to
	 * EmptyBorder because, this PdfPCell interests us only for alignment purposes.
	 */
	public static PdfPCell createCellForTabPrinting(Phrase p)
	{

		PdfPCell cell = new PdfPCell(p);
		// No padding is set, so the cell keeps the iText default.
		cell.cloneNonPositionParameters(PrintingHelper.getEmptyBorder());
		cell.setUseBorderPadding(true);
		return cell;
	}

	public static Font convertFont(java.awt.Font font)
	{
		return FontFactory.getFont(convertFontNameToIText(font.getName()), font.getSize(), font.getStyle());
	}

	/**
	 * The style is passed through unchanged. AWT PLAIN, BOLD, ITALIC and BOLD|ITALIC (0 to 3)
	 * match iText NORMAL, BOLD, ITALIC and BOLDITALIC.
	 */
	public static Font convertFont(java.awt.Font font, int style)
	{
		return FontFactory.getFont(convertFontNameToIText(font.getName()), font.getSize(), style);
	}

	/**
	 * format is a font style as in convertFont(font, style), not a text format.
	 */
	public static Paragraph createStyledParagraph(String aText, int format, java.awt.Font font)
	{
		return new Paragraph(aText, convertFont(font, format));
	}

	/**
	 * Only these three AWT names are mapped. Any other name, including null, falls back to Times.
	 */
	public static String convertFontNameToIText(String fontName)
	{
		if ("Times New Roman".equals(fontName))
		{
			return FontFactory.TIMES_ROMAN;
		}
		else if ("Times".equals(fontName))
		{
			return FontFactory.TIMES;
		}
		else if ("Monospaced".equals(fontName))
		{
			return FontFactory.COURIER;
		}

		return FontFactory.TIMES;
	}
}
