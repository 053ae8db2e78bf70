/*
 * Drives a running desktop the way a user does. The ChmiTestHelper rule gives each test its own
 * home folders and quits the program afterwards. @Before starts the program and logs on, and each
 * test clicks menu paths, then checks tabs, components or written files. A thread from answer or
 * choose must be started before the click that opens a modal dialog, because the click waits on
 * the event thread until the dialog has closed. Components made through open are kept, so @After
 * can dispose any that the test left open.
 */
package selveria.cfmu.chmi.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static selveria.cfmu.chmi.ChmiTestHelper.all;
import static selveria.cfmu.chmi.ChmiTestHelper.answer;
import static selveria.cfmu.chmi.ChmiTestHelper.choose;
import static selveria.cfmu.chmi.ChmiTestHelper.click;
import static selveria.cfmu.chmi.ChmiTestHelper.desktop;
import static selveria.cfmu.chmi.ChmiTestHelper.find;
import static selveria.cfmu.chmi.ChmiTestHelper.get;
import static selveria.cfmu.chmi.ChmiTestHelper.item;
import static selveria.cfmu.chmi.ChmiTestHelper.logOn;
import static selveria.cfmu.chmi.ChmiTestHelper.run;
import static selveria.cfmu.chmi.ChmiTestHelper.start;
import static selveria.cfmu.chmi.ChmiTestHelper.waitFor;
import static selveria.cfmu.chmi.ChmiTestHelper.waitForExit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import selveria.cfmu.chmi.ChmiTestHelper;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.preference.FrameworkPreferences;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.view.DropDownButton;

/**
 * Desktop jobs 4 to 9 through the desktop frame's menus and tool bar, as the user runs them after a log-on:
 * workspaces, components, Edit, Save Special and Print Special. Modal dialogs are answered from another thread.
 */
public class DesktopJobsTest {

  @Rule
  public final ChmiTestHelper program = new ChmiTestHelper();

  /**
   * Reassigned by startAndLogOn, which the workspace test calls again after a quit, so these
   * fields always point at the current desktop.
   */
  private DesktopManager desktop;

  private JMenuBar menu;

  private final List<FrameAdapter> opened = new ArrayList<FrameAdapter>();

  @Before
  public void startAndLogOn() throws Exception {
    start();
    // These credentials must be accepted by the account stubs that the rule names in cua.accounts.
    logOn("alice", "alice1");
    // desktop() waits until the frame shows, so the menu bar is read only after the log-on has
    // gone through.
    menu = desktop().getJMenuBar();
    desktop = DesktopManager.getInstance();
  }

  /** The components' owner disposes them as the program ends (a component outside the controllers stays). */
  @After
  public void disposeComponents() throws Exception {
    // Frames the test already closed are skipped.
    run(() -> opened.stream().filter(frame -> !frame.isDisposed()).forEach(FrameAdapter::dispose));
  }

