package selveria.cfmu.chmi.controller;

/**
 * The controller of the log-on.
 */
public interface LogonController extends Controller, LogonControllerStub {

  /** @return true when CHMI starts again at the role choice after its shutdown */
  boolean restartFollowingShutdown();
}
