/*
 * An aerodrome field above a four-column table whose rows arrive one at a time from a LoadTask
 * through FlightTableStub.addFlight. load clears the rows and keeps the new task's id in loadId,
 * which the cancel action cancels. The Publish popup action keeps its background task's id in
 * publishId. That id drives the status-bar messages and doPrepareDRChange's refusal while the
 * publish is idle or running. The table's popup carries Load, Cancel loading, Show cell and
 * Publish. Show cell opens a CellController dialog for one cell.
 */
package selveria.cfmu.chmi.example;

import selveria.cfmu.chmi.controller.AbstractUIController;
import selveria.cfmu.chmi.controller.UIControllerStub;
import selveria.cfmu.chmi.desktop.ActionPublicationDestination;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.model.ChmiDataRelease;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UIControllerState;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.task.AbstractTask;
import selveria.cfmu.chmi.task.TaskController;
import selveria.cfmu.chmi.util.PopupHelper;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;
import selveria.cfmu.chmi.view.DialogHeader;
import selveria.cfmu.chmi.view.action.TActionSeparator;
import selveria.cfmu.chmi.view.action.TableValueDependentAction;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

/**
 * The flight table of the example: an aerodrome field and a table whose rows a foreground task loads, with its popup
 * actions; while its not-forgettable publish task runs, closing asks first and the data release cannot change.
 */
public class FlightTableController extends AbstractUIController<FlightTableStub> implements FlightTableStub {

  /**
   * LoadTask cycles through these by row index, i % 5, so rows 0 and 5 both go to EGLL.
   */
  private static final String[] DESTINATIONS = {"EGLL", "LFPG", "EDDF", "LEMD", "LIRF"};

  private final JTextField aerodrome;

  /**
   * Starts with no rows; load empties it again before each new task.
   */
  private final DefaultTableModel rows = new DefaultTableModel(new String[] {"Flight", "From", "To", "EOBT"}, 0);

  private final JTable table = new JTable(rows);

  private final JPanel view = new JPanel(new BorderLayout());

