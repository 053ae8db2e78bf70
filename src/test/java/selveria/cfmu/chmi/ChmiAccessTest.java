/*
 * Drives the whole program through the ChmiTestHelper rule. Each test starts the program, answers
 * the log-on and other dialogs by entering values and clicking buttons by their text, and then
 * checks the desktop title, preference values or that the program has ended. Several tests start
 * the program again within one test to show what a run leaves for the next one: accepted
 * certificates, an edited preference, a new PIN or the workspace names. Before each test a data
 * release application is registered; its static refuse flag and changed list let a test steer its
 * answer and read what it did.
 */
package selveria.cfmu.chmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static selveria.cfmu.chmi.ChmiTestHelper.all;
import static selveria.cfmu.chmi.ChmiTestHelper.answer;
import static selveria.cfmu.chmi.ChmiTestHelper.click;
import static selveria.cfmu.chmi.ChmiTestHelper.desktop;
import static selveria.cfmu.chmi.ChmiTestHelper.get;
import static selveria.cfmu.chmi.ChmiTestHelper.logOn;
import static selveria.cfmu.chmi.ChmiTestHelper.run;
import static selveria.cfmu.chmi.ChmiTestHelper.start;
import static selveria.cfmu.chmi.ChmiTestHelper.waitFor;
import static selveria.cfmu.chmi.ChmiTestHelper.waitForExit;
import static selveria.cfmu.chmi.ChmiTestHelper.window;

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

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The program's jobs from its start, ChmiAccess, with the CHMI controller, the log-on and the desktop as main joins
 * them, against the sample accounts of the sign-in stand-in. The program's end is caught by a security manager.
 */
public class ChmiAccessTest {

  /**
   * The rule's home() folder is where a test writes its own files, such as the accounts file of
   * the proxy test.
   */
  @Rule
  public final ChmiTestHelper program = new ChmiTestHelper();

  /** Whether the data release application refuses a data release change. */
  private static volatile boolean refuse;

  /**
   * Filled in pairs, previous release then new one, by each data release change the application
   * carries out. It is static because the program creates the application through the factory
   * registered below.
   */
  private static final List<ChmiDataRelease> changed = new ArrayList<ChmiDataRelease>();

  /** An application that refuses a data release change when asked to. */
  private static class DataReleaseApplication extends AbstractApplicationController<ApplicationControllerStub> {

    @Override
    protected void doPrepareSelfDRChange(ChmiDataRelease currentDR, ChmiDataRelease nextDR) {
      // A FAILURE status stops the change before doSelfDRChange runs, so nothing is added to
      // changed while refuse is set.
      notifyDRChangePreparationStatus(refuse ? ProcedureStatus.FAILURE : ProcedureStatus.SUCCESS);
    }

    @Override
    protected void doSelfDRChange(ChmiDataRelease previousDr, ChmiDataRelease newDr) {
      // Both releases are kept so the test can compare the list with the expected pair.
      changed.add(previousDr);
      changed.add(newDr);
    }

    @Override
    public String getName() {
      return "Data release";
    }
  }

  @Before
  public void addApplication() {
    // Registered before each test so that every start of the program finds the application; the
    // factory makes the application its own controller stub.
    ChmiAccess.addApplication(WorkspaceComponentOwner.DATA_RELEASE, () -> {
      DataReleaseApplication application = new DataReleaseApplication();
      application.setControllerStub(application);
      return application;
    });
  }

  @Test
  public void wrongPasswordThenRightOneOpensTheDesktop() throws Exception {
    // A wrong password brings the log-on dialog back with the user name kept; the next attempt
    // passes null for the user name and gives only the right password.
    start();
    logOn("alice", "wrong");
    CuaLogonDialog again = window(CuaLogonDialog.class);
    JTextField userName = all(again, JTextField.class).get(0);
    assertEquals("alice", userName.getText());
    // Passes when the field is either not editable or disabled.
    assertFalse(userName.isEditable() && userName.isEnabled());
    logOn(null, "alice1");
    JFrame desktop = desktop();
    // The title must hold both the user name and FMP / LFFF.
    assertTrue(desktop.getTitle(), desktop.getTitle().contains("alice") && desktop.getTitle().contains("FMP / LFFF"));
  }

