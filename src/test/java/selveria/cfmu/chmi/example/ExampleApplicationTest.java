/*
 * Drives the example flight list on a started, logged-on desktop the way a user would: opening
 * lists, clicking popup and menu entries, and answering the dialogs they raise. A single
 * application instance is created once for the class, and each test opens its own
 * FlightListController into the shared field list, which the @After method shuts down unless the
 * test already disposed it. Dialog answers and file choices are queued through the helper before
 * the click that triggers them, and most checks poll with waitFor because loading, saving and
 * restoring finish asynchronously. The private helpers open a list and wait until it is ACTIVE,
 * and build a cell popup without showing it.
 */
package selveria.cfmu.chmi.example;

import static org.junit.Assert.assertArrayEquals;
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

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.ChmiTestHelper;
import selveria.cfmu.chmi.controller.IControllerStateListener;
import selveria.cfmu.chmi.controller.IUIControllerListener;
import selveria.cfmu.chmi.controller.UIController;
import selveria.cfmu.chmi.desktop.ChmiDesktopFrame;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.WorkspaceComponentOwner;
import selveria.cfmu.chmi.model.ChmiDataRelease;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.UIControllerState;
import selveria.cfmu.chmi.task.cua.CertificateUtilTest;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.DialogHeader;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The example's flight list on the CHMI desktop, driven as its user drives it: popups, menus and answered dialogs.
 */
public class ExampleApplicationTest {

  @ClassRule
  public static final ChmiTestHelper PROGRAM = new ChmiTestHelper();

  /**
   * Set by the factory below when the desktop first asks for the ATFCM application, then reused by
   * every test to open flight lists.
   */
  private static ExampleApplication application;

  /**
   * Replaced by each open call; only the last opened list is closed in close.
   */
  private FlightListController list;

  /** The README's example: the application added to CHMI, CHMI started, then a log-on. */
  @BeforeClass
  public static void startAndLogOn() throws Exception {
    // The stub is the application itself, so the controller requests it makes come back to this
    // same instance.
    ChmiAccess.addApplication(WorkspaceComponentOwner.ATFCM, () -> {
      application = new ExampleApplication();
      application.setControllerStub(application);
      return application;
    });
    start();
    logOn("alice", "alice1");
    desktop();
  }

  @After
  public void close() throws Exception {
    run(() -> {
      // Tests that close the frame themselves leave the list DISPOSED, and it must not be shut
      // down a second time.
      if (list.getState() != ControllerState.DISPOSED) {
        list.shutdown();
      }
    });
  }

  @Test
  public void closingWhileANotForgettableTaskRunsAsksFirst() throws Exception {
    open("EBBR");
    click(popup(0, 0), "Publish");
    // The list's frame is found as the internal frame around its view, so the close goes through
    // the frame's own default close action.
    JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, list.getView());

    // Queued before the close so the dialog titled Error that the running Publish task raises is
    // answered No, which keeps the list RUNNING and its frame adapter alive.
    answer("Error", null, "No");
    run(frame::doDefaultCloseAction);
    assertEquals(ControllerState.RUNNING, list.getState());
    assertFalse(list.getFrameAdapter().isDisposed());

    // a Quit refused the same way leaves the workspace tabs working: a right-click on one still shows its popup
    answer("Error", null, "No");
    click("File", "Quit");
    JTabbedPane tabPane = DesktopManager.getInstance().getTabbedPane();
    run(() -> {
      Rectangle tab = tabPane.getBoundsAt(0);
      tabPane.dispatchEvent(new MouseEvent(tabPane, MouseEvent.MOUSE_CLICKED, 0, InputEvent.META_DOWN_MASK, tab.x + 2,
          tab.y + 2, 1, false, MouseEvent.BUTTON3));
    });
    // A right-click on tab 0 must open its popup, which shows up as a selected menu path of length
    // one; clearing the path closes it before the next step.
    assertEquals(1, get(MenuSelectionManager.defaultManager()::getSelectedPath).length);
    run(MenuSelectionManager.defaultManager()::clearSelectedPath);

