/*
 * Gives every FrameAdapterListener event an empty body, so a subclass overrides only the events it
 * needs. frameClosingRequested alone stays abstract, so each subclass must decide what a close
 * request does.
 */
package selveria.cfmu.chmi.desktop;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * A {@link FrameAdapterListener} with empty methods, but the closing request which each listener decides.
 */
public abstract class FrameAdapterAdapter implements FrameAdapterListener {

  public void frameActionsChanged(FrameAdapter frame) {
  }

  public void frameDefaultPreferenceKeyChanged(FrameAdapter frame) {
  }

  public void frameActivated(FrameAdapter frame) {
  }

  public void frameClosed(FrameAdapter frame) {
  }

  /**
   * Unlike closing, an opening request does nothing here unless a subclass overrides it.
   */
  public void frameOpeningRequested(FrameAdapter frame) {
  }

  public void frameDeactivated(FrameAdapter frame) {
  }

  public void frameDisposed(FrameAdapter frame) {
  }

  public void frameExternalizationChanged(FrameAdapter frame) {
  }

  public void frameExternalizationChanging(FrameAdapter frame) {
  }

  public void frameMoved(FrameAdapter frame, Point newLocation) {
  }

  public void frameOpened(FrameAdapter frame) {
  }

  public void frameResized(FrameAdapter frame, Dimension newSize) {
  }

  /**
   * Inherited from FramePopupListener; left empty, it adds nothing to the frame's popup menu.
   */
  public void popupToBeShown(FrameAdapter frame, Component invoker, Point location, JPopupMenu popup) {
  }
}