  @Test
  public void workspacesAreCreatedRenamedSavedRemovedRestoredUnsavedAndOpenAgainAtTheNextLogOn() throws Exception {
    // the only workspace cannot be removed, from its tab's popup either
    JTabbedPane tabPane = desktop.getTabbedPane();
    // A right-click, with button 3 and META_DOWN_MASK, at two pixels inside the first tab is
    // dispatched straight to the pane to open the tab's popup without a real mouse.
    run(() -> {
      Rectangle tab = tabPane.getBoundsAt(0);
      tabPane.dispatchEvent(new MouseEvent(tabPane, MouseEvent.MOUSE_CLICKED, 0, InputEvent.META_DOWN_MASK, tab.x + 2,
          tab.y + 2, 1, false, MouseEvent.BUTTON3));
    });
    MenuElement[] popup = get(MenuSelectionManager.defaultManager()::getSelectedPath);
    assertFalse(item((JPopupMenu) popup[0], "Remove").isEnabled());
    // Closes the tab popup before the menus are used.
    run(MenuSelectionManager.defaultManager()::clearSelectedPath);

    click("Workspace", "Create");
    // Create adds a second tab but leaves the first one current. Its title is then given to the
    // first tab by the rename, which, since the name is in use, comes out with the suffix " (2)".
    String second = tabs().get(1);
    answer(null, dialog -> find(dialog, JTextField.class, null).setText(second), "OK");
    click("Workspace", "Rename...");
    assertEquals(Arrays.asList(second + " (2)", second), tabs());

    run(() -> desktop.switchToWorkspace(second));
    answer(null, null, "Yes");
    click("Workspace", "Save");
    // Save writes into the group folder that the rule set under its temporary home.
    assertTrue(new File(program.home(), "group/etc/preferences/chmi.workspaces").isFile());
    answer(null, null, "Yes");
    click("Workspace", "Remove");
    assertEquals(Arrays.asList(second + " (2)"), tabs());
    click("Workspace", "Restore", second);
    assertEquals(Arrays.asList(second + " (2)", second), tabs());
    answer(null, null, "Yes");
    // Per the assertions, "second (2)" was saved too, so Unsave still lists it after second is
    // gone.
    click("Workspace", "Unsave", second);
    assertNull(item(menu, "Workspace", "Unsave", second));
    assertNotNull(item(menu, "Workspace", "Unsave", second + " (2)"));

    click("File", "Quit");
    waitForExit();
    // The rule's security manager turned System.exit into an exception, so the program can start
    // again in the same JVM. After the new log-on both tabs are back, even though second was
    // unsaved, because it was open at Quit.
    startAndLogOn();
    assertEquals(Arrays.asList(second + " (2)", second), tabs());

    // Unsave All unsaves the saved workspaces that are not open too: Restore All does not bring them back
    run(() -> desktop.switchToWorkspace(second + " (2)"));
    answer(null, null, "Yes");
    click("Workspace", "Remove");
    answer(null, null, "Yes");
    click("Workspace", "Unsave", "All");
    answer(null, null, "Yes");
    click("Workspace", "Save");
    click("Workspace", "Restore", "All");
    assertEquals(Arrays.asList(second), tabs());

    // a rename to the name of a saved workspace that is not open does not save over it
    click("Workspace", "Create");
    answer(null, null, "Yes");
    click("Workspace", "Remove");
    answer(null, dialog -> find(dialog, JTextField.class, null).setText(second), "OK");
    click("Workspace", "Rename...");
    assertEquals(Arrays.asList(second + " (2)"), tabs());
  }

  @Test
  public void windowMenuArrangesAndClosesComponents() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    FrameAdapter b = open("B", new JPanel());
    JInternalFrame fa = a.getInternalFrame();
    JInternalFrame fb = b.getInternalFrame();
    // The pane's size is read before tiling, so the expected sizes can be worked out from it.
    int width = fa.getDesktopPane().getWidth();
    int height = fa.getDesktopPane().getHeight();

    click("Window", "Tile components");
    // Two tiled components sit side by side, each half the pane wide (integer division: an
    // 801-pixel pane gives 400) and the full height.
    assertEquals(width / 2, fa.getWidth());
    assertEquals(height, fb.getHeight());
    assertEquals(width / 2, Math.abs(fa.getX() - fb.getX()));
    click("Window", "Cascade components");
    Point first = fa.getX() < fb.getX() ? fa.getLocation() : fb.getLocation();
    Point next = fa.getX() < fb.getX() ? fb.getLocation() : fa.getLocation();
    // Cascade puts the leftmost component at the origin and the other below and to its right.
    assertEquals(new Point(0, 0), first);
    assertTrue(next.x > 0 && next.y > 0);
    run(() -> fa.setLocation(50, 60));
    // Selecting A through the Window menu makes it the component that Reposition moves back to the
    // origin.
    click("Window", "A");
    click("Window", "Reposition component");
    assertEquals(new Point(0, 0), fa.getLocation());

