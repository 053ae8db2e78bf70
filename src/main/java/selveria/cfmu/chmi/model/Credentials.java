package selveria.cfmu.chmi.model;

/**
 * The user name and secret (password, passcode or PIN) entered at log-on.
 */
public class Credentials {

  private final String userName;

  private final String secret;

  public Credentials(String userName, String secret) {
    this.userName = userName;
    this.secret = secret;
  }

  public String getUserName() {
    return userName;
  }

  public String getSecret() {
    return secret;
  }
}
