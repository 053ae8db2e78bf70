/*
 * Abstract Swing action that configures Paste with its label, tooltip, icon, Alt+P mnemonic,
 * Ctrl+V accelerator, and Edit-menu and toolbar placement. Subclasses implement actionPerformed
 * and call getFromClipboard to read text. That method checks permission through
 * canAccessSystemClipboard, then pulls the string flavour from the system clipboard.
 */
package selveria.cfmu.chmi.desktop.action;

import selveria.cfmu.chmi.desktop.ActionPublicationDestination;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.DesktopMenu;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * The action to paste from the clipboard
 */
public abstract class ChmiPasteAction extends AbstractAction {

    private static final long serialVersionUID = 9187134804893844857L;

    /**
     * Constructor
     */
    protected ChmiPasteAction() {
        putValue(Action.SHORT_DESCRIPTION,
                "Paste (Ctrl+V)");
        putValue(Action.SMALL_ICON,
                ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MENU_PASTE_16_GIF));

        putValue(Action.NAME, "Paste");
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
        
        putValue(DesktopMenu.KEY, DesktopMenu.EDIT);
        putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU_AND_TOOLBAR);
    }
    
	/**
	 * Returns the clipboard text, or null in four cases: access denied (after an error message),
	 * an empty clipboard, contents that are not text, or a failed read. Callers must therefore
	 * handle null.
	 */
	protected static final String getFromClipboard() {
		String data = null;
		if (canAccessSystemClipboard()) {
	    	Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
	        // getContents can return null when the clipboard holds nothing, which the next check
	        // covers.
	        Transferable t = clpbrd.getContents(null);
	        // Checking the flavour first keeps the String cast below from meeting non-text
	        // contents such as an image.
	        if ((t != null) && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
	            try {
	                // The cast holds because stringFlavor always delivers a java.lang.String. If
	                // the flavour disappears after the check or the read fails, data stays null.
	                data = (String)t.getTransferData(DataFlavor.stringFlavor);
	            } catch (UnsupportedFlavorException e) {
	            } catch (IOException e) {
	            }
	        }
		} else {
			DesktopManager.notifyMessage(null, MessageLevel.ERROR, "Error", "Cannot access system clipboard", "", PromptOptions.OK);
		}
        // Also reached after the error message, so a denied clipboard yields null, the same as an
        // empty one.
        return data;
	}

    private static boolean canAccessSystemClipboard() {
    	SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            try {
                sm.checkSystemClipboardAccess();
                return true;
            } catch (SecurityException se) {
                return false;
            }
        }
        return true;
    }
}
