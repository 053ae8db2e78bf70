/*
 * Holds one saved workspace as a name and its list of components, both fixed at construction.
 */
package selveria.cfmu.chmi.desktop;

import java.util.List;

/**
 * A saved workspace: its name and its components.
 */
public class RestorableWorkspace {

  private final List<RestorableWorkspaceComponent> components;

  private final String name;

  public RestorableWorkspace(List<RestorableWorkspaceComponent> components, String name) {
    this.components = components;
    this.name = name;
  }

  /**
   * Returns the very list given to the constructor, so changes made to that list show here.
   */
  public List<RestorableWorkspaceComponent> getComponents() {
    return components;
  }

  public String getName() {
    return name;
  }
}