  /** Also in the status bar while the flight list is the current frame. */
  private final Action cancelAction = new AbstractAction("Cancel loading",
      ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MENU_CLOSE_16_GIF)) {
    public void actionPerformed(ActionEvent e) {
      TaskController.getInstance().cancel(loadId);
    }
  };

  /**
   * -1 until the first load. Each load overwrites it, so cancel reaches only the latest load task.
   */
  private long loadId = -1;

  /**
   * -1 until Publish is chosen, and replaced by each later Publish, so only the latest publish
   * task is watched.
   */
  private long publishId = -1;

  FlightTableController(String aerodromeName) {
    aerodrome = new JTextField(aerodromeName, 6);
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
    top.add(new JLabel("Aerodrome"));
    top.add(aerodrome);
    view.add(top, BorderLayout.NORTH);
    view.add(new JScrollPane(table), BorderLayout.CENTER);

    // The parent item does nothing itself; its two sub-actions load 10 or 50 flights.
    Action load = new AbstractAction("Load") {
      public void actionPerformed(ActionEvent e) {
      }
    };
    load.putValue(DesktopManager.ACTION_KEY_SUBACTIONS, Arrays.asList(loadAction(10), loadAction(50)));
    registerPopupActionForComponent(load, table);
    registerPopupActionForComponent(cancelAction, table, true);
    // Also published to the status bar, with a tooltip matching its name.
    cancelAction.putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.STATUS_BAR);
    cancelAction.putValue(Action.SHORT_DESCRIPTION, "Cancel loading");
    registerPopupActionForComponent(new TActionSeparator(), table);
    Action showCell = new ShowCellAction();
    registerPopupActionForComponent(showCell, table);
    // Registered for the focused window as well, so its F3 accelerator reaches the table outside
    // the popup; actionPerformed then uses the selected cell.
    PopupHelper.registerPopupActionForFocusedWindow(showCell, table);
    registerPopupActionForComponent(new AbstractAction("Publish") {
      public void actionPerformed(ActionEvent e) {
        // Keeps the id that processTaskStatusChanged and doPrepareDRChange compare against.
        publishId = launchBackgroundTask(new PublishTask());
      }
    }, table);
  }

  private Action loadAction(final int count) {
    return new AbstractAction(count + " flights") {
      public void actionPerformed(ActionEvent e) {
        load(count);
      }
    };
  }

  /** Loads the flights of the aerodrome in a foreground task. */
  void load(int count) {
    // Clearing first makes each load replace the rows rather than append to them.
    rows.setRowCount(0);
    // The field's text at this moment is copied into the task, so later edits don't change a
    // running load.
    loadId = launchForegroundTask(new LoadTask(aerodrome.getText(), count));
  }

  Action getCancelAction() {
    return cancelAction;
  }

  JTextField getAerodrome() {
    return aerodrome;
  }

  JTable getTable() {
    return table;
  }

  /**
   * LoadTask calls this through the stub for each row it builds.
   */
  public void addFlight(Object[] row) {
    rows.addRow(row);
  }

  @Override
  public JComponent getView() {
    return view;
  }

  @Override
  public String getName() {
    return "Flight table";
  }

  /** Cancel loading while the table waits. */
  @Override
  protected void stateChanged(UIControllerState previousUIState, UIControllerState newUIState,
                              ControllerState previousState, ControllerState newState) {
    // Cancel loading is enabled only while the table waits, that is while a foreground load runs.
    cancelAction.setEnabled(newUIState == UIControllerState.WAITING);
  }

  @Override
  protected void processTaskStatusChanged(boolean foreground, long taskId, TaskStatus status, String msg) {
    // The base handling runs first. Then every non-IDLE status of the watched publish task updates
    // the status message, using the default text when the task gives none.
    super.processTaskStatusChanged(foreground, taskId, status, msg);
    if ((taskId == publishId) && (status != TaskStatus.IDLE)) {
      showMessage(msg != null ? msg : "Publishing flights...");
    }
  }

  @Override
  protected void doPrepareDRChange(ChmiDataRelease currentDr, ChmiDataRelease nextDr) {
    TaskStatus publish = TaskController.getInstance().getStatus(publishId);
    // An idle or running publish fails the preparation, so ChmiController.changeDataRelease keeps
    // the old data release and shows its error. Any other status lets the change go ahead.
    boolean publishing = (publish == TaskStatus.IDLE) || (publish == TaskStatus.RUNNING);
    notifyDRChangePreparationStatus(publishing ? ProcedureStatus.FAILURE : ProcedureStatus.SUCCESS);
  }

  @Override
  public void dataReleaseChanged(ChmiDataRelease previousDr, ChmiDataRelease newDr) {
    // Runs only after every controller's preparation succeeded.
    showMessage("Data release: AIRAC " + newDr.getIdentifier());
  }

  /** Shows the table cell the popup was opened on. */
  private class ShowCellAction extends AbstractAction implements TableValueDependentAction {

    /**
     * Set by setOriginatorTableCell when the popup opens; overwritten from the selection when the
     * action comes from the key.
     */
    private int row;

    private int column;

    ShowCellAction() {
      super("Show cell...");
      putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
    }

    public void setOriginatorTableCell(JTable aTable, int aRow, int aColumn) {
      row = aRow;
      column = aColumn;
      // A popup opened outside any cell gives a negative row or column, which disables the action.
      setEnabled((aRow >= 0) && (aColumn >= 0));
    }

    /** From the popup: the cell it was opened on; from the key: the selected cell. */
    public void actionPerformed(ActionEvent e) {
      // Only a popup menu item keeps the stored cell. The F3 key uses the current selection, which
      // is -1 when nothing is selected, and the check below then stops.
      if (!(e.getSource() instanceof JMenuItem)) {
        row = table.getSelectedRow();
        column = table.getSelectedColumn();
      }
      if ((row < 0) || (column < 0)) {
        return;
      }
      // For column "From" and row index 2 the header reads "From of row 3". String.valueOf turns a
      // null cell into "null".
      CellController cell = new CellController(table.getColumnName(column) + " of row " + (row + 1),
          String.valueOf(table.getValueAt(row, column)));
      // The dialog controller is its own stub and is started before show opens its dialog.
      cell.setControllerStub(cell);
      cell.start(null);
      cell.show();
    }
  }

  /** A table cell in a modal dialog, its value copied from its popup. */
  static class CellController extends AbstractUIController<UIControllerStub> {

    private final JPanel view = new JPanel(new BorderLayout());

    CellController(String cell, String value) {
      DialogHeader header = new DialogHeader();
      header.setPrimaryText(cell);
      header.setSecondaryText("Right-click to copy");
      final JTextField valueField = new JTextField(value, 24);
      // Read-only, so the Copy popup is the way to take the value out.
      valueField.setEditable(false);
      view.add(header, BorderLayout.NORTH);
      view.add(valueField, BorderLayout.CENTER);
      registerPopupActionForComponent(new AbstractAction("Copy") {
        public void actionPerformed(ActionEvent e) {
          // Selecting all first makes copy take the whole value, not just the selected part.
          valueField.selectAll();
          valueField.copy();
        }
      }, valueField);
    }

    void show() {
      // getDialog is used only after launchInDialog has run; the dialog is centred on its owner
      // before it is shown.
      launchInDialog();
      getDialog().setTitle("Cell");
      getDialog().setLocationRelativeTo(getDialog().getOwner());
      getDialog().setVisible(true);
    }

    @Override
    public JComponent getView() {
      return view;
    }

    @Override
    public String getName() {
      return "Cell";
    }

    @Override
    protected void stateChanged(UIControllerState previousUIState, UIControllerState newUIState,
                                ControllerState previousState, ControllerState newState) {
    }
  }

  /** Loads the flights of an aerodrome one by one; cancellable. */
  static class LoadTask extends AbstractTask<FlightTableStub> {

    private final String aerodrome;

    private final int count;

    LoadTask(String aerodrome, int count) {
      // Loading flights goes in the foreground, and isCancellable lets the cancel action stop it.
      super(new UsageContext(null));
      this.aerodrome = aerodrome;
      this.count = count;
    }

    @Override
    public String getName() {
      return "Loading flights";
    }

    @Override
    public boolean isCancellable() {
      return true;
    }

    @Override
    protected TaskStatus execute(FlightTableStub stub) throws InterruptedException {
      // One row every 100 ms until count is reached or the task is cancelled. Row i=5 gives
      // "EXS106", the aerodrome, "EGLL" and EOBT 6+5/4=7, 5%4*15=15, shown as "07:15".
      for (int i = 0; (i < count) && !isCancelled(); i++) {
        Thread.sleep(100);
        stub.addFlight(new Object[] {"EXS" + (101 + i), aerodrome, DESTINATIONS[i % DESTINATIONS.length],
            String.format("%02d:%02d", 6 + i / 4, i % 4 * 15)});
      }
      // A cancelled load sets no message but still returns FINISHED_SUCCESS, keeping the rows
      // added so far.
      if (!isCancelled()) {
        setMessage(count + " flights loaded at " + aerodrome);
      }
      return TaskStatus.FINISHED_SUCCESS;
    }
  }

  /** Publishes the flights for a few seconds; neither forgettable nor cancellable. */
  static class PublishTask extends AbstractTask<FlightTableStub> {

    PublishTask() {
      super(new UsageContext(null));
    }

    @Override
    public String getName() {
      return "Publishing flights";
    }

    @Override
    public boolean isForgettable() {
      return false;
    }

    @Override
    protected TaskStatus execute(FlightTableStub stub) throws InterruptedException {
      // An eight-second wait that checks for no cancellation; doPrepareDRChange refuses data
      // release changes meanwhile.
      Thread.sleep(8000);
      setMessage("Flights published");
      return TaskStatus.FINISHED_SUCCESS;
    }
  }
}
