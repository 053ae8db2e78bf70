package selveria.cfmu.chmi;

import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.AbstractApplicationController;
import selveria.cfmu.chmi.controller.Controller;
import selveria.cfmu.chmi.controller.IControllerStateListener;
import selveria.cfmu.chmi.controller.LogonControllerImpl;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.WorkspaceComponentOwner;
import selveria.cfmu.chmi.model.ControllerState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * The start of CHMI: creates the CHMI controller, the desktop and the log-on, and keeps the user's profile.
 */
public final class ChmiAccess {

  /** The applications to register with each new CHMI controller, by the owner of their workspace components. */
  private static final Map<WorkspaceComponentOwner, Callable<AbstractApplicationController<?>>> applications =
      new LinkedHashMap<WorkspaceComponentOwner, Callable<AbstractApplicationController<?>>>();

  private static ChmiController chmiController;

  private static Profile profile;

  private ChmiAccess() {
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        start();
      }
    });
  }

  /**
   * Adds an application, created for each new CHMI controller, before {@link #main(String[])}.
   */
  public static void addApplication(WorkspaceComponentOwner owner, Callable<AbstractApplicationController<?>> factory) {
    applications.put(owner, factory);
  }

  /**
   * Creates a new CHMI controller with the desktop, the log-on and the applications, and starts it (on the event
   * thread).
   */
  static void start() {
    chmiController = new ChmiController();
    chmiController.setControllerStub(chmiController);
    DesktopManager.initialize(chmiController);
    final LogonControllerImpl logonController = new LogonControllerImpl();
    logonController.setControllerStub(logonController);
    chmiController.registerLogonController(logonController);
    for (Map.Entry<WorkspaceComponentOwner, Callable<AbstractApplicationController<?>>> entry : applications.entrySet()) {
      try {
        AbstractApplicationController<?> application = entry.getValue().call();
        chmiController.registerApplication(entry.getKey(), application);
      } catch (Exception e) {
        throw new IllegalStateException("Cannot create the application " + entry.getKey(), e);
      }
    }
    chmiController.addStateListener(new IControllerStateListener<Controller>() {
      public void stateChanged(Controller controller, ControllerState previousState, ControllerState newState) {
        // once shut down, the program ends, or starts again at the role choice
        if (newState == ControllerState.DISPOSED) {
          if (logonController.restartFollowingShutdown()) {
            main(null);
          } else {
            System.exit(0);
          }
        }
      }

      public void propertyChanged(Controller controller) {
      }
    });
    chmiController.start(null);
  }

  public static ChmiController getChmiControllerInstance() {
    return chmiController;
  }

  public static Profile getProfile() {
    return profile;
  }

  public static void setProfile(Profile profile) {
    ChmiAccess.profile = profile;
  }
}
