package selveria.cfmu.chmi.model;

/**
 * A role and the domain it is used in, as selected at log-on.
 */
public class RoleDomain {

  private final String roleKey;

  private final String domainId;

  public RoleDomain(String roleKey, String domainId) {
    this.roleKey = roleKey;
    this.domainId = domainId;
  }

  public String getRoleKey() {
    return roleKey;
  }

  public String getDomainId() {
    return domainId;
  }
}
