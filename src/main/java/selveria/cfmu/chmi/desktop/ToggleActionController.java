package selveria.cfmu.chmi.desktop;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * The action given to a toggle button or check box menu item in place of a toggle action. A click flips the toggle
 * action's "Action Selected" value, keeps the button's selected state in line with it, then runs the toggle action.
 * The controller follows the toggle action's name, icon, tool tip, accelerator and enabled state until disposed.
 */
public class ToggleActionController extends AbstractAction implements PropertyChangeListener {

  private static final long serialVersionUID = 2516353384263640211L;

  private static final List<String> FOLLOWED_KEYS = Arrays.asList(NAME, SMALL_ICON, SHORT_DESCRIPTION, ACCELERATOR_KEY,
      MNEMONIC_KEY);

  private final AbstractButton button;

  private final Action action;

  /**
   * Constructor.
   *
   * @param button the toggle button or menu item this controller is the action of
   * @param action the toggle action
   * @param selected the initial selected state
   */
  public ToggleActionController(AbstractButton button, Action action, boolean selected) {
    this.button = button;
    this.action = action;
    for (String key : FOLLOWED_KEYS) {
      putValue(key, action.getValue(key));
    }
    setEnabled(action.isEnabled());
    setSelected(selected);
    action.addPropertyChangeListener(this);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    boolean selected = !Boolean.TRUE.equals(action.getValue(DesktopManager.ACTION_KEY_SELECTED));
    action.putValue(DesktopManager.ACTION_KEY_SELECTED, Boolean.valueOf(selected));
    setSelected(selected);
    action.actionPerformed(e);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String key = evt.getPropertyName();
    if (DesktopManager.ACTION_KEY_SELECTED.equals(key)) {
      setSelected(Boolean.TRUE.equals(evt.getNewValue()));
    } else if ("enabled".equals(key)) {
      setEnabled(action.isEnabled());
    } else if (FOLLOWED_KEYS.contains(key)) {
      putValue(key, evt.getNewValue());
    }
  }

  /**
   * Stops following the toggle action.
   */
  public void dispose() {
    action.removePropertyChangeListener(this);
  }

  private void setSelected(boolean selected) {
    // SELECTED_KEY makes Swing keep the button selected as the controller is set as its action
    putValue(SELECTED_KEY, Boolean.valueOf(selected));
    putValue(DesktopManager.ACTION_KEY_SELECTED, Boolean.valueOf(selected));
    button.setSelected(selected);
  }
}
