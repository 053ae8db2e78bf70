package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.controller.ControllerStub;
import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.TaskStatus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

/**
 * Runs the tasks of the controllers, each on its own worker thread. A task calls its stub through a proxy that runs
 * every call on the Swing event thread and waits for it. The status changes (IDLE, RUNNING, then the end status)
 * are reported to the stub on the event thread too, and only once launch has returned the task's id.
 */
public final class TaskController {

  private static final TaskController INSTANCE = new TaskController();

  private long lastId;

  private final Map<Long, TaskStatus> statuses = new HashMap<Long, TaskStatus>();

  /** The tasks in progress, with the stub each was launched for. */
  private final Map<AbstractTask<?>, ControllerStub> inProgress = new HashMap<AbstractTask<?>, ControllerStub>();

  private TaskController() {
  }

  public static TaskController getInstance() {
    return INSTANCE;
  }

  /**
   * Launches the task on a worker thread.
   *
   * @return the id of the task
   */
  public <S extends ControllerStub> long launch(final AbstractTask<S> task, final S stub) {
    final long id;
    synchronized (this) {
      id = ++lastId;
      task.setId(id);
      statuses.put(id, TaskStatus.IDLE);
      inProgress.put(task, stub);
    }
    final CountDownLatch launched = new CountDownLatch(1);
    Thread worker = new Thread("Task " + id + ": " + task.getName()) {
      @Override
      public void run() {
        try {
          launched.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        report(stub, id, TaskStatus.IDLE, null);
        TaskStatus end = null;
        String message = null;
        if (setRunning(task)) {
          report(stub, id, TaskStatus.RUNNING, null);
          try {
            end = task.execute(eventThreadProxy(stub));
            message = task.getMessage();
          } catch (Throwable t) {
            end = TaskStatus.FINISHED_ERROR;
            message = t.getMessage() != null ? t.getMessage() : t.toString();
          }
        }
        synchronized (TaskController.this) {
          if (task.isCancelled()) {
            end = TaskStatus.CANCELLED;
            message = task.getMessage();
          }
          statuses.put(id, end);
          inProgress.remove(task);
        }
        report(stub, id, end, message);
      }
    };
    worker.setDaemon(true);
    worker.start();
    launched.countDown();
    return id;
  }

  /** @return the status of the task, null for an unknown id */
  public synchronized TaskStatus getStatus(long taskId) {
    return statuses.get(taskId);
  }

  /**
   * Cancels the task when it is cancellable and still in progress; the task ends as soon as its work stops.
   *
   * @return true when the task is now CANCELLED
   */
  public synchronized boolean cancel(long taskId) {
    for (AbstractTask<?> task : inProgress.keySet()) {
      if (task.getId() == taskId && task.isCancellable() && !task.isCancelled()) {
        task.cancel();
        statuses.put(taskId, TaskStatus.CANCELLED);
        return true;
      }
    }
    return false;
  }

  /** @return the not-forgettable tasks launched for the stub that are still IDLE or RUNNING */
  public synchronized List<AbstractTask<?>> getNotForgettableTasksInProgress(ControllerStub stub) {
    List<AbstractTask<?>> result = new ArrayList<AbstractTask<?>>();
    for (Map.Entry<AbstractTask<?>, ControllerStub> entry : inProgress.entrySet()) {
      AbstractTask<?> task = entry.getKey();
      if (entry.getValue() == stub && !task.isForgettable() && !task.isCancelled()) {
        result.add(task);
      }
    }
    return result;
  }

  /** @return false when the task was cancelled before it could run */
  private synchronized boolean setRunning(AbstractTask<?> task) {
    if (task.isCancelled()) {
      return false;
    }
    statuses.put(task.getId(), TaskStatus.RUNNING);
    return true;
  }

  private static void report(final ControllerStub stub, final long id, final TaskStatus status, final String message) {
    try {
      onEventThread(new Runnable() {
        public void run() {
          stub.taskStatusChanged(id, status, message);
        }
      });
    } catch (InvocationTargetException e) {
      LoggerAccess.getLogger().log("Task status " + status + " not handled", e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** @return a proxy of every interface of the stub that runs each call on the event thread and waits */
  @SuppressWarnings("unchecked")
  private static <S extends ControllerStub> S eventThreadProxy(final S stub) {
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
    for (Class<?> c = stub.getClass(); c != null; c = c.getSuperclass()) {
      addInterfaces(c, interfaces);
    }
    return (S) Proxy.newProxyInstance(stub.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
        new InvocationHandler() {
          public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
            final Object[] resultAndThrown = new Object[2];
            onEventThread(new Runnable() {
              public void run() {
                try {
                  resultAndThrown[0] = method.invoke(stub, args);
                } catch (InvocationTargetException e) {
                  resultAndThrown[1] = e.getCause();
                } catch (IllegalAccessException e) {
                  resultAndThrown[1] = e;
                }
              }
            });
            if (resultAndThrown[1] != null) {
              throw (Throwable) resultAndThrown[1];
            }
            return resultAndThrown[0];
          }
        });
  }

  private static void addInterfaces(Class<?> c, Set<Class<?>> interfaces) {
    for (Class<?> i : c.getInterfaces()) {
      if (interfaces.add(i)) {
        addInterfaces(i, interfaces);
      }
    }
  }

  private static void onEventThread(Runnable work) throws InterruptedException, InvocationTargetException {
    if (SwingUtilities.isEventDispatchThread()) {
      work.run();
    } else {
      SwingUtilities.invokeAndWait(work);
    }
  }
}
