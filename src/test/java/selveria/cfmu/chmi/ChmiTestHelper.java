package selveria.cfmu.chmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import selveria.cfmu.chmi.desktop.ChmiDesktopFrame;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.view.CuaLogonDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CHMI as its user does, for the tests: as a rule, each run (a test, or a class as a class rule) gets its own
 * user and group folders and no registered application; the program starts through ChmiAccess, logs on through the
 * credentials dialog and ends through File > Quit, the CHMI controller's shutdown then System.exit, which a security
 * manager catches. The rest drives Swing: wait, run on the event thread, find, click, answer a dialog.
 */
public class ChmiTestHelper extends ExternalResource {

  /** What System.exit throws here: the program has ended. */
  private static final class Exit extends SecurityException {
    /**
     * Carries the status so the message shows which exit code the program asked for.
     */
    Exit(int status) {
      super("exit " + status);
    }
  }

  /**
   * Null until the program asks to exit after the last start(). Volatile because the event thread
   * writes it while the test thread polls it.
   */
  private static volatile Integer exitStatus;

  private final TemporaryFolder home = new TemporaryFolder();

  public File home() {
    return home.getRoot();
  }

  @Override
  protected void before() throws Throwable {
    home.create();
    // These folders are per run, so saved workspaces and preferences of one test never reach
    // another.
    System.setProperty("chmi.user.home", home.getRoot().getPath() + "/users");
    System.setProperty("chmi.group.home", home.getRoot().getPath() + "/group");
    System.setProperty("cua.accounts", "stubs/cua-accounts.properties");
    // The static map of registered applications is emptied through reflection, so each run starts
    // with none registered.
    java.lang.reflect.Field applications = ChmiAccess.class.getDeclaredField("applications");
    applications.setAccessible(true);
    ((Map<?, ?>) applications.get(null)).clear();
    // The security manager stays installed until after(), so every System.exit in the run lands in
    // checkExit below.
    System.setSecurityManager(new SecurityManager() {
      // Every other permission is granted: only the exit is intercepted, and after() can still
      // remove the manager.
      @Override
      public void checkPermission(Permission perm) {
      }

      /** The process would end here, and all with it: the controllers, the desktop's focus listener and clock. */
      @Override
      public void checkExit(int status) {
        // The status is recorded before the shutdown, so waitForExit sees it even if the shutdown
        // below throws.
        exitStatus = status;
        ChmiController chmi = ChmiAccess.getChmiControllerInstance();
        if (chmi.getState() != ControllerState.DISPOSED) {
          try {
            // This may call System.exit again, which re-enters checkExit and throws its own Exit.
            chmi.shutdown();
          } catch (Exit e) {
            // its own end
          }
        }
        // Swing sends no WINDOW_CLOSED for a desktop disposed before it ever showed (a failed log-on)
        Window desktop = DesktopManager.getInstance().getDesktopFrame();
        desktop.dispatchEvent(new WindowEvent(desktop, WindowEvent.WINDOW_CLOSED));
        // Throwing keeps the JVM alive: the exception returns to the caller of System.exit, and
        // get() turns it into a normal end.
        throw new Exit(status);
      }
    });
  }

  /** Ends the program as its user does, if the test has not: File > Quit (or, short of a desktop, the shutdown). */
  @Override
  protected void after() {
    try {
      // Nothing is done if the test already ended the program or never started it.
      if (exitStatus == null && ChmiAccess.getChmiControllerInstance() != null) {
        if (DesktopManager.getInstance().getDesktopFrame().isShowing()) {
          click("File", "Quit");
        } else {
          // With no desktop showing there is no menu to click, so the controller is shut down
          // directly on the event thread.
          run(() -> ChmiAccess.getChmiControllerInstance().shutdown());
        }
        waitForExit();
      }
    } catch (Exception e) {
      // after() cannot throw checked exceptions.
      throw new IllegalStateException(e);
    } finally {
      // This runs even if the quit failed, so the next run starts with no security manager and no
      // old home.
      System.setSecurityManager(null);
      home.delete();
    }
  }

  /** Starts CHMI as its main does: the log-on follows. */
  public static void start() throws Exception {
    // Reset on every start, so a second start in one test waits for its own exit and not the
    // previous one.
    exitStatus = null;
    System.clearProperty("cua.session");
    run(ChmiAccess::start);
  }

  /** Fills the two fields of the credentials dialog that shows (a field that is not editable is kept), then OK. */
  public static void logOn(String first, String second) throws Exception {
    CuaLogonDialog dialog = window(CuaLogonDialog.class);
    List<JTextField> fields = all(dialog, JTextField.class);
    run(() -> {
      // A field that cannot be edited or is disabled keeps its preset text.
      if (fields.get(0).isEditable() && fields.get(0).isEnabled()) {
        fields.get(0).setText(first);
      }
      fields.get(1).setText(second);
      // The first button of the button bar is taken as OK. doClick(0) presses it without a visible
      // delay.
      all(dialog.getButtonBar(), AbstractButton.class).get(0).doClick(0);
    });
  }

  /** The desktop frame, once it shows. */
  public static ChmiDesktopFrame desktop() throws Exception {
    waitFor(() -> DesktopManager.getInstance().getDesktopFrame().isShowing());
    return DesktopManager.getInstance().getDesktopFrame();
  }

