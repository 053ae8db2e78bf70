/*
 * Fills a ChmiToolBar with four small tool bars on the event thread and shows it at a width too
 * small for all of them. The test then clicks its overflow button and reads the action names of
 * the popup's items. The popup is taken from MenuSelectionManager's selected path. For that reason
 * the @After method clears the path before disposing the frame, so no open popup is left for the
 * next test.
 */
package selveria.cfmu.chmi.desktop;

import static org.junit.Assert.assertEquals;
import static selveria.cfmu.chmi.ChmiTestHelper.all;
import static selveria.cfmu.chmi.ChmiTestHelper.get;
import static selveria.cfmu.chmi.ChmiTestHelper.run;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Test;

/**
 * The desktop's tool bar of tool bars (one a menu, as DesktopManager builds it), narrowed: the hidden tool bars'
 * buttons go into the overflow popup.
 */
public class ChmiToolBarTest {

  private JFrame frame;

  @After
  public void dispose() throws Exception {
    // The popup stays selected after the test; clearing the path first closes it before its frame
    // goes.
    run(MenuSelectionManager.defaultManager()::clearSelectedPath);
    run(frame::dispose);
  }

  @Test
  public void hiddenToolBarsWithSeparatorsGoIntoThePopupInTheirOrder() throws Exception {
    // Built on the event thread, like every Swing step in this test.
    ChmiToolBar bar = get(ChmiToolBar::new);
    run(() -> {
      bar.add(toolBar("Open"));
      bar.add(toolBar("Cut", "Copy"));
      bar.add(toolBar("Print", null, "Preview"));
      bar.add(toolBar("About"));
      frame = new JFrame();
      frame.getContentPane().setLayout(null);
      frame.getContentPane().add(bar);
      // With a null layout the frame does not resize the bar, so it keeps these 60 pixels.
      bar.setBounds(0, 0, 60, 30);
      frame.setSize(300, 100);
      frame.setVisible(true);
      // Lays the bar out now, so it has already decided which tool bars fit before the overflow
      // button is looked for.
      bar.validate();
    });

    // The overflow button is found by the type of its action, not by a text.
    JButton popupButton = get(() -> all(bar, JButton.class).stream()
        .filter(button -> button.getAction() instanceof ChmiToolBar.PopupAction).findFirst().get());
    run(() -> popupButton.doClick(0));
    List<Object> items = new ArrayList<Object>();
    // The popup is the first element of the selected path. Each of its components is cast to
    // JMenuItem, so a separator left in the popup would fail the test before the assertion. The
    // expected list holds only the second and third tool bars' buttons, in order.
    for (Component item : ((JPopupMenu) get(MenuSelectionManager.defaultManager()::getSelectedPath)[0]).getComponents()) {
      items.add(((JMenuItem) item).getAction().getValue(Action.NAME));
    }
    assertEquals("[Cut, Copy, Print, Preview]", items.toString());
  }

  /** A tool bar with a button for each name, a separator for null. */
  private static JToolBar toolBar(String... names) {
    JToolBar toolBar = new JToolBar();
    for (String name : names) {
      if (name == null) {
        toolBar.addSeparator();
      } else {
        toolBar.add(new AbstractAction(name) {
          public void actionPerformed(ActionEvent e) {
          }
        });
      }
    }
    return toolBar;
  }
}
