/*
 * Records one saved workspace component with what is needed to recreate it: its type, restore
 * parameters and bounds and states match the arguments of an application controller's
 * restoreWorkspaceComponent, and the owner picks which application receives them.
 */
package selveria.cfmu.chmi.desktop;

import selveria.cfmu.chmi.model.BoundsAndStates;

/**
 * A saved workspace component: its owner application, its type, its parameters and its bounds and states.
 */
public class RestorableWorkspaceComponent {

  private final WorkspaceComponentOwner owner;

  private final Enum<?> componentType;

  private final RestorableState parameters;

  private final BoundsAndStates boundsAndStates;

  public RestorableWorkspaceComponent(WorkspaceComponentOwner owner, Enum<?> componentType, RestorableState parameters,
                                      BoundsAndStates boundsAndStates) {
    this.owner = owner;
    this.componentType = componentType;
    this.parameters = parameters;
    this.boundsAndStates = boundsAndStates;
  }

  /**
   * The same enum ChmiAccess uses as the key of each registered application factory.
   */
  public WorkspaceComponentOwner getOwner() {
    return owner;
  }

  public Enum<?> getComponentType() {
    return componentType;
  }

  public RestorableState getParameters() {
    return parameters;
  }

  public BoundsAndStates getBoundsAndStates() {
    return boundsAndStates;
  }
}
