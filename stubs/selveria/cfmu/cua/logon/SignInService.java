// Stand-in for the CUA sign-in service (the NM authentication server CHMI logs on to), not available outside the
// maker. It answers from an accounts file named by the system property cua.accounts (a sample:
// stubs/cua-accounts.properties, which describes the format).
package selveria.cfmu.cua.logon;

import selveria.cfmu.common.iem.UserRole;
import selveria.cfmu.custom.iem.Customisation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The CUA sign-in service: checks credentials, gives the user's roles with their domains, the customisation and
 * whether the session is kept alive. A kept-alive session is remembered for the rest of the run (system property
 * cua.session), so a restarted CHMI logs on again without credentials.
 */
public class SignInService {

  public static final String ACCOUNTS_PROPERTY = "cua.accounts";

  public static final String SESSION_PROPERTY = "cua.session";

  /** The answers to a log-on attempt, with the reason shown to the user. */
  public enum Answer {
    ACCEPTED(null),
    REJECTED("Wrong user name, password or passcode"),
    UNKNOWN_USER("Unknown user"),
    NEXT_PASSCODE("Wait for the token code to change, then enter the next passcode"),
    NEW_PIN("A new PIN code is required");

    private final String reason;

    private Answer(String reason) {
      this.reason = reason;
    }

    public String getReason() {
      return reason;
    }
  }

  private final Properties accounts = new Properties();

  /** What log-ons changed during this run (a new PIN), over the accounts file. */
  private static final Properties changes = new Properties();

  /**
   * Connects to the service: reads the accounts file.
   *
   * @throws IOException when the file is not set or cannot be read
   */
  public SignInService() throws IOException {
    String file = System.getProperty(ACCOUNTS_PROPERTY);
    if (file == null) {
      throw new IOException("No CUA accounts file: the setting " + ACCOUNTS_PROPERTY + " is not set");
    }
    InputStream in = new FileInputStream(file);
    try {
      accounts.load(in);
    } finally {
      in.close();
    }
  }

  /** @return true when a proxy log-on must come first */
  public boolean isProxyRequired() {
    return accounts.getProperty("proxy.user") != null;
  }

  public Answer proxyLogOn(String userName, String password) {
    boolean accepted = userName.equals(accounts.getProperty("proxy.user"))
        && password.equals(accounts.getProperty("proxy.password"));
    return accepted ? Answer.ACCEPTED : Answer.REJECTED;
  }

  /** Checks the password or passcode; may ask for the next passcode or a new PIN. */
  public Answer logOn(String userName, String secret) {
    String expected = get(userName, "secret");
    if (expected == null) {
      return Answer.UNKNOWN_USER;
    } else if (!expected.equals(secret)) {
      return Answer.REJECTED;
    } else if (get(userName, "nextPasscode") != null) {
      return Answer.NEXT_PASSCODE;
    } else if (Boolean.parseBoolean(get(userName, "newPin"))) {
      return Answer.NEW_PIN;
    }
    return accepted(userName);
  }

  public Answer nextPasscode(String userName, String passcode) {
    return passcode.equals(get(userName, "nextPasscode")) ? accepted(userName) : Answer.REJECTED;
  }

  /** The new PIN becomes the user's secret for the rest of the run, and no new PIN is asked again. */
  public Answer newPin(String userName, String pin) {
    changes.setProperty("user." + userName + ".secret", pin);
    changes.setProperty("user." + userName + ".newPin", "false");
    return accepted(userName);
  }

  /** @return the user of the session kept alive from the last log-on of this run, or null */
  public String getKeptAliveSession() {
    String userName = System.getProperty(SESSION_PROPERTY);
    return userName != null && isSessionKeptAlive(userName) ? userName : null;
  }

  public boolean isSessionKeptAlive(String userName) {
    return Boolean.parseBoolean(get(userName, "keepAlive"));
  }

  /** @return the user's roles, each with its domains, in the file's order */
  public Map<UserRole, List<String>> getRoles(String userName) {
    Map<UserRole, List<String>> roles = new LinkedHashMap<UserRole, List<String>>();
    String spec = get(userName, "roles");
    if (spec == null) {
      return roles;
    }
    for (String roleDomains : spec.split(";")) {
      String[] keyAndDomains = roleDomains.split(":");
      String key = keyAndDomains[0].trim();
      String[] nameAndDescription = (accounts.getProperty("role." + key, key) + "|").split("\\|", 3);
      List<String> domains = new ArrayList<String>();
      for (String domain : keyAndDomains[1].split(",")) {
        domains.add(domain.trim());
      }
      roles.put(new UserRole(key, nameAndDescription[0], nameAndDescription[1]), domains);
    }
    return roles;
  }

  public Customisation getCustomisation(String userName) {
    return new Customisation();
  }

  private Answer accepted(String userName) {
    if (isSessionKeptAlive(userName)) {
      System.setProperty(SESSION_PROPERTY, userName);
    }
    return Answer.ACCEPTED;
  }

  private String get(String userName, String field) {
    String key = "user." + userName + "." + field;
    return changes.getProperty(key, accounts.getProperty(key));
  }
}
