package selveria.cfmu.chmi.util;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Swing helpers.
 */
public final class SwingUtils {

	private SwingUtils() {
	}

	/**
	 * Removes the tool tips of the items of a popup menu, sub-menus included.
	 * 
	 * @param menu the popup menu
	 */
	public static void clearTooltips(JPopupMenu menu) {
		for (Component c : menu.getComponents()) {
			if (c instanceof JComponent) {
				((JComponent) c).setToolTipText(null);
			}
			if (c instanceof JMenu) {
				clearTooltips(((JMenu) c).getPopupMenu());
			}
		}
	}
}