    click("Workspace", "Create");
    List<String> tabs = tabs();
    // The new tab's component is opened in the second workspace, so the next close, limited to the
    // current workspace, leaves it open.
    run(() -> desktop.switchToWorkspace(tabs.get(1)));
    FrameAdapter c = open("C", new JPanel());
    run(() -> desktop.switchToWorkspace(tabs.get(0)));
    click("Window", "Close all components on workspace");
    assertTrue(a.isDisposed() && b.isDisposed() && !c.isDisposed());
    // Closing components across all workspaces asks for confirmation first.
    answer(null, null, "Yes");
    click("Window", "All", "Close all components");
    assertTrue(c.isDisposed());
  }

  @Test
  public void aNewComponentTakesTheSelectionAndTheWindowMenuGivesItBack() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    FrameAdapter b = open("B", new JPanel());
    assertTrue(get(() -> b.getInternalFrame().isSelected() && !a.getInternalFrame().isSelected()));
    click("Window", "A");
    assertTrue(get(() -> a.getInternalFrame().isSelected() && !b.getInternalFrame().isSelected()));
  }

  @Test
  public void viewTogglesHideAndMaximize() throws Exception {
    ChmiDesktopFrame frame = desktop.getDesktopFrame();
    // item walks the component tree without checking visibility, so View > Menu can still be
    // clicked while the menu bar is hidden.
    click("View", "Menu");
    click("View", "Toolbar");
    click("View", "Status bar");
    assertFalse(frame.getJMenuBar().isVisible() || frame.getToolBarPanel().isVisible() || frame.getBottomBar().isVisible());
    click("View", "Menu");
    assertTrue(frame.getJMenuBar().isVisible());

    click("View", "Maximize Workspace");
    assertTrue(frame.getWorkspaceTabPane().isMaximized());
    FrameAdapter a = open("A", new JPanel());
    click("View", "Maximize Component");
    assertTrue(get(() -> a.getInternalFrame().isMaximum()));
  }

  @Test
  public void fileCloseClosesTheCurrentComponent() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    // Close is enabled only while a component is open, and disabled again once the last one has
    // gone.
    assertTrue(item(menu, "File", "Close").isEnabled());
    click("File", "Close");
    assertTrue(a.isDisposed());
    assertFalse(item(menu, "File", "Close").isEnabled());
  }

  @Test
  public void boundsAndExternalizationSavedAtCloseComeBackInTheNextComponent() throws Exception {
    PreferenceKey<BoundsAndStates> key = new PreferenceKey<>("test.frame.bounds", BoundsAndStates.class);
    FrameAdapter a = open("A", new JPanel());
    Rectangle saved = get(() -> {
      a.setBoundsOnScreen(new Rectangle(40, 30, 300, 200));
      a.setExternalized(true);
      a.saveBoundsAndStates(key);
      // The bounds are compared as read back, not as asked for, so the test does not depend on how
      // the desktop adjusts them.
      return a.getBoundsOnScreen();
    });
    run(a::dispose);
    FrameAdapter b = open("B", new JPanel());
    run(() -> b.restoreBoundsAndStates(key));
    assertTrue(b.isExternalized());
    assertEquals(saved, get(b::getBoundsOnScreen));
  }

  @Test
  public void externalizeThenInternalizeKeepsTheBounds() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    Rectangle bounds = new Rectangle(40, 30, 300, 200);
    run(() -> {
      a.setBoundsOnScreen(bounds);
      // The same button externalizes and internalizes, so the two clicks make a round trip.
      a.getFramePanel().getExternalizeButton().doClick(0);
    });
    assertTrue(a.isExternalized() && a.getExternalFrame().isShowing());
    run(() -> a.getFramePanel().getExternalizeButton().doClick(0));
    assertFalse(a.isExternalized());
    assertEquals(bounds, a.getInternalFrame().getBounds());
  }

  @Test
  public void internalizedOverAnotherComponentItMovesAsideWithinTheDesktop() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    FrameAdapter b = open("B", new JPanel());
    Dimension pane = a.getInternalFrame().getDesktopPane().getSize();
    Rectangle moved = get(() -> {
      a.setBoundsOnScreen(new Rectangle(0, 0, 300, pane.height));
      b.setBoundsOnScreen(new Rectangle(0, 0, 300, pane.height));
      b.setExternalized(true);
      // B is internalized right on top of A, so it is moved aside: 20 pixels to the right, with
      // the same y, width and height.
      b.setExternalized(false);
      return b.getInternalFrame().getBounds();
    });
    assertEquals(new Rectangle(20, 0, 300, pane.height), moved);
  }

  @Test
  public void editCutCopyPasteWorkOnTheFocusedFieldAndCutPasteOnlyWhenEditable() throws Exception {
    JTextField editable = new JTextField("abc");
    JTextField readOnly = new JTextField("xyz");
    readOnly.setEditable(false);
    JPanel panel = new JPanel();
    panel.add(editable);
    panel.add(readOnly);
    open("A", panel);

    // Focus arrives later, so it is requested again on each poll until the field owns it.
    focus(editable);
    run(editable::selectAll);
    click("Edit", "Cut");
    assertEquals("", editable.getText());
    click("Edit", "Paste");
    assertEquals("abc", editable.getText());

    focus(readOnly);
    assertTrue(item(menu, "Edit", "Copy").isEnabled());
    // With a read-only field focused, only Copy stays enabled.
    assertFalse(item(menu, "Edit", "Cut").isEnabled() || item(menu, "Edit", "Paste").isEnabled());
  }

  @Test
  public void saveSpecialComponentWritesEachFormatAtTheComponentSize() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    Dimension size = a.getInternalFrame().getSize();
    // Each first string must equal a filter's description in the chooser, or choose keeps the
    // chooser's current filter.
    String[][] formats = {{"(*.png) PNG images", ".png"}, {"(*.jpg) JPEG images", ".jpg"}, {"(*.gif) GIF images", ".gif"}};
    for (String[] format : formats) {
      File file = new File(program.home(), "component" + format[1]);
      // The chooser thread is started before the click, since the save dialog blocks the click
      // until it closes.
      choose(file, format[0]);
      click("File", "Save Special", "Component");
      BufferedImage image = ImageIO.read(file);
      assertEquals(size, new Dimension(image.getWidth(), image.getHeight()));
    }
  }

  @Test
  public void toolBarSaveAndPrintSpecialRunTheDefaultSubAction() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    // The preference names the sub-action that the tool bar's main button runs; here it writes the
    // current component.
    PreferenceService.setValue(FrameworkPreferences.SAVESPECIAL_DEFAULT, "Component");
    File file = new File(program.home(), "component.png");
    choose(file, "(*.png) PNG images");
    ChmiToolBar toolBar = desktop.getDesktopFrame().getToolBarPanel();
    click(toolBar, "Save Special");
    BufferedImage image = ImageIO.read(file);
    assertEquals(a.getInternalFrame().getSize(), new Dimension(image.getWidth(), image.getHeight()));

    PreferenceService.setValue(FrameworkPreferences.PRINTSPECIAL_DEFAULT, "Container");
    List<String> ran = new ArrayList<String>();
    // Each item of the drop-down menu gets a listener that records its text, so the list shows
    // which sub-action ran.
    for (Component c : ((DropDownButton) item(toolBar, "Print Special").getParent()).getMenu().getComponents()) {
      ((JMenuItem) c).addActionListener(e -> ran.add(((JMenuItem) c).getText()));
    }
    // the printer dialog (or the no-printer message) comes from the print thread
    Thread printDialog = answer(null, null, "Cancel", "OK");
    click(toolBar, "Print Special");
    // Waits up to 15 seconds for the dialog to be answered before the recorded sub-actions are
    // checked.
    printDialog.join(15000);
    assertEquals(Arrays.asList("Container"), ran);
  }

  @Test
  public void narrowToolBarMovesItsButtonsIntoThePopup() throws Exception {
    ChmiDesktopFrame frame = desktop.getDesktopFrame();
    // At 200 pixels wide the tool bar cannot hold all its buttons, so the overflow button appears.
    run(() -> frame.setSize(200, 800));
    JButton[] popupButton = new JButton[1];
    waitFor(() -> {
      // The frame is validated on each poll, so the tool bar lays itself out at the new width
      // before the button is looked for.
      frame.validate();
      for (JButton button : all(frame.getToolBarPanel(), JButton.class)) {
        popupButton[0] = button.getAction() instanceof ChmiToolBar.PopupAction ? button : popupButton[0];
      }
      return popupButton[0] != null && popupButton[0].isShowing();
    });
    run(() -> popupButton[0].doClick(0));
    MenuElement[] path = get(MenuSelectionManager.defaultManager()::getSelectedPath);
    assertTrue(path.length > 0 && ((JPopupMenu) path[0]).getComponentCount() > 0);
    run(MenuSelectionManager.defaultManager()::clearSelectedPath);
  }

  /* ---------------------------------------------------------------------- */

  private FrameAdapter open(String title, JPanel panel) throws Exception {
    return get(() -> {
      // A closing request disposes the frame at once, with no prompt.
      FrameAdapter frame = desktop.createFrameAdapter(false, panel, new Dimension(200, 100), new FrameAdapterAdapter() {
        @Override
        public void frameClosingRequested(FrameAdapter f) {
          f.dispose();
        }
      });
      frame.setTitle(title);
      frame.setVisible(true);
      // Kept, so @After can dispose it if the test did not.
      opened.add(frame);
      return frame;
    });
  }

  /**
   * The titles are read on the event thread, in tab order.
   */
  private List<String> tabs() throws Exception {
    return get(() -> {
      JTabbedPane pane = desktop.getTabbedPane();
      List<String> titles = new ArrayList<String>();
      for (int i = 0; i < pane.getTabCount(); i++) {
        titles.add(pane.getTitleAt(i));
      }
      return titles;
    });
  }

  /**
   * Retries requestFocus on each poll, up to 300 polls of 50 ms, because focus moves
   * asynchronously.
   */
  private static void focus(JTextField field) throws Exception {
    waitFor(() -> {
      field.requestFocus();
      return field.isFocusOwner();
    });
  }
}
