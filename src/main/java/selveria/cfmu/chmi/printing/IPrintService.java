/*
 * Declares the calls that fill a printable document with text, images, components, JTables and
 * Object[][] tables. Each of these comes in a family of overloads adding column formats, relative
 * widths, alignment, font or a percent. Other calls control lines, pages, separators and tabs, and
 * set the title, orientation, fonts and PDF file.
 */
package selveria.cfmu.chmi.printing;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.text.Format;

import javax.swing.JTable;

/**
 * A service that builds a PDF document to print, preview or save: the public methods of
 * {@link selveria.cfmu.chmi.print.PrintService}.
 */
public interface IPrintService {
  void close();

  boolean isLandscape();

  void print(Component component, int alignment);

  void print(Component component);

  /**
   * Overload choice follows the static type: a String binds to print(String) and an Image to
   * print(Image) as the more specific matches, and any other object comes here. A bare null
   * literal matches several one-argument overloads and does not compile without a cast.
   */
  void print(Object text);

  void print(Image image);

  void printImage(Image image);

  void print(String text);

  void print(String text, Font font);

  void print(String text, Font font, int tabAlignment);

  void print(String text, int style);

  void print(String text, int tabAlignement, int tabIndex);

  void print(JTable table);

  void print(JTable table, Format[] specialColumnFormat);

  void print(JTable table, Format[] specialColumnFormat, double[] relativeWidth);

  void print(JTable table, Format[] specialColumnFormat, double[] relativeWidth, int alignement);

  /**
   * A String[][] or any other reference array is an Object[][] by array covariance, so it binds
   * here rather than to print(Object).
   */
  void print(Object table[][]);

  void print(Object table[][], Object []header);

  void print(Object table[][], Object []header, Format[] specialColumnFormat);

  /**
   * A null third argument fits both this and the Format[] overload above, so it must be cast to
   * Format[] or double[] to compile.
   */
  void print(Object table[][], Object []header, double relativeWidth[]);

  void print(Object table[][], Object []header, double relativeWidth[], int alignment);

  void print(Object table[][], Object []header, Format[] specialColumnFormat, double relativeWidth[]);

  void print(Object table[][], Object []header, Format[] specialColumnFormat, double relativeWidth[], int alignment);

  void newLine();

  void newPage();

  void setTabs(int columnNumber);

  void resetTabs();

  void setTabs(int []tabulationVector, int []tabAlignement);

  void newLineSeparator();

  void newLineSeparator(int type);

  void newLineSeparator(int type, int alignment);

  void newLineSeparator(int type, int alignment, double relativeWidth);

  void print(Object[][] table, Object []header, Format[] specialColumnFormat, double[] relativeWidth, int alignment, Font font);

  void print(Object table[][], Object []header, Format[] specialColumnFormat, double relativeWidth[], int alignment, Font font, float percent);

  void print(Object table[][], Object []header, Format[] specialColumnFormat, double relativeWidth[], Font font);

  void print(Object table[][], Object []header, double relativeWidth[], int alignment, Font font);

  void print(Object table[][], Object []header, double relativeWidth[], Font font);

  void print(Object table[][], Object []header, Format[] specialColumnFormat, Font font);

  void print(Object table[][], Object []header, Font font);

  /**
   * A null font clashes with the Object[] header overload, so it needs a cast to Font or Object[].
   */
  void print(Object table[][], Font font);

  void print(JTable table, Format[] specialColumnFormat, double relativeWidth[], int alignment, Font font);

  void print(JTable table, Format[] specialColumnFormat, double relativeWidth[], Font font);

  void print(JTable table, Format[] specialColumnFormat, Font font);

  void print(JTable table, Font font);

  void setTableHeaderFont(Font tableHeaderFont);

  Font getTableHeaderfont();

  void setFont(Font font);

  Font getFont();

  int getOrientation();

  String getPrintType();

  String getTitle();

  void setTitle(String title);

  File getPdfFile();

  void print(Component component, int alignment, double x, double y);

}
