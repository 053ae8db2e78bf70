/*
 * Loads Swing icons from classpath resources and caches them by resource name in a shared map, so
 * repeated requests return the same ImageIcon; a name with no resource throws instead of returning
 * null.
 */
package selveria.cfmu.chmi.view;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class ChmiIconManager {
	
	private static final Map<String, ImageIcon> loadedIcons = new HashMap<String, ImageIcon>();

	public static final synchronized ImageIcon getIcon(String ressourceName) {
		if (ressourceName==null) {
			return null;
		}
		ImageIcon icon = loadedIcons.get (ressourceName);
		if (icon==null) {
			URL url = ChmiIconManager.class.getResource(ressourceName);
			if (url!=null) {
				icon = new ImageIcon (url);
				loadedIcons.put(ressourceName, icon);
			}
		}
		if (icon==null) {
			throw new RuntimeException("Missing icon: " + ressourceName);
		}
		return icon;
	}

	private ChmiIconManager () {}
}
