package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.controller.ControllerStub;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;

/**
 * A unit of work that the {@link TaskController} runs on a worker thread for a controller stub.
 *
 * @param <S> the stub the task calls back (each call runs on the Swing event thread)
 */
public abstract class AbstractTask<S extends ControllerStub> {

  private final UsageContext usageContext;

  private long id = -1;

  private volatile boolean cancelled;

  private volatile String message;

  protected AbstractTask(UsageContext usageContext) {
    this.usageContext = usageContext;
  }

  /** @return the id given by the TaskController, -1 before the launch */
  public final long getId() {
    return id;
  }

  final void setId(long id) {
    this.id = id;
  }

  /** @return the name shown to the user */
  public String getName() {
    return getClass().getSimpleName();
  }

  /** @return true when the frame's message area is cleared as the task is launched */
  public boolean clearMessage() {
    return true;
  }

  /** @return false when a shutdown must not forget this task while it is in progress */
  public boolean isForgettable() {
    return true;
  }

  /** @return true when the task may be cancelled while it is in progress */
  public boolean isCancellable() {
    return false;
  }

  /** @return true once the task was cancelled: its work should stop */
  protected final boolean isCancelled() {
    return cancelled;
  }

  final void cancel() {
    cancelled = true;
  }

  /** Sets the message reported with the end status. */
  protected final void setMessage(String message) {
    this.message = message;
  }

  final String getMessage() {
    return message;
  }

  /**
   * The work, run on a worker thread.
   *
   * @param stub the controller stub; each call on it runs on the Swing event thread
   * @return the end status
   * @throws Exception ends the task as FINISHED_ERROR with the exception's message
   */
  protected abstract TaskStatus execute(S stub) throws Exception;
}
