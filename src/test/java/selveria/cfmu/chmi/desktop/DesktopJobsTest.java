package selveria.cfmu.chmi.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.Controller;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.preference.FrameworkPreferences;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.view.DropDownButton;

/**
 * Desktop jobs 4 to 9 through the desktop frame's menus and tool bar, as the user runs them: workspaces, components,
 * Edit, Save Special and Print Special. Modal dialogs are answered from another thread.
 */
public class DesktopJobsTest {

  private static final String YES = UIManager.getString("OptionPane.yesButtonText");

  @Rule
  public final TemporaryFolder home = new TemporaryFolder();

  private DesktopManager desktop;

  @Before
  public void logOn() throws Exception {
    System.setProperty("chmi.user.home", home.getRoot().getPath());
    System.setProperty("chmi.group.home", home.getRoot().getPath());
    ChmiAccess.setProfile(new Profile("tester", "FMP", "LFFF"));
    onEdt(() -> {
      PreferenceService.initialize("tester");
      FrameworkPreferences.register();
      DesktopManager.initialize(new Listener());
      desktop = DesktopManager.getInstance();
      desktop.initDefaultWorkspaces();
      desktop.refreshSavedWorkspaceNames();
      desktop.getDesktopFrame().setSize(1000, 800);
      desktop.getDesktopFrame().setVisible(true);
    });
  }

  @Test
  public void workspacesAreCreatedRenamedSavedRemovedRestoredUnsavedAndOpenAgainAtTheNextLogOn() throws Exception {
    click("Workspace", "Create");
    String second = tabs().get(1);
    answer("OK", second, null);
    click("Workspace", "Rename...");
    assertEquals(Arrays.asList(second + " (2)", second), tabs());

    desktop.switchToWorkspace(second);
    answer(YES, null, null);
    click("Workspace", "Save");
    assertTrue(new File(home.getRoot(), "etc/preferences/chmi.workspaces").isFile());
    answer(YES, null, null);
    click("Workspace", "Remove");
    assertEquals(Arrays.asList(second + " (2)"), tabs());
    click("Workspace", "Restore", second);
    assertEquals(Arrays.asList(second + " (2)", second), tabs());
    answer(YES, null, null);
    click("Workspace", "Unsave", second);
    assertEquals(null, item("Workspace", "Unsave", second));
    assertNotNull(item("Workspace", "Unsave", second + " (2)"));

    onEdt(() -> desktop.getDesktopFrame().dispatchEvent(new WindowEvent(desktop.getDesktopFrame(), WindowEvent.WINDOW_CLOSING)));
    logOn();
    assertEquals(Arrays.asList(second + " (2)", second), tabs());
  }

  @Test
  public void windowMenuArrangesSelectsAndClosesComponents() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    FrameAdapter b = open("B", new JPanel());
    JInternalFrame fa = a.getInternalFrame();
    JInternalFrame fb = b.getInternalFrame();
    int width = fa.getDesktopPane().getWidth();
    int height = fa.getDesktopPane().getHeight();

    click("Window", "Tile components");
    assertEquals(width / 2, fa.getWidth());
    assertEquals(height, fb.getHeight());
    assertEquals(width / 2, Math.abs(fa.getX() - fb.getX()));
    click("Window", "Cascade components");
    Point first = fa.getX() < fb.getX() ? fa.getLocation() : fb.getLocation();
    Point next = fa.getX() < fb.getX() ? fb.getLocation() : fa.getLocation();
    assertEquals(new Point(0, 0), first);
    assertTrue(next.x > 0 && next.y > 0);
    click("Window", "A");
    assertTrue(fa.isSelected());
    fa.setLocation(50, 60);
    click("Window", "Reposition component");
    assertEquals(new Point(0, 0), fa.getLocation());

