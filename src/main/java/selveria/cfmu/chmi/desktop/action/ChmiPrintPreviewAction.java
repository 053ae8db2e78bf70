/*
 * Abstract Swing action setting the Print Preview label, tooltip, icon and Alt+V mnemonic, and
 * placing it in the File menu. Subclasses implement actionPerformed.
 */
package selveria.cfmu.chmi.desktop.action;

import selveria.cfmu.chmi.desktop.ActionPublicationDestination;
import selveria.cfmu.chmi.desktop.DesktopMenu;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Print Preview Action.
 */
public abstract class ChmiPrintPreviewAction extends AbstractAction {

	private static final long serialVersionUID = -9171493439936227202L;

	/**
	 * Constructor
	 */
	protected ChmiPrintPreviewAction() {

		// No accelerator is set, so the mnemonic is the only keyboard route to this item.
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_V));
		putValue(Action.NAME, "Print Preview");
		putValue(Action.SHORT_DESCRIPTION, "Print Preview");
		putValue(Action.SMALL_ICON, ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MENU_PREVIEW_16_GIF));

		putValue(DesktopMenu.KEY, DesktopMenu.FILE);
		// MENU rather than MENU_AND_TOOLBAR keeps the action off the toolbar.
		putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU);
	}

}
