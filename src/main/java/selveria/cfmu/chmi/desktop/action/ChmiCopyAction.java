/*
 * Abstract Swing action that fixes how Copy looks and where it goes: label, tooltip, icon, Alt+C
 * mnemonic, Ctrl+C accelerator, and the Edit menu in both menu and toolbar. Subclasses supply
 * actionPerformed and hand their text to putInClipboard. That method asks canAccessSystemClipboard
 * first, then either writes the system clipboard or shows an error message.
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
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * The action to copy to the clipboard.
 */
public abstract class ChmiCopyAction extends AbstractAction {

    private static final long serialVersionUID = 1438798738190830638L;

    /**
     * Constructor
     */
    protected ChmiCopyAction() {
        putValue(Action.SHORT_DESCRIPTION,
                "Copy (Ctrl+C)");
        putValue(Action.SMALL_ICON,
                ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MENU_COPY_16_GIF));

        putValue(Action.NAME, "Copy");
        // The key code is boxed because Swing reads MNEMONIC_KEY as an Integer, and VK_C makes C
        // the mnemonic letter.
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        
        // These custom keys sit in the same value table as the standard Swing keys and name the
        // Edit menu with menu-and-toolbar publication.
        putValue(DesktopMenu.KEY, DesktopMenu.EDIT);
        putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU_AND_TOOLBAR);
    }

	/**
	 * Data goes in as a StringSelection, so it is offered as plain text; when access is refused
	 * nothing is written and an error message with only an OK choice appears instead.
	 */
	protected static final void putInClipboard(String data) {
		if (canAccessSystemClipboard()) {
	    	StringSelection stringSelection = new StringSelection(data);
	    	Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
	    	// A null owner means no callback arrives when another program later replaces the
	    	// clipboard contents.
	    	clpbrd.setContents(stringSelection, null);
		} else {
			DesktopManager.notifyMessage(null, MessageLevel.ERROR, "Error", "Cannot access system clipboard", "", PromptOptions.OK);
		}

	}
	
    /**
     * With no security manager installed, access is assumed; otherwise a SecurityException from
     * the check becomes false.
     */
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
