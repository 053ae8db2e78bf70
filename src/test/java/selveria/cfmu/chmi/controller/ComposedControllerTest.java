/*
 * Checks the order of state changes across an application controller and the children it
 * registers, and how a shutdown request is answered. Child and Application append "name STATE"
 * strings to the shared events list as their states change. shutdownListener keeps the status of
 * the last shutdown it was told about. Each test builds its own controllers, calls start and
 * prepareShutdown, then compares events and the status. Events is cleared between phases, so each
 * assertion sees the changes of one phase only.
 */
package selveria.cfmu.chmi.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.IProcedureStatusListener;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * An application controller with two children, as applications join them: start, a cancelled shutdown, a shutdown.
 */
public class ComposedControllerTest {

  /**
   * Shared by every controller in a test, so one list holds the order of changes across all of
   * them; the expected lists below read as that cross-controller order.
   */
  private final List<String> events = new ArrayList<String>();

  /**
   * Stays null until shutdownListener is called; the tests read it right after prepareShutdown or
   * shutdown returns, so they rely on the listener being called before that return.
   */
  private ProcedureStatus shutdownStatus;

  private final IProcedureStatusListener shutdownListener = new IProcedureStatusListener() {
    public void procedureCompleted(ProcedureStatus status) {
      shutdownStatus = status;
    }
  };

  /** A child that records its states and refuses to shut down when told to. */
  private class Child extends AbstractController<ControllerStub> {

    private final String name;

    /**
     * Set by the test between phases; canAttemptShutdown returns its negation, so true makes this
     * child veto the shutdown.
     */
    private boolean refuseShutdown;

    Child(String name) {
      this.name = name;
      // The child passes itself as its own stub, so no separate stub object is needed.
      setControllerStub(this);
    }

    @Override
    protected boolean canAttemptShutdown() {
      return !refuseShutdown;
    }

    @Override
    protected void stateChanged(ControllerState previousState, ControllerState newState) {
      // Records only the new state; the previous one is not needed for the expected order.
      events.add(name + " " + newState);
    }

    @Override
    protected PromptChoices doNotifyMessage(MessageLevel level, String title, String primaryText, String secondaryText,
                                            PromptOptions choices) {
      // Every prompt is answered OK without showing anything, and doShowMessage below drops its
      // text, so the controllers run without a user interface.
      return PromptChoices.OK;
    }

    @Override
    protected void doShowMessage(String msg) {
    }

    public String getName() {
      return name;
    }
  }

  private class Application extends AbstractApplicationController<ApplicationControllerStub> {

    /**
     * Children are registered in the order given; the expected lists show them started in that
     * order and disposed in reverse.
     */
    Application(Child... children) {
      setControllerStub(this);
      for (Child child : children) {
        registerChildController(child);
      }
    }

    @Override
    protected void stateChanged(ControllerState previousState, ControllerState newState) {
      events.add("application " + newState);
    }

    @Override
    public String getName() {
      return "application";
    }
  }

  /**
   * Start runs first, then second, then the application. A veto from first cancels the shutdown
   * and returns all three to RUNNING, first to last. Without the veto, SUCCESS is reported and
   * shutdown disposes second, then first, then the application.
   */
  @Test
  public void childrenStartFirstAndShutDownLastToFirstAndAllResumeAfterACancelledShutdown() {
    Child first = new Child("first");
    Child second = new Child("second");
    Application application = new Application(first, second);
    // No listener is given to start; only the recorded states are checked.
    application.start(null);
    assertEquals(Arrays.asList("first RUNNING", "second RUNNING", "application RUNNING"), events);

    events.clear();
    // First is the last controller asked, so the veto comes only after all three have entered
    // WAITING_FOR_DISPOSAL; the expected list then shows each of them resume.
    first.refuseShutdown = true;
    application.prepareShutdown(shutdownListener);
    assertEquals(ProcedureStatus.CANCELLED, shutdownStatus);
    assertEquals(Arrays.asList("application WAITING_FOR_DISPOSAL", "second WAITING_FOR_DISPOSAL",
        "first WAITING_FOR_DISPOSAL", "first RUNNING", "second RUNNING", "application RUNNING"), events);

    events.clear();
    first.refuseShutdown = false;
    application.prepareShutdown(shutdownListener);
    application.shutdown();
    assertEquals(ProcedureStatus.SUCCESS, shutdownStatus);
    assertEquals(Arrays.asList("application WAITING_FOR_DISPOSAL", "second WAITING_FOR_DISPOSAL",
        "first WAITING_FOR_DISPOSAL", "second DISPOSED", "first DISPOSED", "application DISPOSED"), events);
  }

  @Test
  public void aSecondShutdownWhileOneIsPendingIsRefusedAndTheFirstCallerIsTold() {
    // The empty doPrepareShutdown leaves the controller waiting with no status sent, as a shutdown
    // that completes later would.
    Child pending = new Child("pending") {
      @Override
      protected void doPrepareShutdown() {
        // completes later
      }
    };
    pending.start(null);
    pending.prepareShutdown(shutdownListener);
    List<ProcedureStatus> second = new ArrayList<ProcedureStatus>();
    try {
      // second::add would collect any status sent to this second caller; the call must throw
      // instead.
      pending.prepareShutdown(second::add);
      fail();
    } catch (IllegalStateException e) {
      assertEquals("Controller is already waiting for disposal", e.getMessage());
    }

    // Completing the pending shutdown by hand must reach only the first listener; the empty second
    // list shows that the refused caller was never registered.
    pending.notifyShutdownStatus(ProcedureStatus.SUCCESS);
    assertEquals(ProcedureStatus.SUCCESS, shutdownStatus);
    assertEquals(Arrays.asList(), second);
  }
}
