// Stand-in for the IEM library's UserRole (selveria.cfmu.common.iem), not available outside the maker.
package selveria.cfmu.common.iem;

/**
 * A role a user may take: key, name and description. Roles are equal when their keys are.
 */
public class UserRole {

  private final String key;

  private final String name;

  private final String description;

  public UserRole(String key, String name, String description) {
    this.key = key;
    this.name = name;
    this.description = description;
  }

  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UserRole && key.equals(((UserRole) o).key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return key;
  }
}
