package selveria.cfmu.chmi.view;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A 'translator' DocumentListener that will help you extract notifications of any kind (add,
 * remove, or edit) without all the specifics. For example, you can get the new document length,
 * the text of the document, etc. on each notification. Very useful for tracking the making of a 
 * Document.
 */
public abstract class DocumentAdapter implements DocumentListener {
	/**
	 * Handles any document edit event.
	 */
	public final void changedUpdate(DocumentEvent e) {
		textChanged(e.getDocument());
	}
	
	/**
	 * Handles the insert of characters in the document.
	 */
	public final void insertUpdate(DocumentEvent e) {
		textChanged(e.getDocument());
	}
	
	/**
	 * Handles the removal of characters in the document.
	 */
	public final void removeUpdate(DocumentEvent e) {
		textChanged(e.getDocument());
	}
	
	/**
	 * Every insert, removal or attribute change is reported as the full current text, so
	 * subclasses need not tell the three apart. Reading from 0 to getLength stays in range, hence
	 * the unchecked rethrow.
	 */
	private void textChanged (Document document) {
		try {
			textChanged(document.getText(0, document.getLength()));
		}
		catch (BadLocationException e) {
			// Should never come here !!
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * <BR>Method that MUST be implemented by any inherited class.
	 * It gives in parameter the current document text, which can be an empty string.
	 * @param currentDocumentText The current document text.
	 */
	protected abstract void textChanged(String currentDocumentText);
}
