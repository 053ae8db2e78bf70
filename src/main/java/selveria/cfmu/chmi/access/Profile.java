package selveria.cfmu.chmi.access;

/**
 * The profile of the logged-on user: user name, role and domain.
 */
public class Profile {

  private final String userName;

  private final String role;

  private final String domain;

  public Profile(String userName, String role, String domain) {
    this.userName = userName;
    this.role = role;
    this.domain = domain;
  }

  public String getUserName() {
    return userName;
  }

  public String getRole() {
    return role;
  }

  public String getDomain() {
    return domain;
  }
}