    click("Workspace", "Create");
    desktop.switchToWorkspace(tabs().get(1));
    FrameAdapter c = open("C", new JPanel());
    desktop.switchToWorkspace(tabs().get(0));
    click("Window", "Close all components on workspace");
    assertTrue(a.isDisposed() && b.isDisposed() && !c.isDisposed());
    answer(YES, null, null);
    click("Window", "All", "Close all components");
    assertTrue(c.isDisposed());
  }

  @Test
  public void viewTogglesHideAndMaximize() throws Exception {
    ChmiDesktopFrame frame = desktop.getDesktopFrame();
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
    onEdt(null);
    assertTrue(a.getInternalFrame().isMaximum());
  }

  @Test
  public void fileCloseClosesTheCurrentComponent() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    assertTrue(item("File", "Close").isEnabled());
    click("File", "Close");
    assertTrue(a.isDisposed());
    assertFalse(item("File", "Close").isEnabled());
  }

  @Test
  public void editCutCopyPasteWorkOnTheFocusedFieldAndCutPasteOnlyWhenEditable() throws Exception {
    final JTextField editable = new JTextField("abc");
    final JTextField readOnly = new JTextField("xyz");
    readOnly.setEditable(false);
    JPanel panel = new JPanel();
    panel.add(editable);
    panel.add(readOnly);
    open("A", panel);

    focus(editable);
    editable.selectAll();
    click("Edit", "Cut");
    assertEquals("", editable.getText());
    click("Edit", "Paste");
    assertEquals("abc", editable.getText());

    focus(readOnly);
    assertTrue(item("Edit", "Copy").isEnabled());
    assertFalse(item("Edit", "Cut").isEnabled() || item("Edit", "Paste").isEnabled());
  }

  @Test
  public void saveSpecialComponentWritesEachFormatAtTheComponentSize() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    Dimension size = a.getInternalFrame().getSize();
    String[][] formats = {{"(*.png) PNG images", ".png"}, {"(*.jpg) JPEG images", ".jpg"}, {"(*.gif) GIF images", ".gif"}};
    for (String[] format : formats) {
      File file = new File(home.getRoot(), "component" + format[1]);
      answer(null, null, new Object[] {file, format[0]});
      click("File", "Save Special", "Component");
      BufferedImage image = ImageIO.read(file);
      assertEquals(size, new Dimension(image.getWidth(), image.getHeight()));
    }
  }

  @Test
  public void toolBarSaveAndPrintSpecialRunTheDefaultSubAction() throws Exception {
    FrameAdapter a = open("A", new JPanel());
    PreferenceService.setValue(FrameworkPreferences.SAVESPECIAL_DEFAULT, "Component");
    File file = new File(home.getRoot(), "component.png");
    answer(null, null, new Object[] {file, "(*.png) PNG images"});
    clickToolBar("Save Special");
    BufferedImage image = ImageIO.read(file);
    assertEquals(a.getInternalFrame().getSize(), new Dimension(image.getWidth(), image.getHeight()));

    PreferenceService.setValue(FrameworkPreferences.PRINTSPECIAL_DEFAULT, "Container");
    final List<String> run = new ArrayList<String>();
    for (Component c : ((DropDownButton) toolBarButton("Print Special").getParent()).getMenu().getComponents()) {
      final String name = ((JMenuItem) c).getText();
      ((JMenuItem) c).addActionListener(e -> run.add(name));
    }
    // the printer dialog (or the no-printer message) comes from the print thread
    Thread printDialog = answer("Cancel", null, null, "OK");
    clickToolBar("Print Special");
    printDialog.join(15000);
    assertEquals(Arrays.asList("Container"), run);
  }

  @Test
  public void externalizeThenInternalizeKeepsTheBounds() throws Exception {
    final FrameAdapter a = open("A", new JPanel());
    final Rectangle bounds = new Rectangle(40, 30, 300, 200);
    onEdt(() -> {
      a.setBoundsOnScreen(bounds);
      a.getFramePanel().getExternalizeButton().doClick(0);
    });
    assertTrue(a.isExternalized() && a.getExternalFrame().isShowing());
    onEdt(() -> a.getFramePanel().getExternalizeButton().doClick(0));
    assertFalse(a.isExternalized());
    assertEquals(bounds, a.getInternalFrame().getBounds());
  }

  @Test
  public void narrowToolBarMovesItsButtonsIntoThePopup() throws Exception {
    final ChmiDesktopFrame frame = desktop.getDesktopFrame();
    onEdt(() -> {
      frame.setSize(200, 800);
      frame.validate();
    });
    ChmiToolBar toolBar = frame.getToolBarPanel();
    Container popupBar = (Container) toolBar.getComponent(toolBar.getComponentCount() - 1);
    final JButton popupButton = (JButton) popupBar.getComponent(0);
    onEdt(() -> popupButton.doClick(0));
    MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
    assertTrue(path.length > 0 && ((JPopupMenu) path[0]).getComponentCount() > 0);
    MenuSelectionManager.defaultManager().clearSelectedPath();
  }

  /* ---------------------------------------------------------------------- */

  private FrameAdapter open(final String title, final JPanel panel) throws Exception {
    final FrameAdapter[] frame = new FrameAdapter[1];
    onEdt(() -> {
      frame[0] = desktop.createFrameAdapter(false, panel, new Dimension(200, 100), new FrameAdapterAdapter() {
        @Override
        public void frameClosingRequested(FrameAdapter f) {
          f.dispose();
        }
      });
      frame[0].setTitle(title);
      frame[0].setVisible(true);
    });
    return frame[0];
  }

  private List<String> tabs() {
    JTabbedPane pane = desktop.getTabbedPane();
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < pane.getTabCount(); i++) {
      titles.add(pane.getTitleAt(i));
    }
    return titles;
  }

  /** The menu item at the given path of the desktop frame's menu bar, null if there is none. */
  private JMenuItem item(String... path) {
    MenuElement element = desktop.getDesktopFrame().getJMenuBar();
    for (String text : path) {
      MenuElement found = null;
      for (MenuElement child : element.getSubElements()) {
        for (MenuElement c : child instanceof JPopupMenu ? child.getSubElements() : new MenuElement[] {child}) {
          if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
            found = c;
          }
        }
      }
      if (found == null) {
        return null;
      }
      element = found instanceof JMenu ? ((JMenu) found).getPopupMenu() : found;
    }
    return element instanceof JPopupMenu ? (JMenuItem) ((JPopupMenu) element).getInvoker() : (JMenuItem) element;
  }

  private void click(String... path) throws Exception {
    final JMenuItem item = item(path);
    assertNotNull(Arrays.toString(path), item);
    onEdt(() -> item.doClick(0));
  }

  private JButton toolBarButton(String name) {
    List<Component> all = new ArrayList<Component>(Arrays.asList(desktop.getDesktopFrame().getToolBarPanel().getComponents()));
    for (int i = 0; i < all.size(); i++) {
      Component c = all.get(i);
      if (c instanceof JButton && ((JButton) c).getAction() != null
          && name.equals(((JButton) c).getAction().getValue(javax.swing.Action.NAME))) {
        return (JButton) c;
      }
      if (c instanceof Container) {
        all.addAll(Arrays.asList(((Container) c).getComponents()));
      }
    }
    return null;
  }

  private void clickToolBar(String name) throws Exception {
    final JButton button = toolBarButton(name);
    onEdt(() -> button.doClick(0));
  }

  private static void focus(final JTextField field) throws Exception {
    for (int i = 0; i < 100 && !field.isFocusOwner(); i++) {
      onEdt(() -> field.requestFocus());
      Thread.sleep(50);
    }
    assertTrue(field.isFocusOwner());
  }

  /**
   * Answers the next modal dialog from another thread: fills its text field with text (if any) and clicks the button
   * named button (or one of the others), or, for a file chooser, chooses the file and filter of chooser.
   */
  private static Thread answer(final String button, final String text, final Object[] chooser, final String... others) {
    Thread thread = new Thread() {
      @Override
      public void run() {
        for (int i = 0; i < 300; i++) {
          for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && answer(window)) {
              return;
            }
          }
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            return;
          }
        }
      }

      private boolean answer(Window window) {
        final List<Component> all = new ArrayList<Component>(Arrays.asList(window.getComponents()));
        for (int i = 0; i < all.size(); i++) {
          final Component c = all.get(i);
          if (chooser != null && c instanceof JFileChooser) {
            SwingUtilities.invokeLater(() -> {
              JFileChooser fileChooser = (JFileChooser) c;
              for (FileFilter filter : fileChooser.getChoosableFileFilters()) {
                if (filter.getDescription().equals(chooser[1])) {
                  fileChooser.setFileFilter(filter);
                }
              }
              fileChooser.setSelectedFile((File) chooser[0]);
              fileChooser.approveSelection();
            });
            return true;
          }
          String label = c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
          if (label != null && (label.equals(button) || Arrays.asList(others).contains(label))) {
            SwingUtilities.invokeLater(() -> {
              for (Component field : all) {
                if (text != null && field instanceof JTextField) {
                  ((JTextField) field).setText(text);
                }
              }
              ((AbstractButton) c).doClick(0);
            });
            return true;
          }
          if (c instanceof Container) {
            all.addAll(Arrays.asList(((Container) c).getComponents()));
          }
        }
        return false;
      }
    };
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private static void onEdt(Runnable runnable) throws Exception {
    SwingUtilities.invokeAndWait(runnable != null ? runnable : () -> { });
  }

  /** The request listener: no application component to restore, no preference dialog. */
  private static class Listener implements DesktopRequestListener {
    public void showAboutDialog() {
    }

    public JPanel getAiracCyclePanel() {
      return new JPanel();
    }

    public Controller restoreWorkspaceComponent(WorkspaceComponentOwner owner, Enum<?> componentType,
        RestorableState requestId, BoundsAndStates boundsAndStates) {
      return null;
    }

    public boolean isArchive(WorkspaceComponentOwner owner, RestorableState requestId) {
      return false;
    }

    public void showPreferenceDialog(PreferenceKey<?> key) {
    }
  }
}
