/*
 * Checks that a ToggleActionController standing between an action and a JToggleButton copies the
 * action's selected flag, name, short description and enabled state onto the button as they
 * change, and that after dispose further changes to the action no longer reach the button.
 */
package selveria.cfmu.chmi.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JToggleButton;

import org.junit.Test;

public class ToggleActionControllerTest {

  private final AbstractAction action = new AbstractAction("Menu") {
    public void actionPerformed(ActionEvent e) {
    }
  };

  @Test
  public void followsTheActionUntilDisposed() {
    JToggleButton button = new JToggleButton();
    ToggleActionController ctrl = new ToggleActionController(button, action, false);
    // The controller, not the wrapped action, is the button's action, so the button only learns
    // what the controller relays.
    button.setAction(ctrl);

    action.putValue(DesktopManager.ACTION_KEY_SELECTED, Boolean.TRUE);
    action.putValue(Action.NAME, "Show menu");
    action.putValue(Action.SHORT_DESCRIPTION, "Shows the menu");
    action.setEnabled(false);
    assertTrue(button.isSelected());
    assertEquals("Show menu", button.getText());
    assertEquals("Shows the menu", button.getToolTipText());
    assertFalse(button.isEnabled());

    // After dispose the button keeps its last relayed state, selected and disabled, although the
    // action now says the opposite.
    ctrl.dispose();
    action.putValue(DesktopManager.ACTION_KEY_SELECTED, Boolean.FALSE);
    action.setEnabled(true);
    assertTrue(button.isSelected());
    assertFalse(button.isEnabled());
  }
}
