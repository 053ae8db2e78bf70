/*
 * Tests the shared TaskController by launching tasks from the Swing event thread and recording
 * each status report it sends to a stub. RecordingStub marks a report OFF-EDT when it arrives off
 * the event thread and BEFORE-ID when its id differs from the one launch returned, so a wrong
 * thread or early delivery shows up in the expected event list. The first status other than IDLE
 * or RUNNING releases a latch that the tests wait on. WaitingTask polls a release latch and the
 * cancelled flag, so a test decides when it ends. Since the controller is one instance for all
 * tests, waiting tasks are released before a test returns.
 */
package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import selveria.cfmu.chmi.controller.UIControllerStub;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * TaskController: ids, the status reports on the event thread after launch returned, errors, cancel, and the
 * not-forgettable tasks of a stub.
 */
public class TaskControllerTest {

  /** Records the reports (and the stub calls) with their thread and whether the launch had returned the id. */
  private static class RecordingStub implements UIControllerStub {
    /**
     * Stays -1 until launch returns inside the event-thread runnable, so a report handled before
     * that assignment carries a different id and is tagged BEFORE-ID; volatile because it is
     * written on the event thread and read by the test thread.
     */
    volatile long launchedId = -1;
    /**
     * Synchronized because reports may come from any thread while the test thread reads the list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final CountDownLatch ended = new CountDownLatch(1);

    public void taskStatusChanged(long taskId, TaskStatus status, String message) {
      // Both suffixes are empty in the right case, so a correct report reads as "STATUS message",
      // and a null message is appended as the text "null", as in "RUNNING null".
      events.add(status + " " + message + (SwingUtilities.isEventDispatchThread() ? "" : " OFF-EDT")
          + (taskId == launchedId ? "" : " BEFORE-ID"));
      // IDLE and RUNNING are the only statuses treated as not final; any other status counts as
      // the end of the task.
      if (status != TaskStatus.IDLE && status != TaskStatus.RUNNING) {
        ended.countDown();
      }
    }

    public void notifyPrintingStatus(ProcedureStatus status) {
      // The first test expects "call SUCCESS" with no OFF-EDT, so the stub handed to execute must
      // pass the task's calls on to the event thread.
      events.add("call " + status + (SwingUtilities.isEventDispatchThread() ? "" : " OFF-EDT"));
    }

    void awaitEnd() throws InterruptedException {
      // Bounded at 10 seconds so a task that never ends fails the test instead of hanging it.
      assertTrue("task did not end", ended.await(10, TimeUnit.SECONDS));
    }
  }

  /** A task that waits until it is released or cancelled. */
  private static class WaitingTask extends AbstractTask<UIControllerStub> {
    final CountDownLatch release = new CountDownLatch(1);
    final boolean cancellable;
    final boolean forgettable;

    WaitingTask(boolean cancellable, boolean forgettable) {
      super(new UsageContext(null));
      this.cancellable = cancellable;
      this.forgettable = forgettable;
    }

    @Override
    public boolean isCancellable() {
      return cancellable;
    }

    @Override
    public boolean isForgettable() {
      return forgettable;
    }

    @Override
    protected TaskStatus execute(UIControllerStub stub) throws InterruptedException {
      // Wakes every 10 ms, so a cancel is seen within about that time even without a release. It
      // returns FINISHED_SUCCESS even when cancelled, yet the cancel test expects CANCELLED as the
      // last report, so the controller's status wins.
      while (!isCancelled() && !release.await(10, TimeUnit.MILLISECONDS)) {
        // wait
      }
      return TaskStatus.FINISHED_SUCCESS;
    }
  }

