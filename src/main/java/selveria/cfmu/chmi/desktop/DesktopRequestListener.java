package selveria.cfmu.chmi.desktop;

import selveria.cfmu.chmi.controller.Controller;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.preference.PreferenceKey;

import javax.swing.JPanel;

/**
 * This interface serves as a request for specific dialogs (at command/task level) to be displayed.
 */
public interface DesktopRequestListener {
  
  /** Launches the about GUI dialog. */
  void showAboutDialog();
  
  /**
   * @return a {@link JPanel} containing the selectable AIRAC cycles and the button for setting the AIRAC cycle.
   */
  JPanel getAiracCyclePanel();
  
  /**
   * Restore the workspace component of a given type within the desktop, using the saved parameters and bounds/ states.
   * 
   * @param owner the workspace component owner.
   * @param componentType the type of component to restore.
   * @param parameters the parameters saved with the workspace component.
   * @param boundsAndStates the bounds and states object.
   * @return the controller with restored component. 
   */
  Controller restoreWorkspaceComponent(WorkspaceComponentOwner owner, Enum<?> componentType, RestorableState parameters, BoundsAndStates boundsAndStates);

  /**
   * @param owner the workspace component owner
   * @param parameters the parameters saved with the workspace component.
   * @return true if the parameters are part of a session restore file that is of type "Archive".
   */
  boolean isArchive(WorkspaceComponentOwner owner, RestorableState parameters);

  /**
   * Show preference dialog for the given preference key.
   * 
   * @param key the preference key to set as preference to show.
   */
  void showPreferenceDialog(PreferenceKey<?> key);
}
