/*
 * Abstract Swing action holding the look of Print: "Print..." label, tooltip, icon, Alt+P mnemonic
 * and Ctrl+P accelerator. It is published to the File menu and toolbar, while subclasses provide
 * the printing in actionPerformed.
 */
package selveria.cfmu.chmi.desktop.action;

import selveria.cfmu.chmi.desktop.ActionPublicationDestination;
import selveria.cfmu.chmi.desktop.DesktopMenu;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Print Action.
 */
public abstract class ChmiPrintAction extends AbstractAction {

	private static final long serialVersionUID = 3858260186603517247L;

	/**
	 * Constructor
	 */
	protected ChmiPrintAction() {

		// The false argument binds the shortcut to key press rather than key release.
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK, false));
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
		putValue(Action.NAME, "Print...");
		putValue(Action.SHORT_DESCRIPTION, "Print (Ctrl+P)");
		putValue(Action.SMALL_ICON, ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_BUTTON_PRINT_16_GIF));

		// These custom keys place the action in the File menu and in both menu and toolbar.
		putValue(DesktopMenu.KEY, DesktopMenu.FILE);
		putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU_AND_TOOLBAR);

	}

}
