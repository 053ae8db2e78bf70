/*
 * Concrete Swing action that opens the preferences dialog through a DesktopRequestListener given
 * at construction. It is published under File in menu and toolbar. An optional PreferenceKey, set
 * at any time through setDefaultPreferenceKey, is passed along on each trigger.
 */
package selveria.cfmu.chmi.desktop.action;

import selveria.cfmu.chmi.desktop.ActionPublicationDestination;
import selveria.cfmu.chmi.desktop.DesktopMenu;
import selveria.cfmu.chmi.desktop.DesktopRequestListener;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The Preference Action
 */
public final class ShowPreferenceAction extends AbstractAction {

	private static final long serialVersionUID = 7477791219844047276L;

	/**
	 * Fixed at construction and never checked, so a null listener fails only when the action
	 * fires.
	 */
	private final DesktopRequestListener desktopRequestListener;
	/**
	 * Stays null until setDefaultPreferenceKey is called; any value set later is picked up on the
	 * next trigger, because actionPerformed reads the field each time.
	 */
	private PreferenceKey<?> defaultPreferenceKey;
	
	/**
	 * Constructor
	 */
	public ShowPreferenceAction(DesktopRequestListener desktopRequestListener) {
		this.desktopRequestListener = desktopRequestListener;
		
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
		putValue(Action.NAME, "Preferences...");
		putValue(Action.SHORT_DESCRIPTION, "Open preferences dialog");
		putValue(Action.SMALL_ICON, ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MENU_PREFERENCE_16_GIF));
		
		putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU_AND_TOOLBAR);
		putValue(DesktopMenu.KEY, DesktopMenu.FILE);
	}

	public void setDefaultPreferenceKey(PreferenceKey<?> defaultPreferenceKey) {
		this.defaultPreferenceKey = defaultPreferenceKey;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Forwards the current key, possibly null, unchanged to the listener.
		desktopRequestListener.showPreferenceDialog(defaultPreferenceKey);
	}

}
