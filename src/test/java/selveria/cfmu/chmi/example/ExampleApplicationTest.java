package selveria.cfmu.chmi.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.Controller;
import selveria.cfmu.chmi.controller.IControllerStateListener;
import selveria.cfmu.chmi.controller.IUIControllerListener;
import selveria.cfmu.chmi.controller.UIController;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.DesktopRequestListener;
import selveria.cfmu.chmi.desktop.RestorableState;
import selveria.cfmu.chmi.desktop.WorkspaceComponentOwner;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.model.ChmiDataRelease;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.UIControllerState;
import selveria.cfmu.chmi.preference.FrameworkPreferences;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.view.DialogHeader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example's flight list on the CHMI desktop, driven as its user drives it: popups, menus and answered dialogs.
 */
public class ExampleApplicationTest {

  @ClassRule
  public static final TemporaryFolder HOME = new TemporaryFolder();

  private static ExampleApplication application;

  private static final List<Controller> restored = new ArrayList<Controller>();

  private FlightListController list;

  /** The desktop with the example application, as after a log-on. */
  @BeforeClass
  public static void logOn() throws Exception {
    System.setProperty("chmi.user.home", HOME.getRoot().getPath());
    System.setProperty("chmi.group.home", HOME.getRoot().getPath());
    ChmiAccess.setProfile(new Profile("tester", "FMP", "LFFF"));
    run(() -> {
      DesktopManager.initialize(new DesktopRequestListener() {
        public void showAboutDialog() {
        }

        public JPanel getAiracCyclePanel() {
          return null;
        }

        public Controller restoreWorkspaceComponent(WorkspaceComponentOwner owner, Enum<?> componentType,
                                                    RestorableState requestId, BoundsAndStates boundsAndStates) {
          restored.add(application.restoreWorkspaceComponent(componentType, requestId, boundsAndStates));
          return restored.get(restored.size() - 1);
        }

        public boolean isArchive(WorkspaceComponentOwner owner, RestorableState requestId) {
          return false;
        }

        public void showPreferenceDialog(PreferenceKey<?> key) {
        }
      });
      PreferenceService.initialize("tester");
      FrameworkPreferences.register();
      DesktopManager.getInstance().initDefaultWorkspaces();
      DesktopManager.getInstance().getDesktopFrame().setSize(1000, 800);
      DesktopManager.getInstance().getDesktopFrame().setVisible(true);
      application = new ExampleApplication();
      application.setControllerStub(application);
      application.start(null);
    });
  }

  @After
  public void close() throws Exception {
    run(() -> {
      if (list.getState() != ControllerState.DISPOSED) {
        list.shutdown();
      }
    });
  }

  @Test
  public void closingWhileANotForgettableTaskRunsAsksFirst() throws Exception {
    open("EBBR");
    click(popup(0, 0), "Publish");
    JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, list.getView());

    onDialog("Error", "No");
    run(frame::doDefaultCloseAction);
    assertEquals(ControllerState.RUNNING, list.getState());
    assertFalse(list.getFrameAdapter().isDisposed());

