package selveria.cfmu.chmi.util;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

/**
 * This class takes any action that has an accelerator key (as specified by Action.getValue(Action.ACCELERATOR_KEY) and registers it so that
 * the action will be executed whenever its accelerator key is received while the window containing the component has the focus.
 * 
 * 
 */
public class PopupHelper
{
	/**
	 * Computes the accelerator key for the action and forces the accelerator key to be used even when the focus is in the source component.
	 * 
	 * @param offeringAction
	 *            the action that we want to be usable even when the focus is in the source component
	 * @param src
	 *            the source component; if it is inside a scroll pane, the action is registered on the scroll pane
	 */
	public static void registerPopupActionForFocusedWindow(Action offeringAction, JComponent src)
	{
		JComponent compo = src;
		// A component shown inside a scroll pane gets the binding on the scroll pane instead.
		if (src.getParent() instanceof JViewport && ((JViewport) src.getParent()).getParent() instanceof JScrollPane)
		{
			compo = (JScrollPane) src.getParent().getParent();
		}
		
		
		KeyStroke ks = (KeyStroke) offeringAction.getValue(Action.ACCELERATOR_KEY);
		String name = (String) offeringAction.getValue(Action.NAME);

		// Actions without an accelerator are ignored.
		if (ks != null)
		{
			// The name is the key linking the input map to the action map, so it is required.
			if (name == null)
			{
				throw new NullPointerException("Action has no name: " + offeringAction.toString());
			}

			// An existing binding is never replaced. InputMap.get also consults parent maps, so
			// keys bound there count as taken.
			if (compo.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(ks) != null)
			{
				throw new IllegalArgumentException("Keystroke already registered: " + ks.toString());
			}
			
			compo.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, name);

			// Another action with the same name on this component replaces this one in the action
			// map.
			compo.getActionMap().put(name, offeringAction);
			
		}

	}
}
