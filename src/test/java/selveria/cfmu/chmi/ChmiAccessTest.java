package selveria.cfmu.chmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import selveria.cfmu.chmi.controller.AbstractApplicationController;
import selveria.cfmu.chmi.controller.ApplicationControllerStub;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.WorkspaceComponentOwner;
import selveria.cfmu.chmi.model.ChmiDataRelease;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.preference.FrameworkPreferences;
import selveria.cfmu.chmi.preference.PreferenceDialog;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.task.cua.CertificateUtilTest;
import selveria.cfmu.chmi.util.AboutUtils;
import selveria.cfmu.chmi.view.CuaLogonDialog;
import selveria.cfmu.chmi.view.RoleDomainSelectionDialog;
import selveria.cfmu.chmi.view.StandardDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's jobs from its start, ChmiAccess, with the CHMI controller, the log-on and the desktop as main joins
 * them, against the sample accounts of the sign-in stand-in. The program's end is caught by a security manager.
 */
public class ChmiAccessTest {

  @ClassRule
  public static final TemporaryFolder HOME = new TemporaryFolder();

  private static volatile Integer exitStatus;

  /** Whether the data release application refuses a data release change. */
  private static volatile boolean refuse;

  private static final List<ChmiDataRelease> changed = new ArrayList<ChmiDataRelease>();

  /** An application that refuses a data release change when asked to. */
  private static class DataReleaseApplication extends AbstractApplicationController<ApplicationControllerStub> {

    @Override
    protected void doPrepareSelfDRChange(ChmiDataRelease currentDR, ChmiDataRelease nextDR) {
      notifyDRChangePreparationStatus(refuse ? ProcedureStatus.FAILURE : ProcedureStatus.SUCCESS);
    }

    @Override
    protected void doSelfDRChange(ChmiDataRelease previousDr, ChmiDataRelease newDr) {
      changed.add(newDr);
    }

    @Override
    public String getName() {
      return "Data release";
    }
  }