    onDialog("Error", "Yes");
    run(frame::doDefaultCloseAction);
    assertEquals(ControllerState.DISPOSED, list.getState());
    assertNull(list.getFrameAdapter());
  }

  @Test
  public void theTableRefusesADataReleaseChangeWhilePublishing() throws Exception {
    open("EBBR");
    assertEquals(ProcedureStatus.SUCCESS, prepareDataReleaseChange());
    click(popup(0, 0), "Publish");
    assertEquals(ProcedureStatus.FAILURE, prepareDataReleaseChange());
  }

  @Test
  public void thePopupOfACellHasTheSubActionsSeparatorsAndTheClickedCell() throws Exception {
    open("EBBR");
    JPopupMenu popup = popup(3, 1);
    StringBuilder entries = new StringBuilder();
    for (Component entry : popup.getComponents()) {
      if (entry instanceof JSeparator) {
        entries.append("- ");
      } else if (entry instanceof JMenu) {
        JMenu menu = (JMenu) entry;
        entries.append(menu.getText() + " > " + menu.getItem(0).getText() + " | " + menu.getItem(1).getText() + ", ");
      } else {
        entries.append(((JMenuItem) entry).getText()).append(entry.isEnabled() ? ", " : " (off), ");
      }
    }
    assertEquals("Load > 10 flights | 50 flights, Cancel loading (off), - Show cell..., Publish, - ", entries.toString());

    String[] header = new String[1];
    onDialog("Cell", cell -> {
      header[0] = find(cell, DialogHeader.class, null).getPrimaryText();
      cell.dispatchEvent(new WindowEvent(cell, WindowEvent.WINDOW_CLOSING));
    });
    click(popup, "Show cell...");
    assertEquals("From of row 4", header[0]);
  }

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void foregroundTaskStatesReachTheUiStateAndTheFrameMessageArea() throws Exception {
    open("EBBR");
    List<String> seen = new ArrayList<String>();
    run(() -> {
      list.getFrameAdapter().getFramePanel().getMessageArea().addPropertyChangeListener("text",
          event -> seen.add("message " + event.getNewValue()));
      list.addStateListener((IControllerStateListener) new IUIControllerListener<UIController>() {
        public void stateChanged(UIController controller, UIControllerState previousUiState,
                                 UIControllerState newUiState, ControllerState previousState, ControllerState newState) {
          seen.add(newUiState + (list.getFrameAdapter().isWaiting() ? " waiting" : ""));
        }

        public void stateChanged(UIController controller, ControllerState previousState, ControllerState newState) {
        }

        public void propertyChanged(UIController controller) {
        }
      });
      list.getTable().load(3);
    });
    awaitActive();
    click(popup(0, 0), "Load", "50 flights");
    await(() -> list.getTable().getTable().getRowCount() > 0);
    click(popup(0, 0), "Cancel loading");
    awaitActive();
    assertEquals("[WAITING waiting, message Loading flights in progress, ACTIVE, message 3 flights loaded at EBBR, "
        + "WAITING waiting, message Loading flights in progress, ACTIVE, message Loading flights cancelled]",
        seen.toString());
  }

  @Test
  public void savedPdfHoldsTheTextAndTheTableAndThePreviewOpensIt() throws Exception {
    open("EBBR");
    File pdf = new File(HOME.getRoot(), "flights.pdf");
    onDialog("Save", save -> {
      JFileChooser chooser = find(save, JFileChooser.class, null);
      chooser.setSelectedFile(pdf);
      chooser.approveSelection();
    });
    clickMenu("File", "Save as PDF...");
    await(() -> ("Saved " + pdf).equals(list.getFrameAdapter().getFramePanel().getMessageArea().getText()));
    try (PDDocument document = Loader.loadPDF(pdf)) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text, text.contains("Flights at EBBR") && text.contains("Aerodrome: EBBR")
          && text.contains("EXS104 EBBR LEMD 06:45"));
    }

    clickMenu("File", "Print Preview");
    JInternalFrame preview = get(() -> find(DesktopManager.getInstance().getDesktopFrame(), JInternalFrame.class,
        "Preview: Flights at EBBR"));
    assertNotNull(preview);
    run(preview::doDefaultCloseAction);
    // the flight list is active again: its own actions are back in the File menu
    assertNotNull(find(DesktopManager.getInstance().getDesktopFrame().getJMenuBar(), JMenuItem.class, "Save as PDF..."));
  }

  @Test
  public void aSavedWorkspaceBringsTheFlightListBackWithItsBounds() throws Exception {
    open("LIRF");
    Rectangle saved = get(() -> {
      list.getFrameAdapter().setBoundsOnScreen(new Rectangle(60, 40, 420, 260));
      return list.getFrameAdapter().getBoundsOnScreen();
    });
    onDialog("Save current workspace", "Yes");
    clickMenu("Workspace", "Save");
    run(() -> {
      list.getFrameAdapter().setBoundsOnScreen(new Rectangle(300, 200, 300, 200));
      list.shutdown();
    });

    restored.clear();
    clickMenu("Workspace", "Restore", DesktopManager.getInstance().getCurrentWorkspace());
    await(() -> {
      for (Controller controller : restored) {
        if ("LIRF".equals(((FlightListController) controller).getTable().getAerodrome().getText())) {
          list = (FlightListController) controller;
          return true;
        }
      }
      return false;
    });
    assertEquals(saved, get(() -> list.getFrameAdapter().getBoundsOnScreen()));
  }

  /** Opens a flight list and waits for its flights. */
  private void open(String aerodrome) throws Exception {
    list = get(() -> {
      FlightListController flightList = new FlightListController(aerodrome, null);
      flightList.setControllerStub(flightList);
      flightList.start(null);
      return flightList;
    });
    awaitActive();
  }

  private void awaitActive() throws Exception {
    await(() -> list.getUIState() == UIControllerState.ACTIVE);
  }

  private ProcedureStatus prepareDataReleaseChange() throws Exception {
    ProcedureStatus[] result = new ProcedureStatus[1];
    ChmiDataRelease current = ChmiDataRelease.forDate(new Date());
    run(() -> list.prepareDRChange(current, current.next(1), status -> result[0] = status));
    return result[0];
  }

  /** The popup the table shows for a right-click on a cell. */
  private JPopupMenu popup(int row, int column) throws Exception {
    return get(() -> {
      JTable table = list.getTable().getTable();
      Rectangle cell = table.getCellRect(row, column, true);
      JPopupMenu popup = new JPopupMenu();
      list.fillPopup(table, new Point(cell.x + 2, cell.y + 2), popup);
      return popup;
    });
  }

  private static void clickMenu(String... path) throws Exception {
    click(DesktopManager.getInstance().getDesktopFrame().getJMenuBar(), path);
  }

  /** Clicks the menu item at the end of the path of entry names. */
  private static void click(Container menu, String... path) throws Exception {
    run(() -> {
      Container entries = menu;
      for (String name : path) {
        for (Component entry : entries instanceof JMenu ? ((JMenu) entries).getMenuComponents() : entries.getComponents()) {
          if ((entry instanceof JMenuItem) && name.equals(((JMenuItem) entry).getText())) {
            entries = (JMenuItem) entry;
          }
        }
      }
      ((JMenuItem) entries).doClick();
    });
  }

  private static void onDialog(String title, String button) {
    onDialog(title, dialog -> find(dialog, AbstractButton.class, button).doClick());
  }

  /** Answers, from another thread, the next dialog with this title once it shows. */
  private static void onDialog(String title, Consumer<JDialog> answer) {
    new Thread(() -> {
      for (int i = 0; i < 200; i++) {
        for (Window window : Window.getWindows()) {
          if ((window instanceof JDialog) && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
            SwingUtilities.invokeLater(() -> answer.accept((JDialog) window));
            return;
          }
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          return;
        }
      }
    }).start();
  }

  /** The first component of the type inside the parent (menus too), with the given text or title unless null. */
  private static <T extends Component> T find(Container parent, Class<T> type, String text) {
    for (Component child : parent instanceof JMenu ? ((JMenu) parent).getMenuComponents() : parent.getComponents()) {
      if (type.isInstance(child) && ((text == null)
          || ((child instanceof AbstractButton) && text.equals(((AbstractButton) child).getText()))
          || ((child instanceof JInternalFrame) && text.equals(((JInternalFrame) child).getTitle())))) {
        return type.cast(child);
      }
      T found = (child instanceof Container) ? find((Container) child, type, text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; (i < 200) && !get(condition); i++) {
      Thread.sleep(50);
    }
    assertTrue("timed out", get(condition));
  }

  private static void run(Runnable work) throws Exception {
    get(() -> {
      work.run();
      return null;
    });
  }

  private static <T> T get(Callable<T> work) throws Exception {
    FutureTask<T> task = new FutureTask<T>(work);
    SwingUtilities.invokeLater(task);
    return task.get(20, TimeUnit.SECONDS);
  }
}
