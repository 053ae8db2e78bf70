package selveria.cfmu.chmi.desktop;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;

/**
 * Listener to dialogPopupBeingDisplayed events.
 */
public interface DialogPopupListener {
  
  /**
   * Method called before displaying popup.
   * 
   * @param dialog the dialog
   * @param source the component invoking the popup
   * @param where popup location within invoking component
   * @param popupMenu menu to be modified
   */
  void popupToBeShown(JDialog dialog, Component source, Point where, JPopupMenu popupMenu);
}
