// Stand-in for the IEM library's Customisation (selveria.cfmu.custom.iem), which the CUA sign-in service gives for
// the logged-on user; not available outside the maker.
package selveria.cfmu.custom.iem;

/**
 * What the sign-in service gives for the user: the user's full name and organisation.
 */
public class Customisation {

  private final String userName;

  private final String fullName;

  private final String organisation;

  public Customisation(String userName, String fullName, String organisation) {
    this.userName = userName;
    this.fullName = fullName;
    this.organisation = organisation;
  }

  public String getUserName() {
    return userName;
  }

  public String getFullName() {
    return fullName;
  }

  public String getOrganisation() {
    return organisation;
  }
}
