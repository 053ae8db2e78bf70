/*
 * Drives the logon phase of the client. Starting the controller launches a logon task, and this
 * class then serves as its user-facing side: credential dialogs, a certificate warning,
 * role/domain selection and progress text in a small status frame. Events for the logon task that
 * report cancellation or an error show an error and shut down the application controller.
 * setProfile installs the chosen profile, re-initialises the application controller and reports a
 * successful start. The keep-alive and multiple-role flags together decide
 * restartFollowingShutdown.
 */
package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.RoleDomain;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.preference.FrameworkPreferences;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.task.AbstractTask;
import selveria.cfmu.chmi.task.LogonTask;
import selveria.cfmu.chmi.task.cua.CertificateUtil;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;
import selveria.cfmu.chmi.view.CuaLogonDialog;
import selveria.cfmu.chmi.view.RoleDomainSelectionDialog;
import selveria.cfmu.chmi.view.SessionMessageFrame;
import selveria.cfmu.common.iem.UserRole;
import selveria.cfmu.custom.iem.Customisation;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class LogonControllerImpl extends AbstractController<LogonControllerStub> implements LogonController {
  /**
   * Resource path of the large warning icon used by the certificate confirmation dialog in
   * validateCertificates.
   */
  private static final String SELVERIA_CFMU_MAP_RESOURCES_IMAGES_CERTWARNING_BIG_JPG = "/selveria/cfmu/chmi/view/icon/cert_warning_big.jpg";

  /**
   * Its single constant is the usage context under which the logon task is launched.
   */
  private static enum Context {
    LOGIN;
  }

  /**
   * Id returned by launch for the logon task, used to pick that task's events out of
   * taskStatusChanged; it is set back to -1 once the task ends, so later events carrying the old
   * id no longer match.
   */
  private long loginTaskId = -1;

  /** Is session kept alive after shutdown? */
  private boolean keepSessionAlive;

  /** Does the profile have multiple role/domain combinations? */
  private boolean hasMultipleRoleDomainCombinations;

  /**
   * Status window used during logon: doShowMessage shows it with new text and loginSucceeded hides
   * it. It is the parent of the role/domain dialog and the fallback parent of the credential
   * dialogs.
   */
  private SessionMessageFrame messageFrame = new SessionMessageFrame("Initialising");

  /**
   * Constructor.
   */
  public LogonControllerImpl() {
    // Closing only hides the frame, so a later message can show it again; it is disposed only in
    // doShutdown.
    messageFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    messageFrame.setIconImage(ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_SELVERIA_16_GIF).getImage());
    messageFrame.setSize(new Dimension(250, 100));
    messageFrame.setResizable(false);
    // Both flags start false, so restartFollowingShutdown returns false until setProfile and
    // setKeepAliveSession have set them.
    keepSessionAlive = false;
    hasMultipleRoleDomainCombinations = false;
  }

  @Override
  protected void doShutdown() {
    // The status frame is released before the superclass shutdown runs.
    messageFrame.dispose();
    super.doShutdown();
  }

  /**
   * The task id is stored so that taskStatusChanged can recognise this task's status events.
   */
  @Override
  protected void doStart() {
    // trigger a Login Task
    loginTaskId = launch(new LogonTask(new UsageContext(Context.LOGIN)));
  }

  /**
   * Cancelling the logon stops the whole application controller, not only this one.
   */
  public void loginCancelled() {
    ChmiAccess.getChmiControllerInstance().shutdown();
  }

  public void loginFailed(String message) {
    // Once disposed, late failure reports are ignored, so there is no second prompt and no second
    // shutdown.
    if (getState() != ControllerState.DISPOSED) {
      // A null, empty or whitespace-only message falls back to a default; for example "  " is
      // shown as "Login failed!" followed by a line reading "Quitting.".
      if ((message == null) || (message.trim().length() == 0)) {
        message = "Login failed!";
      }
      notifyMessage(MessageLevel.ERROR, "Login Error", message + "\nQuitting.", "", PromptOptions.OK);
      ChmiAccess.getChmiControllerInstance().shutdown();
    }
  }

  public void loginSucceeded() {
    messageFrame.setVisible(false);
  }

  public void validateCertificates() {
    // Only invalid certificates are checked further: they are compared with those already accepted
    // and stored in preferences, and an empty result means no prompt.
    if (!CertificateUtil.isCertificatesValid()) {
      String preferenceCertificates = PreferenceService.getValue(FrameworkPreferences.CERTIFICATE_INFO);
      String untrustedCertificates = CertificateUtil.validateAgainstPreferenceCertificates(preferenceCertificates);
      if (untrustedCertificates.length() > 0) {
        ImageIcon warningIcon = ChmiIconManager.getIcon(SELVERIA_CFMU_MAP_RESOURCES_IMAGES_CERTWARNING_BIG_JPG);
        String message = CertificateUtil.getFormattedCertificateData(untrustedCertificates);
        message += "\n\nWould you like to continue?\n";
        // The dialog has no parent; any answer other than Yes, including closing it, ends the JVM
        // with status 0.
        int result = JOptionPane.showConfirmDialog(null, message, "Certificate Problem", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, warningIcon);
        if (result != JOptionPane.YES_OPTION) {
          System.exit(0);
        } else {
          // update user preferences by appending the new certificates
          String mergedCertificates = CertificateUtil.mergePreferenceCertificates(preferenceCertificates);
          // Storing the merged list lets the just-accepted certificates match the stored ones the
          // next time they are checked.
          PreferenceService.setValue(FrameworkPreferences.CERTIFICATE_INFO, mergedCertificates);
        }
      }
    }
  }

  public RoleDomain selectRoleAndDomain(Map<UserRole, List<String>> rolesToDomains) {
    // The status frame is shown with a prompt text first, because it is the owner of the selection
    // dialog.
    showMessage("Select role and domain");
    RoleDomainSelectionDialog dlg = new RoleDomainSelectionDialog(messageFrame, rolesToDomains);
    dlg.setVisible(true);
    // The selection is read as soon as setVisible returns.
    return dlg.getSelectedRoleDomain();
  }

  /**
   * The order matters: flag, then profile, then re-initialisation of the application controller,
   * and only then the start status.
   */
  public void setProfile(Profile profile, boolean hasMultipleRoleDomainCombinations) {
    // set profile in access
    this.hasMultipleRoleDomainCombinations = hasMultipleRoleDomainCombinations;
    ChmiAccess.setProfile(profile);
    // init the application controller
    ChmiAccess.getChmiControllerInstance().initOnNewProfile();
    // regular start of application
    switch (getState()) {
      // Success is reported only in the NEW or WAITING_FOR_DISPOSAL states; in any other state,
      // such as a controller that is already running, no start status is sent.
      case NEW:
      case WAITING_FOR_DISPOSAL:
        notifyStartProcedureStatus(ProcedureStatus.SUCCESS);
        break;
      default:
        break;
    }
  }

  /**
   * Each credential prompt delegates to CuaLogonDialog and uses getFrame to choose the parent
   * window, and the caller decides whether the dialog is modal.
   */
  public Credentials showAceNewPincodeDialog(String message, boolean modal) {
    return CuaLogonDialog.showAceNewPincodeDialog(message, getFrame(),
                                                  modal);
  }

  public Credentials showAceNextPasscodeDialog(String message, String previousUserName, boolean modal) {
    return CuaLogonDialog.showAceNextPasscodeDialog(message, previousUserName, getFrame(),
                                                    modal);
  }

  public Credentials showAcePasscodeDialog(String message, String previousUserName, boolean modal) {
    return CuaLogonDialog.showAcePasscodeDialog(message, previousUserName, getFrame(),
                                                modal);
  }

  public Credentials showProxyPasswordDialog(String message, String previousUserName, boolean modal) {
    return CuaLogonDialog.showProxyPasswordDialog(message, previousUserName, getFrame(),
                                                  modal);
  }

  public Credentials showWWWPasswordDialog(String message, String previousUserName, boolean modal) {
    return CuaLogonDialog.showWWWPasswordDialog(message, previousUserName, getFrame(),
                                                modal);
  }

  @Override
  protected PromptChoices doNotifyMessage(MessageLevel level, String title, String primaryText, String secondaryText, PromptOptions choices) {
    // Messages are raised through the desktop manager with no parent window.
    return DesktopManager.notifyMessage(null, level, title, primaryText, secondaryText, choices);
  }

  @Override
  protected void doShowMessage(String msg) {
    // An empty message leaves the frame as it is; msg must not be null, since length() is called
    // on it.
    if (msg.length() > 0) {
      messageFrame.setVisible(true);
      messageFrame.setText(msg);
    }
  }

  @Override
  protected void stateChanged(ControllerState previousState, ControllerState newState) {
    // NOP
  }

  @Override
  public String getName() {
    return "Login Controller";
  }

  public void setKeepAliveSession(boolean keepAlive) {
    keepSessionAlive = keepAlive;
  }

  public boolean restartFollowingShutdown() {
    // Both conditions are needed; for example, a profile with a single role/domain combination
    // never restarts, even when keep-alive is on.
    return hasMultipleRoleDomainCombinations && keepSessionAlive;
  }

  /*
   * Returns the parent frame for modal dialogs as follows:
   * If the DesktopFrame is showing (is visible and not iconized) the DesktopFrame is returned.
   * If not, the message frame is returned.
   */
  private JFrame getFrame() {
    // isShowing is false when the desktop frame is hidden or iconified, and in that case the
    // status frame becomes the parent.
    if (DesktopManager.getInstance().getDesktopFrame().isShowing()) {
      return DesktopManager.getInstance().getDesktopFrame();
    }
    return messageFrame;
  }

  @Override
  public void taskStatusChanged(long taskId, TaskStatus status, String message) {
    if (taskId == loginTaskId) {
      if (getState() != ControllerState.DISPOSED) { // notify on any later events
        switch (status) {
          case CANCELLED:
          case FINISHED_ERROR:
            // Cancellation and error are handled alike: the error is shown with the reason, then
            // the application controller is shut down.
            DesktopManager.notifyMessage(null, MessageLevel.ERROR,
                                         "Login Failed!",
                                         "Unable to connect",
                                         "Reason: " + message,
                                         PromptOptions.OK);

            ChmiAccess.getChmiControllerInstance().shutdown();
            loginTaskId = -1;
            break;

          // Success only clears the id; the profile itself arrives through setProfile.
          case FINISHED_SUCCESS:
            loginTaskId = -1;
            break;
          default:
            break;
        }
      }
    }
  }

  public void setCustomisation(Customisation customisation) {
    // The customisation is passed straight on to the application controller.
    ChmiAccess.getChmiControllerInstance().setCustomisation(customisation);
  }
}
