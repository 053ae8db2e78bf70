/*
 * Mutable holder of a desktop component's rectangle, its icon position and three state flags, used
 * with saved workspace components and as the example's flight list bounds preference. Every field
 * starts null or false until its setter is called.
 */
package selveria.cfmu.chmi.model;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * The bounds and the states (externalized, maximized, iconified) of a desktop component.
 */
public class BoundsAndStates {

  /**
   * Null in a newly constructed instance, such as the one the example registers as its preference
   * default, so readers must allow for null.
   */
  private Rectangle bounds;

  private Point iconificationPosition;

  /**
   * The three flags are independent booleans set one by one; nothing here keeps them consistent
   * with each other.
   */
  private boolean stateExternalization;

  private boolean stateMaximization;

  private boolean stateIconification;

  /** Carried by converted workspace files. */
  private int validationStateMinWidth;

  /** Carried by converted workspace files. */
  private int validationStateMinHeight;

  public Rectangle getBounds() {
    return bounds;
  }

  public void setBounds(Rectangle bounds) {
    this.bounds = bounds;
  }

  public Point getIconificationPosition() {
    return iconificationPosition;
  }

  public void setIconificationPosition(Point iconificationPosition) {
    this.iconificationPosition = iconificationPosition;
  }

  public boolean isStateExternalization() {
    return stateExternalization;
  }

  public void setStateExternalization(boolean stateExternalization) {
    this.stateExternalization = stateExternalization;
  }

  public boolean isStateMaximization() {
    return stateMaximization;
  }

  public void setStateMaximization(boolean stateMaximization) {
    this.stateMaximization = stateMaximization;
  }

  public boolean isStateIconification() {
    return stateIconification;
  }

  public void setStateIconification(boolean stateIconification) {
    this.stateIconification = stateIconification;
  }
}
