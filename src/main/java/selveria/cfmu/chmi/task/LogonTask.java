package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.LogonControllerStub;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.model.RoleDomain;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.common.iem.UserRole;
import selveria.cfmu.cua.logon.SignInService;
import selveria.cfmu.cua.logon.SignInService.Answer;

import java.util.List;
import java.util.Map;

/**
 * Logs the user on to the CUA sign-in service: the proxy log-on when the service asks for it, the credentials
 * (password, or SecurID passcode when the setting chmi.logon.method is securid; three tries), the next passcode or
 * new PIN when the service asks for them, then the role and domain, and the profile. A session kept alive from the
 * last log-on of this run asks no credentials. A cancelled or failed log-on is reported to the stub, and the task
 * ends with warnings.
 */
public class LogonTask extends AbstractTask<LogonControllerStub> {

  private static final int MAX_TRIES = 3;

  private static final String PROXY_LOG_ON = "Proxy log-on (before your own)";

  public LogonTask(UsageContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "Log on";
  }

  @Override
  protected TaskStatus execute(LogonControllerStub stub) throws Exception {
    SignInService service = new SignInService();
    String userName = service.getKeptAliveSession();
    if (userName == null) {
      if (service.isProxyRequired() && logOn(stub, service, true) == null) {
        return TaskStatus.FINISHED_WARNINGS;
      }
      userName = logOn(stub, service, false);
      if (userName == null) {
        return TaskStatus.FINISHED_WARNINGS;
      }
    }

    Map<UserRole, List<String>> roles = service.getRoles(userName);
    int pairs = 0;
    RoleDomain roleDomain = null;
    for (Map.Entry<UserRole, List<String>> role : roles.entrySet()) {
      for (String domain : role.getValue()) {
        pairs++;
        roleDomain = new RoleDomain(role.getKey().getKey(), domain);
      }
    }
    if (pairs == 0) {
      return failed(stub, "No role for user " + userName);
    } else if (pairs > 1) {
      roleDomain = stub.selectRoleAndDomain(roles);
      if (roleDomain == null) {
        return cancelled(stub);
      }
    }

    stub.setKeepAliveSession(service.isSessionKeptAlive(userName));
    stub.setProfile(new Profile(userName, roleDomain.getRoleKey(), roleDomain.getDomainId()), pairs > 1);
    stub.validateCertificates();
    stub.setCustomisation(service.getCustomisation(userName));
    stub.loginSucceeded();
    return TaskStatus.FINISHED_SUCCESS;
  }

  /**
   * Asks the credentials until the service accepts them.
   *
   * @return the accepted user name, null when the log-on was cancelled or failed (already reported)
   */
  private String logOn(LogonControllerStub stub, SignInService service, boolean proxy) {
    boolean securId = "securid".equalsIgnoreCase(System.getProperty("chmi.logon.method"));
    String message = null;
    String userName = null;
    for (int tries = 0; tries < MAX_TRIES; tries++) {
      Credentials credentials = proxy
          ? stub.showProxyPasswordDialog(PROXY_LOG_ON + (message == null ? "" : ": " + message), userName, true)
          : securId ? stub.showAcePasscodeDialog(message, userName, true)
          : stub.showWWWPasswordDialog(message, userName, true);
      if (credentials == null) {
        cancelled(stub);
        return null;
      }
      userName = credentials.getUserName();
      Answer answer = proxy ? service.proxyLogOn(userName, credentials.getSecret())
          : service.logOn(userName, credentials.getSecret());
      if (answer == Answer.NEXT_PASSCODE) {
        credentials = stub.showAceNextPasscodeDialog(answer.getReason(), userName, true);
        answer = credentials == null ? null : service.nextPasscode(userName, credentials.getSecret());
      } else if (answer == Answer.NEW_PIN) {
        String pin = askNewPin(stub, answer.getReason());
        answer = pin == null ? null : service.newPin(userName, pin);
      }
      if (answer == null) {
        cancelled(stub);
        return null;
      } else if (answer == Answer.ACCEPTED) {
        return userName;
      } else if (answer == Answer.UNKNOWN_USER) {
        failed(stub, answer.getReason() + " " + userName);
        return null;
      }
      message = answer.getReason();
    }
    failed(stub, message + " (" + MAX_TRIES + " tries)");
    return null;
  }

  /** @return the new PIN, asked until both fields match; null when cancelled */
  private String askNewPin(LogonControllerStub stub, String message) {
    while (true) {
      Credentials pins = stub.showAceNewPincodeDialog(message, true);
      if (pins == null) {
        return null;
      } else if (pins.getSecret().length() > 0 && pins.getSecret().equals(pins.getUserName())) {
        return pins.getSecret();
      }
      message = pins.getSecret().equals(pins.getUserName()) ? "Enter a new PIN code"
          : "The two PIN codes differ: enter the new PIN code twice";
    }
  }

  private TaskStatus failed(LogonControllerStub stub, String reason) {
    setMessage(reason);
    stub.loginFailed(reason);
    return TaskStatus.FINISHED_WARNINGS;
  }

  private TaskStatus cancelled(LogonControllerStub stub) {
    setMessage("Log-on cancelled");
    stub.loginCancelled();
    return TaskStatus.FINISHED_WARNINGS;
  }
}