  @Test
  public void aProxyLogOnComesBeforeTheUsers() throws Exception {
    // The accounts file names a proxy account and one user with roles FMP:LFFF, and the
    // cua.accounts property points the program at it.
    File accounts = new File(program.home(), "proxy-accounts.properties");
    Files.write(accounts.toPath(), Arrays.asList("proxy.user=proxy", "proxy.password=proxy1", "user.zoe.secret=zoe1",
        "user.zoe.roles=FMP:LFFF"));
    System.setProperty("cua.accounts", accounts.getPath());
    start();
    // With a proxy account configured, the first dialog asks for the proxy log-on, and only the
    // second one asks for the user.
    assertTrue(window(CuaLogonDialog.class).getSecondaryText().startsWith("Proxy log-on"));
    logOn("proxy", "proxy1");
    logOn("zoe", "zoe1");
    assertTrue(desktop().getTitle().contains("zoe"));
  }

  @Test
  public void closingTheLogOnOrExitAtTheRoleChoiceEndsTheProgram() throws Exception {
    // Two runs in one test: closing the first log-on dialog ends the program, and in the second
    // run choosing Exit at the role choice ends it.
    start();
    click(window(CuaLogonDialog.class), "Close");
    waitForExit();
    start();
    logOn("bob", "bob2");
    click(window(RoleDomainSelectionDialog.class), "Exit");
    waitForExit();
  }

  @Test
  public void threeRejectionsEndTheProgram() throws Exception {
    StringBuilder text = new StringBuilder();
    // answer handles the Login Error dialog by copying its label texts and clicking OK. After
    // three rejected attempts the program must end with a message that contains Quitting.
    answer("Login Error", dialog -> all(dialog, JLabel.class).forEach(label -> text.append(label.getText())), "OK");
    start();
    logOn("alice", "wrong");
    logOn("alice", "wrong");
    logOn("alice", "wrong");
    waitForExit();
    assertTrue(text.toString(), text.toString().contains("Quitting."));
  }

  @Test
  public void anUnknownUserEndsTheProgram() throws Exception {
    StringBuilder text = new StringBuilder();
    answer("Login Error", dialog -> all(dialog, JLabel.class).forEach(label -> text.append(label.getText())), "OK");
    start();
    // The program does not know this user here, so this single log-on ends the program with an
    // error that names the user.
    logOn("zoe", "zoe1");
    waitForExit();
    assertTrue(text.toString(), text.toString().contains("Unknown user zoe") && text.toString().contains("Quitting."));
  }

  @Test
  public void securIdLogOnsAskTheNextPasscodeOrANewPin() throws Exception {
    // Switches the log-on method for this test only; the finally block clears the property so
    // later tests log on the default way.
    System.setProperty("chmi.logon.method", "securid");
    try {
      start();
      // The first account needs a second passcode after the first one before the desktop opens.
      logOn("carol", "123456");
      logOn("carol", "654321");
      assertTrue(desktop().getTitle().contains("carol"));
      click("File", "Quit");
      waitForExit();
      start();
      logOn("dave", "111111");
      // The dialog shown after the empty entry must ask for a new PIN.
      logOn("", "");
      CuaLogonDialog empty = window(CuaLogonDialog.class);
      assertTrue(empty.getSecondaryText(), empty.getSecondaryText().contains("Enter a new PIN code"));
      // Two different entries are refused with a message saying they differ; two equal entries set
      // the PIN and open the desktop.
      logOn("4321", "9999");
      CuaLogonDialog again = window(CuaLogonDialog.class);
      assertTrue(again.getSecondaryText(), again.getSecondaryText().contains("differ"));
      logOn("4321", "4321");
      assertTrue(desktop().getTitle().contains("dave"));
      // the new PIN is dave's for the rest of the run, and not asked again
      click("File", "Quit");
      waitForExit();
      start();
      logOn("dave", "4321");
      assertTrue(desktop().getTitle().contains("dave"));
    } finally {
      System.clearProperty("chmi.logon.method");
    }
  }

  @Test
  public void acceptedCertificatesAreNotAskedAgain() throws Exception {
    // With the key store made here, the log-on raises the Certificate Problem question, which is
    // answered Yes; the finally block removes the store and its folder so later tests do not see
    // them.
    CertificateUtilTest.FOLDER.create();
    CertificateUtilTest.makeKeyStore();
    try {
      answer("Certificate Problem", null, "Yes");
      start();
      logOn("alice", "alice1");
      // Waits until the CERTIFICATE_INFO preference contains old before quitting.
      waitFor(() -> PreferenceService.getValue(FrameworkPreferences.CERTIFICATE_INFO).contains("old"));
      click("File", "Quit");
      waitForExit();
      start();
      logOn("alice", "alice1");
      desktop();
      // Gives a late question time to appear; in the second run no dialog may be showing.
      Thread.sleep(1000);
      for (Window window : Window.getWindows()) {
        assertFalse(window instanceof JDialog && window.isShowing());
      }
    } finally {
      CertificateUtilTest.forgetKeyStore();
      CertificateUtilTest.FOLDER.delete();
    }
  }

