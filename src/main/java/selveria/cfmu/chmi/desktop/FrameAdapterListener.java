/*
 * Declares the callbacks a FrameAdapter sends about activation, opening, closing, disposal,
 * externalization, moves, resizes and action changes, and, through FramePopupListener, the popup
 * menu about to be shown.
 */
package selveria.cfmu.chmi.desktop;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Listener of the events of a {@link FrameAdapter}.
 */
public interface FrameAdapterListener extends FramePopupListener {

  void frameActionsChanged(FrameAdapter frame);

  void frameDefaultPreferenceKeyChanged(FrameAdapter frame);

  void frameActivated(FrameAdapter frame);

  void frameClosed(FrameAdapter frame);

  /**
   * The one callback FrameAdapterAdapter leaves abstract.
   */
  void frameClosingRequested(FrameAdapter frame);

  void frameOpeningRequested(FrameAdapter frame);

  void frameDeactivated(FrameAdapter frame);

  void frameDisposed(FrameAdapter frame);

  void frameExternalizationChanged(FrameAdapter frame);

  void frameExternalizationChanging(FrameAdapter frame);

  void frameMoved(FrameAdapter frame, Point newLocation);

  void frameOpened(FrameAdapter frame);

  void frameResized(FrameAdapter frame, Dimension newSize);
}
