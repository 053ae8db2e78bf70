package selveria.cfmu.chmi.desktop;

/**
 * Gives what is saved with a workspace for a component, so that its application can restore it.
 */
public interface RestoreParameterProvider {

  boolean componentHasToBeSaved();

  WorkspaceComponentOwner getOwnerApplication();

  Enum<?> getComponentType();

  RestorableState getRestoreParameters();
}