  @Test
  public void noToTheCertificateQuestionEndsTheProgram() throws Exception {
    CertificateUtilTest.FOLDER.create();
    CertificateUtilTest.makeKeyStore();
    try {
      // Answering No to the certificate question must end the program.
      answer("Certificate Problem", null, "No");
      start();
      logOn("alice", "alice1");
      waitForExit();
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
    // invokeLater does not wait for the call, so the test thread can go on to find and drive the
    // preference dialog.
    SwingUtilities.invokeLater(() -> ChmiAccess.getChmiControllerInstance()
        .showPreferenceDialog(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE));
    PreferenceDialog dialog = window(PreferenceDialog.class);
    JTextField value = all(dialog, JTextField.class).get(0);
    run(() -> value.setText("soon"));
    StringBuilder refusal = new StringBuilder();
    // A null title lets this handler take the refusal message. A value that is not a whole number
    // is refused, and the stored value stays 500.
    answer(null, message -> all(message, JLabel.class).forEach(label -> refusal.append(label.getText())), "OK");
    click(dialog, "Apply");
    assertTrue(refusal.toString(), refusal.toString().contains("Not a whole number: soon"));
    assertEquals(Integer.valueOf(500), PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE));
    // 750 is accepted, and the second run still reads it after Quit and a new log-on.
    run(() -> value.setText("750"));
    click(dialog, "Apply");
    click(dialog, "Close");
    click("File", "Quit");
    waitForExit();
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
    // A one-element array lets the lambda hand the text back, because a local variable it captures
    // cannot be reassigned.
    String[] text = new String[1];
    // The second text area of the About dialog must start with the about text and hold the version
    // and a jar name.
    answer("About CHMI", about -> text[0] = all(about, JTextArea.class).get(1).getText(), "Close");
    click("Help", "About...");
    assertTrue(text[0], text[0].startsWith(AboutUtils.getAboutText()) && text[0].contains(AboutUtils.getChmiVersion())
        && text[0].contains("chmi.chmi_config.chmi.jar"));
  }

  @Test
  public void airacCycleRefusedByAnApplicationLeavesTheDataRelease() throws Exception {
    start();
    logOn("alice", "alice1");
    desktop();
    // Today's release must be the selected cycle; the test then selects the following one.
    ChmiDataRelease today = ChmiDataRelease.forDate(new java.util.Date());
    JPanel panel = get(ChmiAccess.getChmiControllerInstance()::getAiracCyclePanel);
    @SuppressWarnings("unchecked")
    JList<ChmiDataRelease> cycles = all(panel, JList.class).get(0);
    assertEquals(today, cycles.getSelectedValue());
    run(() -> cycles.setSelectedIndex(cycles.getSelectedIndex() + 1));
    // With refuse set, the application reports failure, the AIRAC Cycles message is answered OK
    // and changed stays empty. With refuse cleared, the change goes from today's release to the
    // next one.
    refuse = true;
    answer("AIRAC Cycles", null, "OK");
    click(panel, "Set AIRAC cycle");
    assertTrue(changed.isEmpty());
    refuse = false;
    click(panel, "Set AIRAC cycle");
    assertEquals(Arrays.asList(today, today.next(1)), changed);
  }

  @Test
  public void quitSavesTheWorkspacesAndEnds() throws Exception {
    start();
    logOn("alice", "alice1");
    desktop();
    // The name of the current workspace, read before quitting, must equal the
    // CONTAINER_WORKSPACE_NAMES preference once the program has ended.
    String workspace = DesktopManager.getInstance().getCurrentWorkspace();
    click("File", "Quit");
    waitForExit();
    assertEquals(workspace, PreferenceService.getValue(FrameworkPreferences.CONTAINER_WORKSPACE_NAMES));
  }

  @Test
  public void quitWithASessionKeptAliveStartsAgainAtTheRoleChoice() throws Exception {
    // This account keeps its session, so Quit goes back to the role choice with no log-on dialog
    // showing instead of ending the program; only Exit there ends it.
    start();
    logOn("erin", "erin5");
    click(window(RoleDomainSelectionDialog.class), "Start");
    desktop();
    click("File", "Quit");
    RoleDomainSelectionDialog roleChoice = window(RoleDomainSelectionDialog.class);
    for (Window window : Window.getWindows()) {
      assertFalse(window instanceof CuaLogonDialog && window.isShowing());
    }
    click(roleChoice, "Start");
    assertTrue(desktop().getTitle().contains("erin"));
    click("File", "Quit");
    click(window(RoleDomainSelectionDialog.class), "Exit");
    waitForExit();
  }
}