  public static void waitForExit() throws Exception {
    waitFor(() -> exitStatus != null);
    assertEquals(Integer.valueOf(0), exitStatus);
  }

  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 50 ms, up to 300 times (about 15 s), then checks once more and fails with "timed
    // out".
    for (int i = 0; (i < 300) && !get(condition); i++) {
      Thread.sleep(50);
    }
    assertTrue("timed out", get(condition));
  }

  public static void run(Runnable work) throws Exception {
    get(() -> {
      work.run();
      return null;
    });
  }

  /** Does the work on the event thread and waits for it; the program's end (System.exit) ends it too. */
  public static <T> T get(Callable<T> work) throws Exception {
    // A FutureTask is used so that an exception thrown on the event thread reaches the test thread
    // through get().
    FutureTask<T> task = new FutureTask<T>(work);
    SwingUtilities.invokeLater(task);
    try {
      // If the event thread stays blocked for 20 s, a TimeoutException is thrown. A modal dialog
      // blocks it until answered, so answer() must run first.
      return task.get(20, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // An Exit means the work ended the program. That is the expected end of Quit, so null is
      // returned.
      if (e.getCause() instanceof Exit) {
        return null;
      }
      throw e;
    }
  }

  /** The components of the type inside the parent, menus too, the nearest first. */
  public static <T> List<T> all(Container parent, Class<T> type) {
    List<T> found = new ArrayList<T>();
    // Breadth-first walk: the list grows as it is read. Index 0 is the parent itself and is never
    // returned.
    List<Component> inside = new ArrayList<Component>(Arrays.asList(parent));
    for (int i = 0; i < inside.size(); i++) {
      Component child = inside.get(i);
      if (i > 0 && type.isInstance(child)) {
        found.add(type.cast(child));
      }
      // A JMenu keeps its items in its popup, not as its own components, so getMenuComponents is
      // needed to reach them.
      inside.addAll(Arrays.asList(child instanceof JMenu ? ((JMenu) child).getMenuComponents()
          : child instanceof Container ? ((Container) child).getComponents() : new Component[0]));
    }
    return found;
  }

  /** The first component of the type inside the parent with this text, title or action name (any: null), or null. */
  public static <T extends Component> T find(Container parent, Class<T> type, String text) {
    for (T found : all(parent, type)) {
      Action action = found instanceof AbstractButton ? ((AbstractButton) found).getAction() : null;
      // A null text matches the first component of the type. Otherwise the text must equal the
      // button text, its action's NAME, or an internal frame title.
      if ((text == null) || (found instanceof AbstractButton && text.equals(((AbstractButton) found).getText()))
          || (action != null && text.equals(action.getValue(Action.NAME)))
          || (found instanceof JInternalFrame && text.equals(((JInternalFrame) found).getTitle()))) {
        return found;
      }
    }
    return null;
  }

  /** The button or menu item at the end of the path of texts, each inside the one before, or null. */
  public static AbstractButton item(Container root, String... path) {
    Container found = root;
    for (String text : path) {
      // Each step searches inside the one found before. A JMenu is both a button and a container.
      // The first missing step makes the rest null.
      found = (found == null) ? null : find(found, AbstractButton.class, text);
    }
    return (AbstractButton) found;
  }

  /** Clicks the button at the end of the path on the event thread, and waits for what it does. */
  public static void click(Container root, String... path) throws Exception {
    AbstractButton button = item(root, path);
    // If a step is missing, the message names the path.
    assertNotNull(Arrays.toString(path), button);
    run(() -> button.doClick(0));
  }

  /** Clicks the desktop's menu item at the end of the path. */
  public static void click(String... path) throws Exception {
    click(DesktopManager.getInstance().getDesktopFrame().getJMenuBar(), path);
  }

  /** The showing window of the type, once it shows. */
  public static <T extends Window> T window(Class<T> type) throws Exception {
    List<T> found = new ArrayList<T>();
    // Polls until a showing window of the type exists. found may collect it more than once across
    // checks, and the first is returned.
    waitFor(() -> {
      for (Window window : Window.getWindows()) {
        if (type.isInstance(window) && window.isShowing()) {
          // add() always returns true, so the condition holds once a window is taken.
          return found.add(type.cast(window));
        }
      }
      return false;
    });
    return found.get(0);
  }

  /**
   * Answers, from another thread, the next dialog with this title (any: null) that has one of the buttons (if any):
   * does the work on it (unless null), then clicks the first of the buttons it has. Join the thread to wait for it.
   */
  public static Thread answer(String title, Consumer<JDialog> work, String... buttons) {
    Thread thread = new Thread(() -> {
      // Tries every 50 ms, up to 400 times (about 20 s). If no dialog matches, it gives up
      // silently.
      for (int i = 0; i < 400; i++) {
        for (Window window : Window.getWindows()) {
          if (window instanceof JDialog && window.isShowing()
              && (title == null || title.equals(((JDialog) window).getTitle()))) {
            AbstractButton button = null;
            for (String text : buttons) {
              // Buttons are tried in the order given: the first one the dialog has is chosen.
              button = (button != null) ? button : item((JDialog) window, text);
            }
            // A dialog with none of the buttons is passed over, unless no buttons were asked for.
            if (buttons.length == 0 || button != null) {
              AbstractButton chosen = button;
              // Both the work and the click run on the event thread. The thread ends once they are
              // queued, not done.
              SwingUtilities.invokeLater(() -> {
                if (work != null) {
                  work.accept((JDialog) window);
                }
                if (chosen != null) {
                  chosen.doClick(0);
                }
              });
              return;
            }
          }
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          return;
        }
      }
    });
    // Daemon, so a dialog that never comes cannot hold the JVM open.
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /** Chooses the file, and the filter with this description unless null, in the next file chooser. */
  public static void choose(File file, String filter) {
    answer(null, dialog -> {
      JFileChooser chooser = find(dialog, JFileChooser.class, null);
      for (FileFilter choosable : chooser.getChoosableFileFilters()) {
        // The filter whose description matches is chosen. A null description matches nothing, so
        // the current filter stays.
        chooser.setFileFilter(choosable.getDescription().equals(filter) ? choosable : chooser.getFileFilter());
      }
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }
}
