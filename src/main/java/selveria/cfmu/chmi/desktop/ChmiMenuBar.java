/*
 * Menu bar that always reports itself as showing, whatever its actual visibility or the state of
 * its window.
 */
package selveria.cfmu.chmi.desktop;

import javax.swing.JMenuBar;

/**
 * Main CHMI menu bar.
 */
public class ChmiMenuBar extends JMenuBar {
  private static final long serialVersionUID = 1L;

  /** Constructor. */
  public ChmiMenuBar() {
    super();
  }

  @Override
  public boolean isShowing() {
    return true;
  }
}
