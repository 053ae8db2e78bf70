package selveria.cfmu.chmi.view.action;

import selveria.cfmu.chmi.desktop.ActionPublicationDestination;
import selveria.cfmu.chmi.desktop.DesktopMenu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action object to partition entries in a menu.
 */
public class TActionSeparator
	extends AbstractAction
{
	private static final long serialVersionUID = -5671432375616969912L;

	/**
	 * Constructor
	 */
	public TActionSeparator()
	{
	}
	
	/**
	 * Creates a new menu separator action.
	 * @param menu the menu on which separtor will be attached.
	 */
	public TActionSeparator(DesktopMenu menu)
	{
		// Records the menu this separator belongs to and that it is published to a menu.
		putValue(DesktopMenu.KEY, menu);
		putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU);
	}
	
	public final void actionPerformed(ActionEvent e)
	{
		// A separator only divides menu entries, so running it as an action is rejected.
		throw new UnsupportedOperationException();
	}

}