    // This time the answer is Yes, so the same close goes through and the frame adapter is
    // dropped.
    answer("Error", null, "Yes");
    run(frame::doDefaultCloseAction);
    assertEquals(ControllerState.DISPOSED, list.getState());
    assertNull(list.getFrameAdapter());
  }

  @Test
  public void theTableRefusesADataReleaseChangeWhilePublishing() throws Exception {
    open("EBBR");
    // Before publishing, a data release change is accepted; after Publish starts, the same request
    // reports FAILURE.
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
    // Separators print as "- ", submenus as "name > first | second" and disabled items gain
    // "(off)"; Cancel loading is off because nothing is loading.
    assertEquals("Load > 10 flights | 50 flights, Cancel loading (off), - Show cell..., Publish, - ", entries.toString());

    String[] header = new String[1];
    // The dialog is read, then closed by a window-closing event, so the click below returns
    // without a button answer.
    answer("Cell", cell -> {
      header[0] = find(cell, DialogHeader.class, null).getPrimaryText();
      cell.dispatchEvent(new WindowEvent(cell, WindowEvent.WINDOW_CLOSING));
    });
    click(popup, "Show cell...");
    // popup(3, 1) targets row index 3 and column 1, which the dialog names as "From of row 4": the
    // row number it shows counts from 1.
    assertEquals("From of row 4", header[0]);
  }

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void foregroundTaskStatesReachTheUiStateAndTheFrameMessageArea() throws Exception {
    open("EBBR");
    // Message-area texts and UI states land in one list, so their relative order is checked as
    // well as their values.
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
      // Loading three flights first yields the first WAITING/ACTIVE pair, which ends with "3
      // flights loaded at EBBR".
      list.getTable().load(3);
    });
    awaitActive();
    click(popup(0, 0), "Load", "50 flights");
    // Waiting for the first rows makes the cancel happen while the fifty-flight load is still
    // running, which gives the "cancelled" message.
    waitFor(() -> list.getTable().getTable().getRowCount() > 0);
    click(popup(0, 0), "Cancel loading");
    awaitActive();
    assertEquals("[WAITING waiting, message Loading flights in progress, ACTIVE, message 3 flights loaded at EBBR, "
        + "WAITING waiting, message Loading flights in progress, ACTIVE, message Loading flights cancelled]",
        seen.toString());
  }

  @Test
  public void savedPdfHoldsTheTextAndTheTableAndThePreviewOpensIt() throws Exception {
    open("EBBR");
    File pdf = new File(PROGRAM.home(), "flights.pdf");
    // The file chooser's answer is queued before the menu click that opens it.
    choose(pdf, null);
    click("File", "Save as PDF...");
    // Saving ends when the message area reads "Saved " followed by the file's path, so the PDF is
    // complete only after that.
    waitFor(() -> ("Saved " + pdf).equals(list.getFrameAdapter().getFramePanel().getMessageArea().getText()));
    try (PDDocument document = Loader.loadPDF(pdf)) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text, text.contains("Flights at EBBR") && text.contains("Aerodrome: EBBR")
          && text.contains("EXS104 EBBR LEMD 06:45"));
    }

    click("File", "Print Preview");
    ChmiDesktopFrame desktop = desktop();
    JInternalFrame preview = get(() -> find(desktop, JInternalFrame.class, "Preview: Flights at EBBR"));
    assertNotNull(preview);
    run(preview::doDefaultCloseAction);
    // the flight list is active again: its own actions are back in the File menu
    assertNotNull(item(desktop.getJMenuBar(), "File", "Save as PDF..."));
  }

  @Test
  public void aSavedWorkspaceBringsTheFlightListBackWithItsBounds() throws Exception {
    open("LIRF");
    Rectangle saved = get(() -> {
      // The bounds are read back after being set, so the comparison after the restore uses what
      // the frame adapter actually reports.
      list.getFrameAdapter().setBoundsOnScreen(new Rectangle(60, 40, 420, 260));
      return list.getFrameAdapter().getBoundsOnScreen();
    });
    answer("Save current workspace", null, "Yes");
    click("Workspace", "Save");
    JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, list.getView());
    // closed maximized: the flight list bounds preference holds a maximized frame, the saved workspace does not
    run(() -> list.getFrameAdapter().setMaximized(true));
    run(frame::doDefaultCloseAction);

    // The Restore submenu lists workspaces by name, and the entry picked is the current workspace
    // that was just saved.
    click("Workspace", "Restore", DesktopManager.getInstance().getCurrentWorkspace());
    ChmiDesktopFrame desktop = desktop();
    JInternalFrame[] restored = new JInternalFrame[1];
    // The assignment inside the condition keeps the frame found on the last poll for the checks
    // below.
    waitFor(() -> (restored[0] = find(desktop, JInternalFrame.class, "Flights at LIRF")) != null);
    assertEquals(saved, get(restored[0]::getBounds));
    assertFalse(restored[0].isMaximum());
  }

  @Test
  public void cancelLoadingIsInTheStatusBarAndTheCertificateWarningShowsItsMessageOnce() throws Exception {
    CertificateUtilTest.FOLDER.create();
    CertificateUtilTest.makeKeyStore();
    open("LIRF");
    // The LIRF list is kept aside because the next open overwrites list; close only shuts down the
    // EBBR one, so this one is shut down in finally.
    FlightListController other = list;
    try {
      open("EBBR");
      ChmiDesktopFrame desktop = desktop();
      click(popup(0, 0), "Load", "50 flights");
      // The Cancel loading entry is checked while the load is still WAITING, when it is offered.
      waitFor(() -> list.getUIState() == UIControllerState.WAITING);
      assertEquals("Cancel loading", get(item(desktop, "Cancel loading")::getToolTipText));
      click(desktop, "Cancel loading");
      waitFor(() -> "Loading flights cancelled".equals(list.getFrameAdapter().getFramePanel().getMessageArea().getText()));

      // both flight lists published the action while the expired certificate is there: one warning, one message
      Icon icon = ChmiIconManager.getIcon("/selveria/cfmu/chmi/view/icon/cert_warning.jpg");
      JLabel warning = get(() -> all(desktop, JLabel.class).stream().filter(label -> label.getIcon() == icon)
          .findFirst().orElse(null));
      assertNotNull(warning);
      Thread ok = answer("Certificate Problem", null, "OK");
      // Dispatched with invokeLater so the test thread is not held while the modal Certificate
      // Problem dialog is up; ok.join waits for that dialog to be answered.
      SwingUtilities.invokeLater(() -> warning.dispatchEvent(new MouseEvent(warning, MouseEvent.MOUSE_CLICKED, 0, 0, 1,
          1, 1, false)));
      ok.join(10000);
      // The pause gives a second warning dialog time to appear, and the check below fails if any
      // dialog is still showing.
      Thread.sleep(500);
      assertFalse(get(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing())));
    } finally {
      run(other::shutdown);
      CertificateUtilTest.forgetKeyStore();
      CertificateUtilTest.FOLDER.delete();
    }
  }

  @Test
  public void aFileThatIsNoWorkspaceIsNotImportedAndTheSavedWorkspacesStay() throws Exception {
    open("EBBR");
    answer("Save current workspace", null, "Yes");
    click("Workspace", "Save");
    // The saved workspaces file under the group home, read before and after to prove the failed
    // import left it unchanged byte for byte.
    File saved = new File(PROGRAM.home(), "group/etc/preferences/chmi.workspaces");
    byte[] before = Files.readAllBytes(saved.toPath());
    File notes = new File(PROGRAM.home(), "notes.txt");
    Files.write(notes.toPath(), "no workspace here".getBytes(StandardCharsets.UTF_8));

    choose(notes, null);
    // The import asks for confirmation first and then shows an error for the plain text file; both
    // dialogs share the title and are answered in turn.
    answer("Import HMI3 Workspaces", null, "Yes");
    Thread error = answer("Import HMI3 Workspaces", null, "OK");
    click("File", "Import HMI3 Workspaces...");
    error.join(10000);
    // The error answer thread must have finished, which shows that the error dialog did appear and
    // was dismissed.
    assertFalse(error.isAlive());
    assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void f3ShowsTheSelectedCellWhereverTheFocusIsInTheWindow() throws Exception {
    open("EBBR");
    // The toolkit's AWT listener count before the cell dialog opens, used as the baseline at the
    // end.
    int listeners = Toolkit.getDefaultToolkit().getAWTEventListeners().length;
    JTable table = list.getTable().getTable();
    JTextField aerodrome = list.getTable().getAerodrome();
    // Selects row index 2, column 2, which the dialog names as "To of row 3".
    run(() -> table.changeSelection(2, 2, false, false));
    String[] header = new String[1];
    answer("Cell", cell -> {
      header[0] = find(cell, DialogHeader.class, null).getPrimaryText();
      cell.dispatchEvent(new WindowEvent(cell, WindowEvent.WINDOW_CLOSING));
    });
    // F3 is sent to the aerodrome text field, not the table, so the shortcut must work wherever
    // focus is in the window.
    SwingUtilities.invokeLater(() -> aerodrome.dispatchEvent(new KeyEvent(aerodrome, KeyEvent.KEY_PRESSED, 0, 0,
        KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED)));
    waitFor(() -> header[0] != null);
    assertEquals("To of row 3", header[0]);
    // the closed cell dialog no longer listens to the toolkit's mouse events
    waitFor(() -> Toolkit.getDefaultToolkit().getAWTEventListeners().length == listeners);
  }

  /** Opens a flight list as the application does, and waits for its flights. */
  private void open(String aerodrome) throws Exception {
    // Opened inside get so the call runs through the helper and its returned controller becomes
    // the current list.
    list = get(() -> application.open(aerodrome, null));
    awaitActive();
  }

  private void awaitActive() throws Exception {
    waitFor(() -> list.getUIState() == UIControllerState.ACTIVE);
  }

  private ProcedureStatus prepareDataReleaseChange() throws Exception {
    // A one-element array lets the callback store the status; it is read once run returns, so the
    // callback must have fired by then.
    ProcedureStatus[] result = new ProcedureStatus[1];
    ChmiDataRelease current = ChmiDataRelease.forDate(new Date());
    // The change asked for is from the current cycle to the next one.
    run(() -> list.prepareDRChange(current, current.next(1), status -> result[0] = status));
    return result[0];
  }

  /** The popup the table shows for a right-click on a cell. */
  private JPopupMenu popup(int row, int column) throws Exception {
    return get(() -> {
      JTable table = list.getTable().getTable();
      // getCellRect with spacing included gives the cell's area, and a point two pixels inside its
      // top-left corner lies in that cell.
      Rectangle cell = table.getCellRect(row, column, true);
      JPopupMenu popup = new JPopupMenu();
      // The popup is filled as a right-click at that point would fill it, but it is never shown,
      // so tests can inspect or click its entries directly.
      list.fillPopup(table, new Point(cell.x + 2, cell.y + 2), popup);
      return popup;
    });
  }
}
