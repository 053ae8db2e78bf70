/*
 * Wraps one flight table child in a desktop frame and saves it with the workspace. The constructor
 * builds the table at once. doSelfStart then launches the frame, sets the title, actions and
 * bounds, starts the children, and loads the preferred number of flights. The title follows the
 * aerodrome field through a document listener. The print actions and Save as PDF all go through
 * print, with "-awt", "-screen" or "-pdf", and each ends in doPrint. getRestoreParameters saves
 * the aerodrome text, which ExampleApplication.restoreWorkspaceComponent later passes back to
 * open.
 */
package selveria.cfmu.chmi.example;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.controller.AbstractComposedUIController;
import selveria.cfmu.chmi.controller.UIControllerStub;
import selveria.cfmu.chmi.desktop.ActionPublicationDestination;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.DesktopMenu;
import selveria.cfmu.chmi.desktop.FrameAdapter;
import selveria.cfmu.chmi.desktop.RestorableState;
import selveria.cfmu.chmi.desktop.RestoreParameterProvider;
import selveria.cfmu.chmi.desktop.WorkspaceComponentOwner;
import selveria.cfmu.chmi.desktop.action.ChmiPrintAction;
import selveria.cfmu.chmi.desktop.action.ChmiPrintPreviewAction;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.UIControllerState;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.printing.IPrintService;
import selveria.cfmu.chmi.util.WorkingEnvironment;
import selveria.cfmu.chmi.view.DocumentAdapter;
import selveria.cfmu.chmi.workspace.impl.WorkspaceConversionServiceImpl;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * The flight list of the example: a desktop frame around the flight table (a child whose messages and UI state pass
 * to it), with its own Print, Print Preview, Save as PDF and Import HMI3 Workspaces actions, saved with its workspace.
 */