  /**
   * Calling launch inside invokeAndWait runs it on the event thread, and the id is stored before
   * the runnable returns, so reports the controller queues to the event thread run after it.
   */
  private static long launchOnEventThread(final AbstractTask<UIControllerStub> task, final RecordingStub stub)
      throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        stub.launchedId = TaskController.getInstance().launch(task, stub);
      }
    });
    return stub.launchedId;
  }

  @Test
  public void statusesReachTheStubOnTheEventThreadAfterLaunchReturnedTheId() throws Exception {
    RecordingStub stub = new RecordingStub();
    AbstractTask<UIControllerStub> task = new AbstractTask<UIControllerStub>(new UsageContext(null)) {
      @Override
      protected TaskStatus execute(UIControllerStub s) {
        s.notifyPrintingStatus(ProcedureStatus.SUCCESS);
        setMessage("done");
        return TaskStatus.FINISHED_WARNINGS;
      }
    };
    long id = launchOnEventThread(task, stub);
    stub.awaitEnd();
    assertEquals(id, task.getId());
    // Trace: IDLE then RUNNING with no message, the task's call, then the returned status with the
    // message set in execute; any OFF-EDT or BEFORE-ID tag would break this equality.
    assertEquals(Arrays.asList("IDLE null", "RUNNING null", "call SUCCESS", "FINISHED_WARNINGS done"), stub.events);
    // The controller still answers the final status after the task has ended.
    assertEquals(TaskStatus.FINISHED_WARNINGS, TaskController.getInstance().getStatus(id));
    WaitingTask second = new WaitingTask(false, true);
    // Released before launch so this task ends at once; only its id, which must differ from the
    // first one, matters here.
    second.release.countDown();
    assertNotEquals(id, launchOnEventThread(second, new RecordingStub()));
  }

  @Test
  public void anExceptionEndsTheTaskInErrorWithItsMessage() throws Exception {
    RecordingStub stub = new RecordingStub();
    long id = launchOnEventThread(new AbstractTask<UIControllerStub>(new UsageContext(null)) {
      @Override
      protected TaskStatus execute(UIControllerStub s) {
        throw new IllegalStateException("no connection");
      }
    }, stub);
    stub.awaitEnd();
    // Index 0 is IDLE and 1 is RUNNING, so index 2 is the final report, carrying the exception's
    // message.
    assertEquals("FINISHED_ERROR no connection", stub.events.get(2));
    assertEquals(TaskStatus.FINISHED_ERROR, TaskController.getInstance().getStatus(id));
  }

  @Test
  public void onlyACancellableTaskInProgressIsCancelled() throws Exception {
    RecordingStub stub = new RecordingStub();
    WaitingTask cancellable = new WaitingTask(true, true);
    long id = launchOnEventThread(cancellable, stub);
    // cancel returns true and the status is CANCELLED at once, before the task thread has noticed.
    assertTrue(TaskController.getInstance().cancel(id));
    assertEquals(TaskStatus.CANCELLED, TaskController.getInstance().getStatus(id));
    stub.awaitEnd();
    assertEquals("CANCELLED null", stub.events.get(stub.events.size() - 1));
    // A second cancel fails because the task is no longer in progress.
    assertFalse(TaskController.getInstance().cancel(id));

    WaitingTask notCancellable = new WaitingTask(false, true);
    long other = launchOnEventThread(notCancellable, new RecordingStub());
    // A task that is not cancellable is refused and keeps running until released on the next line.
    assertFalse(TaskController.getInstance().cancel(other));
    notCancellable.release.countDown();
  }

  @Test
  public void notForgettableTasksInProgressAreThoseOfTheStub() throws Exception {
    RecordingStub stub = new RecordingStub();
    WaitingTask notForgettable = new WaitingTask(false, false);
    WaitingTask forgettable = new WaitingTask(false, true);
    WaitingTask otherStubs = new WaitingTask(false, false);
    launchOnEventThread(notForgettable, stub);
    launchOnEventThread(forgettable, stub);
    launchOnEventThread(otherStubs, new RecordingStub());
    // Only the task that is both not forgettable and launched with this stub; the same kind of
    // task of another stub is left out.
    assertEquals(Collections.<AbstractTask<?>>singletonList(notForgettable),
        TaskController.getInstance().getNotForgettableTasksInProgress(stub));
    notForgettable.release.countDown();
    // The forgettable task of this stub is still waiting, so the latch is released by the end of
    // the not-forgettable one.
    stub.awaitEnd();
    assertTrue(TaskController.getInstance().getNotForgettableTasksInProgress(stub).isEmpty());
    forgettable.release.countDown();
    otherStubs.release.countDown();
  }
}
