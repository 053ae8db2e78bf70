package selveria.cfmu.chmi.print;

import selveria.cfmu.chmi.printing.IPrintService;

/**
 * This interface is implemented by classes that are able to print themselves using the CHMI Printing Tools
 */
public interface Printable
{
	/**
	 * Prints this object using the given print service.
	 * 
	 * @param service the print service used for printing
	 */
	void print(IPrintService service);

	/**
	 * Returns the document title that should appear in the Document Properties of the PDF.
	 * @return the document title
	 */
	String getPrintTitle();

}