public class FlightListController extends AbstractComposedUIController<UIControllerStub, FlightTableController>
    implements RestoreParameterProvider {

  /** What a saved workspace keeps of a flight list. */
  public static class State implements RestorableState {
    /**
     * Filled by getRestoreParameters from the field's text at save time, so an aerodrome typed but
     * never loaded is what a restored list reopens with.
     */
    String aerodrome;
  }

  private final FlightTableController table;

  /**
   * Null when ExampleApplication.doSelfStart opens the list; a restored workspace passes the saved
   * bounds.
   */
  private final BoundsAndStates restoredBounds;

  /**
   * The table exists from construction, so getTable and getView work before start. The table's
   * stub is set to itself before it is registered, the same order ExampleApplication.open keeps
   * for this controller.
   */
  FlightListController(String aerodrome, BoundsAndStates restoredBounds) {
    this.restoredBounds = restoredBounds;
    table = new FlightTableController(aerodrome);
    table.setControllerStub(table);
    registerChildController(table, true);
  }

  FlightTableController getTable() {
    return table;
  }

  /** Opens the frame once the table runs, then loads the flights. */
  @Override
  protected void doSelfStart() {
    // The frame adapter used below is fetched only after this call.
    launchInFrame(this);
    final FrameAdapter frame = getFrameAdapter();
    frame.setTitle(title());
    frame.setDefaultPreferenceKey(ExampleApplication.FLIGHTS_AT_START);
    // Two anonymous print actions, the table's cancel action and two File menu actions from
    // fileAction make up the frame's action list.
    frame.setActions(Arrays.asList(new ChmiPrintAction() {
      public void actionPerformed(ActionEvent e) {
        print("-awt", title(), 0, null, false);
      }
    }, new ChmiPrintPreviewAction() {
      public void actionPerformed(ActionEvent e) {
        print("-screen", title(), 0, null, false);
      }
    }, table.getCancelAction(), fileAction("Save as PDF...", false), fileAction("Import HMI3 Workspaces...", true)));
    // Applied after the title and actions are set on the frame.
    frame.restoreBoundsAndStates(restoredBounds);
    // Each edit of the aerodrome field retitles the frame: typing LFPG gives "Flights at LFPG".
    table.getAerodrome().getDocument().addDocumentListener(new DocumentAdapter() {
      protected void textChanged(String text) {
        frame.setTitle(title());
      }
    });
    // Flights load only after the children are started. A preference of 0, the "none" setting, or
    // any negative value loads nothing.
    super.doSelfStart();
    int flights = PreferenceService.getValue(ExampleApplication.FLIGHTS_AT_START);
    if (flights > 0) {
      table.load(flights);
    }
  }

  private String title() {
    return "Flights at " + table.getAerodrome().getText();
  }

  /**
   * One factory serves both menu entries. With importWorkspaces true, an Open dialog leads to
   * importWorkspaces. Cancelling it makes the first test false and the else-if false too, so
   * nothing happens. With false, a Save dialog leads to a PDF print.
   */
  private Action fileAction(String name, final boolean importWorkspaces) {
    Action action = new AbstractAction(name) {
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        if (importWorkspaces && (chooser.showOpenDialog(getView()) == JFileChooser.APPROVE_OPTION)) {
          importWorkspaces(chooser.getSelectedFile());
        } else if (!importWorkspaces) {
          // Proposes the title as file name, for example "Flights at EBBR.pdf".
          chooser.setSelectedFile(new File(title() + ".pdf"));
          if (chooser.showSaveDialog(getView()) == JFileChooser.APPROVE_OPTION) {
            print("-pdf", title(), 0, chooser.getSelectedFile().getPath(), false);
          }
        }
      }
    };
    // Publishes the action in the desktop's File menu rather than in the popup.
    action.putValue(DesktopMenu.KEY, DesktopMenu.FILE);
    action.putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU);
    return action;
  }

  /** Converts the workspaces of an HMI3 file into the user's saved workspaces, once the user agrees. */
  private void importWorkspaces(File legacy) {
    // Any answer other than PromptChoices.OK returns before the file is opened, leaving the saved
    // workspaces as they are.
    if (PromptChoices.OK != notifyMessage(MessageLevel.QUESTION, "Import HMI3 Workspaces", "Replace your saved "
        + "workspaces with those of " + legacy.getName() + "?", "Workspace > Restore then opens them", PromptOptions.YES_NO)) {
      return;
    }
    try (InputStream in = new FileInputStream(legacy)) {
      // converted before the save stream empties the saved workspaces
      byte[] converted = new WorkspaceConversionServiceImpl().convertWorkspaces(in, true, legacy.getName(),
          new HashSet<String>()).getBytes(StandardCharsets.UTF_8);
      // The per-user "chmi.workspaces" store gets the converted text as UTF-8 bytes.
      // Try-with-resources closes the output stream, then the input stream.
      try (OutputStream out = new WorkingEnvironment("chmi.workspaces", ChmiAccess.getProfile().getUserName(),
          "etc/preferences").getSaveStream()) {
        out.write(converted);
      }
    } catch (IOException e) {
      // An IOException from reading, converting or writing shows this error and returns, so the
      // workspace names are not refreshed and no success message appears.
      notifyMessage(MessageLevel.ERROR, "Import HMI3 Workspaces", "Cannot import " + legacy, e.getMessage(), PromptOptions.OK);
      return;
    }
    // Reloads the saved workspace names so the desktop's list includes the imported ones.
    DesktopManager.getInstance().refreshSavedWorkspaceNames();
    showMessage("Workspaces of " + legacy.getName() + " imported");
  }

  @Override
  protected void doPrint(IPrintService printService) {
    // The printout, PDF or preview shows an aerodrome line, then the table itself.
    printService.print("Aerodrome: " + table.getAerodrome().getText());
    printService.newLine();
    printService.print(table.getTable());
  }

  @Override
  protected PreferenceKey<BoundsAndStates> getBoundsAndStatePreferenceKey() {
    // The hidden preference that ExampleApplication.registerPreferences adds with every flag but
    // one false.
    return ExampleApplication.FLIGHT_LIST_BOUNDS;
  }

  @Override
  public JComponent getView() {
    // The frame shows the table's panel, so this controller has no view of its own.
    return table.getView();
  }

  @Override
  public String getName() {
    return "Flight list";
  }

  /** The frame waits while the table does. */
  @Override
  protected void doStateChanged(UIControllerState previousUIState, UIControllerState newUIState,
                                ControllerState previousState, ControllerState newState) {
    // A state change can arrive while no frame adapter exists, so the check skips it.
    if (getFrameAdapter() != null) {
      getFrameAdapter().setWaiting(newUIState == UIControllerState.WAITING);
    }
  }

  public boolean componentHasToBeSaved() {
    // Every flight list is saved with the workspace.
    return true;
  }

  public WorkspaceComponentOwner getOwnerApplication() {
    // Matches the owner ExampleApplication is added under, so
    // ChmiController.restoreWorkspaceComponent routes a saved list back to that application.
    return WorkspaceComponentOwner.ATFCM;
  }

  public Enum<?> getComponentType() {
    return ExampleApplication.Component.FLIGHT_LIST;
  }

  public RestorableState getRestoreParameters() {
    // A fresh State on each call, holding only the aerodrome text; bounds go through the bounds
    // preference key instead.
    State state = new State();
    state.aerodrome = table.getAerodrome().getText();
    return state;
  }
}