  @BeforeClass
  public static void setUp() {
    System.setProperty("chmi.user.home", HOME.getRoot().getPath() + "/users");
    System.setProperty("chmi.group.home", HOME.getRoot().getPath() + "/group");
    System.setProperty("cua.accounts", "stubs/cua-accounts.properties");
    ChmiAccess.addApplication(WorkspaceComponentOwner.DATA_RELEASE, new Callable<AbstractApplicationController<?>>() {
      public AbstractApplicationController<?> call() {
        DataReleaseApplication application = new DataReleaseApplication();
        application.setControllerStub(application);
        return application;
      }
    });
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        exitStatus = status;
        throw new SecurityException("exit " + status);
      }
    });
  }

  @AfterClass
  public static void tearDown() {
    System.setSecurityManager(null);
  }

  @After
  public void forgetSession() {
    System.clearProperty("cua.session");
    exitStatus = null;
  }

  @Test
  public void wrongPasswordThenRightOneOpensTheDesktop() throws Exception {
    start();
    logOn("alice", "wrong");
    CuaLogonDialog again = window(CuaLogonDialog.class);
    JTextField userName = all(again, JTextField.class).get(0);
    assertEquals("alice", userName.getText());
    assertFalse(userName.isEditable() && userName.isEnabled());
    all(again, JTextField.class).get(1).setText("alice1");
    click(again, "Log on");
    JFrame desktop = desktop();
    assertTrue(desktop.getTitle(), desktop.getTitle().contains("alice") && desktop.getTitle().contains("FMP / LFFF"));
  }

  @Test
  public void closingTheLogOnOrExitAtTheRoleChoiceEndsTheProgram() throws Exception {
    start();
    click(window(CuaLogonDialog.class), "Close");
    waitForExit();
    exitStatus = null;
    start();
    logOn("bob", "bob2");
    click(window(RoleDomainSelectionDialog.class), "Exit");
    waitForExit();
  }

  @Test
  public void threeRejectionsEndTheProgram() throws Exception {
    start();
    logOn("alice", "wrong");
    logOn("alice", "wrong");
    logOn("alice", "wrong");
    assertTrue(optionPaneText().contains("Quitting."));
    answer(JOptionPane.OK_OPTION);
    waitForExit();
  }

  @Test
  public void securIdLogOnsAskTheNextPasscodeOrANewPin() throws Exception {
    System.setProperty("chmi.logon.method", "securid");
    try {
      start();
      logOn("carol", "123456");
      logOn("carol", "654321");
      assertTrue(desktop().getTitle().contains("carol"));
      start();
      logOn("dave", "111111");
      logOn("4321", "9999");
      CuaLogonDialog again = window(CuaLogonDialog.class);
      assertTrue(again.getSecondaryText(), again.getSecondaryText().contains("differ"));
      logOn("4321", "4321");
      assertTrue(desktop().getTitle().contains("dave"));
    } finally {
      System.clearProperty("chmi.logon.method");
    }
  }

  @Test
  public void acceptedCertificatesAreNotAskedAgain() throws Exception {
    CertificateUtilTest.FOLDER.create();
    CertificateUtilTest.makeKeyStore();
    try {
      start();
      logOn("alice", "alice1");
      answer(JOptionPane.YES_OPTION);
      waitFor(new Callable<Boolean>() {
        public Boolean call() {
          return PreferenceService.getValue(FrameworkPreferences.CERTIFICATE_INFO).contains("old");
        }
      });
      start();
      logOn("alice", "alice1");
      desktop();
      Thread.sleep(1000);
      assertNull(optionPane());
    } finally {
      CertificateUtilTest.forgetKeyStore();
      CertificateUtilTest.FOLDER.delete();
    }
  }

  @Test
  public void editedPreferenceIsKeptAfterANewLogOn() throws Exception {
    start();
    logOn("alice", "alice1");
    desktop();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ChmiAccess.getChmiControllerInstance().showPreferenceDialog(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE);
      }
    });
    PreferenceDialog dialog = window(PreferenceDialog.class);
    JTextField value = all(dialog, JTextField.class).get(0);
    value.setText("soon");
    click(dialog, "Apply");
    answer(JOptionPane.OK_OPTION);
    assertEquals(Integer.valueOf(500), PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE));
    value.setText("750");
    click(dialog, "Apply");
    click(dialog, "Close");
    start();
    logOn("alice", "alice1");
    desktop();
    assertEquals(Integer.valueOf(750), PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE));
  }

  @Test
  public void aboutShowsTheTextVersionAndJars() throws Exception {
    start();
    logOn("alice", "alice1");
    desktop();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ChmiAccess.getChmiControllerInstance().showAboutDialog();
      }
    });
    StandardDialog about = window(StandardDialog.class);
    String text = all(about, JTextArea.class).get(1).getText();
    assertTrue(text, text.startsWith(AboutUtils.getAboutText()) && text.contains(AboutUtils.getChmiVersion())
        && text.contains("chmi.chmi_config.chmi.jar"));
    click(about, "Close");
  }

  @Test
  public void airacCycleRefusedByAnApplicationLeavesTheDataRelease() throws Exception {
    start();
    logOn("alice", "alice1");
    desktop();
    final ChmiController chmi = ChmiAccess.getChmiControllerInstance();
    ChmiDataRelease today = chmi.getDataRelease();
    assertEquals(ChmiDataRelease.forDate(new java.util.Date()), today);
    final JPanel[] panel = new JPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        panel[0] = chmi.getAiracCyclePanel();
      }
    });
    @SuppressWarnings("unchecked")
    final JList<ChmiDataRelease> cycles = all(panel[0], JList.class).get(0);
    assertEquals(today, cycles.getSelectedValue());
    cycles.setSelectedIndex(cycles.getSelectedIndex() + 1);
    refuse = true;
    click(panel[0], "Set AIRAC cycle");
    answer(JOptionPane.OK_OPTION);
    assertEquals(today, chmi.getDataRelease());
    refuse = false;
    click(panel[0], "Set AIRAC cycle");
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return chmi.getDataRelease().equals(cycles.getSelectedValue());
      }
    });
    assertEquals(today.next(1), changed.get(changed.size() - 1));
  }

  @Test
  public void quitSavesTheWorkspacesAndEnds() throws Exception {
    start();
    logOn("alice", "alice1");
    JFrame desktop = desktop();
    String workspace = DesktopManager.getInstance().getCurrentWorkspace();
    quit(desktop);
    waitForExit();
    assertEquals(workspace, PreferenceService.getValue(FrameworkPreferences.CONTAINER_WORKSPACE_NAMES));
  }

  @Test
  public void quitWithASessionKeptAliveStartsAgainAtTheRoleChoice() throws Exception {
    start();
    logOn("erin", "erin5");
    click(window(RoleDomainSelectionDialog.class), "Start");
    quit(desktop());
    RoleDomainSelectionDialog roleChoice = window(RoleDomainSelectionDialog.class);
    assertNull(exitStatus);
    for (Window window : Window.getWindows()) {
      assertFalse(window instanceof CuaLogonDialog && window.isShowing());
    }
    click(roleChoice, "Start");
    assertTrue(desktop().getTitle().contains("erin"));
  }

  private static void waitForExit() throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return exitStatus != null;
      }
    });
    assertEquals(Integer.valueOf(0), exitStatus);
  }

  private static String optionPaneText() throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return optionPane() != null;
      }
    });
    StringBuilder text = new StringBuilder();
    for (JLabel label : all(optionPane(), JLabel.class)) {
      text.append(label.getText()).append('\n');
    }
    return text.toString();
  }

  private static void start() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        ChmiAccess.start();
      }
    });
  }

  /** Fills the two fields of the credentials dialog that shows (a field that is not editable is kept), then OK. */
  private static void logOn(String first, String second) throws Exception {
    CuaLogonDialog dialog = window(CuaLogonDialog.class);
    List<JTextField> fields = all(dialog, JTextField.class);
    if (fields.get(0).isEditable() && fields.get(0).isEnabled()) {
      fields.get(0).setText(first);
    }
    fields.get(1).setText(second);
    click(dialog, all(dialog.getButtonBar(), AbstractButton.class).get(0).getText());
  }

  private static JFrame desktop() throws Exception {
    final JFrame frame = DesktopManager.getInstance().getDesktopFrame();
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return frame.isShowing();
      }
    });
    return frame;
  }

  private static void quit(final JFrame desktop) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        desktop.dispatchEvent(new WindowEvent(desktop, WindowEvent.WINDOW_CLOSING));
      }
    });
  }

  /** Clicks the button later on the event thread, as a user would: a modal dialog it opens does not block. */
  private static void click(Container container, String text) throws Exception {
    for (final AbstractButton button : all(container, AbstractButton.class)) {
      if (text.equals(button.getText())) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            button.doClick();
          }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
          }
        });
        return;
      }
    }
    throw new AssertionError("No button " + text);
  }

  /** Answers the message box that shows. */
  private static void answer(final int option) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return optionPane() != null;
      }
    });
    final JOptionPane pane = optionPane();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        pane.setValue(Integer.valueOf(option));
      }
    });
  }

  private static JOptionPane optionPane() {
    for (Window window : Window.getWindows()) {
      if (window.isShowing() && !all(window, JOptionPane.class).isEmpty()) {
        return all(window, JOptionPane.class).get(0);
      }
    }
    return null;
  }

  private static <T extends Window> T window(final Class<T> type) throws Exception {
    final List<T> found = new ArrayList<T>();
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        for (Window window : Window.getWindows()) {
          if (type.isInstance(window) && window.isShowing()) {
            found.add(type.cast(window));
            return true;
          }
        }
        return false;
      }
    });
    return found.get(0);
  }

  private static <T> List<T> all(Container container, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        found.addAll(all((Container) component, type));
      }
    }
    return found;
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out");
      }
      Thread.sleep(50);
    }
  }
}
