package selveria.cfmu.chmi.desktop;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * Fills the popup menu of a frame before it is shown.
 */
public interface FramePopupListener {

  void popupToBeShown(FrameAdapter frame, Component invoker, Point location, JPopupMenu popup);
}
