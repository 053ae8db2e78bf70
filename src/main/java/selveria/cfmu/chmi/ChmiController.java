/*
 * Tops the controller tree. ChmiAccess.start registers the log-on controller as first child, then
 * each application, which is kept by owner for routing restore and archive requests.
 * initOnNewProfile needs the profile already set in ChmiAccess. It sets up preferences, workspaces
 * and the desktop frame, whose closing goes through prepareShutdown before shutdown. The current
 * data release is kept in a field. getAiracCyclePanel changes it through changeDataRelease's two
 * phases, prepareDRChange over all controllers, then dataReleaseChanged. showAboutDialog lists the
 * version and jars.
 */
package selveria.cfmu.chmi;

import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.AbstractApplicationController;
import selveria.cfmu.chmi.controller.ApplicationControllerStub;
import selveria.cfmu.chmi.controller.Controller;
import selveria.cfmu.chmi.controller.LogonControllerImpl;
import selveria.cfmu.chmi.desktop.ChmiDesktopFrame;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.DesktopRequestListener;
import selveria.cfmu.chmi.desktop.RestorableState;
import selveria.cfmu.chmi.desktop.WorkspaceComponentOwner;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.model.ChmiDataRelease;
import selveria.cfmu.chmi.model.IProcedureStatusListener;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.preference.FrameworkPreferences;
import selveria.cfmu.chmi.preference.PreferenceDialog;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.util.AboutUtils;
import selveria.cfmu.chmi.util.JarDescription;
import selveria.cfmu.chmi.view.StandardDialog;
import selveria.cfmu.custom.iem.Customisation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
 * The CHMI controller: the top of the controller tree (the log-on first, then the applications), and the
 * desktop's request listener.
 */
public class ChmiController extends AbstractApplicationController<ApplicationControllerStub> implements DesktopRequestListener {

  /** The number of AIRAC cycles shown before and after the current one. */
  private static final int AIRAC_CYCLES_AROUND = 6;

  /**
   * An EnumMap keeps one application per owner. Registering a second one for the same owner
   * replaces the map entry, but registerApplication still adds the second as a child controller.
   */
  private final Map<WorkspaceComponentOwner, AbstractApplicationController<?>> applications =
      new EnumMap<WorkspaceComponentOwner, AbstractApplicationController<?>>(WorkspaceComponentOwner.class);

  private Customisation customisation;

  /**
   * The cycle for the date at construction; only a successful changeDataRelease replaces it.
   */
  private ChmiDataRelease dataRelease = ChmiDataRelease.forDate(new Date());

  /** Registers the log-on controller as the first child. */
  void registerLogonController(LogonControllerImpl logonController) {
    registerFirstChildController(logonController);
  }

  /** Registers an application controller (its stub set) for the owner of its workspace components. */
  public void registerApplication(WorkspaceComponentOwner owner, AbstractApplicationController<?> application) {
    // The map entry is what restoreWorkspaceComponent and isArchive look up; the child
    // registration puts the application in the controller tree.
    applications.put(owner, application);
    registerChildController(application);
  }

  /** Called once the user's profile is set: preferences, workspaces and the desktop frame. */
  public void initOnNewProfile() {
    // The profile must have been set through ChmiAccess.setProfile first; its user name picks the
    // preferences store.
    Profile profile = ChmiAccess.getProfile();
    // Preferences are initialized for the user before the framework preferences are registered.
    PreferenceService.initialize(profile.getUserName());
    FrameworkPreferences.register();
    DesktopManager desktopManager = DesktopManager.getInstance();
    desktopManager.initDefaultWorkspaces();
    desktopManager.refreshSavedWorkspaceNames();
    desktopManager.getPreferenceAction().setEnabled(true);
    ChmiDesktopFrame frame = desktopManager.getDesktopFrame();
    // Gives a title such as "CHMI - <user> - <role> / <domain>".
    frame.setTitle("CHMI - " + profile.getUserName() + " - " + profile.getRole() + " / " + profile.getDomain());
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing the window only starts the shutdown preparation. Success shuts down, ending in
        // doSelfShutdown and ChmiAccess's DISPOSED listener. Any other status calls quitRefused
        // and leaves the desktop open.
        prepareShutdown(new IProcedureStatusListener() {
          public void procedureCompleted(ProcedureStatus status) {
            if (status == ProcedureStatus.SUCCESS) {
              shutdown();
            } else {
              DesktopManager.getInstance().quitRefused();
            }
          }
        });
      }
    });
    // A fixed 1024x768 frame; the null argument centres it on the screen.
    frame.setSize(new Dimension(1024, 768));
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  public void setCustomisation(Customisation customisation) {
    this.customisation = customisation;
  }

  /** Disposes the desktop once the applications and the log-on are shut down. */
  @Override
  protected void doSelfShutdown() {
    // The frame is disposed only as the last step of this controller's own shutdown.
    DesktopManager.getInstance().getDesktopFrame().dispose();
  }

  @Override
  public String getName() {
    return "CHMI";
  }

  public Controller restoreWorkspaceComponent(WorkspaceComponentOwner owner, Enum<?> componentType,
                                             RestorableState parameters, BoundsAndStates boundsAndStates) {
    AbstractApplicationController<?> application = applications.get(owner);
    // An owner with no registered application gives null rather than a component.
    return (application == null) ? null : application.restoreWorkspaceComponent(componentType, parameters, boundsAndStates);
  }

  public boolean isArchive(WorkspaceComponentOwner owner, RestorableState parameters) {
    AbstractApplicationController<?> application = applications.get(owner);
    // An unregistered owner counts as not an archive.
    return (application != null) && application.isArchive(parameters);
  }

  public void showAboutDialog() {
    // Builds the text as the about text, the version, then one "name version" line per jar.
    StringBuilder text = new StringBuilder(AboutUtils.getAboutText()).append("\n\nVersion: ")
        .append(AboutUtils.getChmiVersion()).append("\n\nJars:\n");
    for (JarDescription jar : AboutUtils.getJarDescription()) {
      text.append(jar.name).append(' ').append(jar.version).append('\n');
    }
    JTextArea textArea = new JTextArea(text.toString(), 15, 50);
    textArea.setEditable(false);
    StandardDialog dialog = new StandardDialog(DesktopManager.getInstance().getDesktopFrame());
    dialog.setTitle("About CHMI");
    dialog.setPrimaryText("CHMI");
    dialog.setSecondaryText("Version " + AboutUtils.getChmiVersion());
    dialog.setMainPanel(new JScrollPane(textArea));
    dialog.setModal(true);
    dialog.buildUI();
    dialog.pack();
    dialog.setLocationRelativeTo(DesktopManager.getInstance().getDesktopFrame());
    dialog.setVisible(true);
  }

  public JPanel getAiracCyclePanel() {
    // The list holds the 13 cycles from current.next(-6) to current.next(6), with dates formatted
    // in UTC.
    final ChmiDataRelease current = ChmiDataRelease.forDate(new Date());
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    final DefaultListModel<ChmiDataRelease> cycles = new DefaultListModel<ChmiDataRelease>();
    for (int i = -AIRAC_CYCLES_AROUND; i <= AIRAC_CYCLES_AROUND; i++) {
      cycles.addElement(current.next(i));
    }
    final JList<ChmiDataRelease> list = new JList<ChmiDataRelease>(cycles);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
        ChmiDataRelease cycle = (ChmiDataRelease) value;
        // A cycle that is both today's and the data release reads "AIRAC <id>  <date>  (current)
        // (data release)".
        String text = "AIRAC " + cycle.getIdentifier() + "  " + dateFormat.format(cycle.getEffectiveDate())
            + (cycle.equals(current) ? "  (current)" : "") + (cycle.equals(dataRelease) ? "  (data release)" : "");
        return super.getListCellRendererComponent(l, text, index, selected, focus);
      }
    });
    // Preselects the data release and scrolls to it.
    list.setSelectedValue(dataRelease, true);
    JButton setButton = new JButton("Set AIRAC cycle");
    setButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ChmiDataRelease selected = list.getSelectedValue();
        // With nothing selected the button does nothing. Otherwise the repaint redraws the markers
        // from the dataRelease field.
        if (selected != null) {
          changeDataRelease(selected);
          list.repaint();
        }
      }
    });
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(list), BorderLayout.CENTER);
    panel.add(setButton, BorderLayout.SOUTH);
    return panel;
  }

  /**
   * Changes the data release through every controller: prepareDRChange, then dataReleaseChanged; a refusal is shown
   * and the data release stays as it was.
   */
  void changeDataRelease(final ChmiDataRelease newDataRelease) {
    // The old release is captured before the asynchronous preparation, so the listener reports and
    // passes on the value the change started from.
    final ChmiDataRelease oldDataRelease = dataRelease;
    prepareDRChange(oldDataRelease, newDataRelease, new IProcedureStatusListener() {
      public void procedureCompleted(ProcedureStatus status) {
        if (status == ProcedureStatus.SUCCESS) {
          // The field is updated before dataReleaseChanged runs, so controllers notified there see
          // the new release here. A refusal, such as FlightTableController's during a publish,
          // leaves it unchanged and shows the error.
          dataRelease = newDataRelease;
          dataReleaseChanged(oldDataRelease, newDataRelease);
        } else {
          notifyMessage(MessageLevel.ERROR, "AIRAC Cycles", "The data release cannot be changed to "
              + newDataRelease + " (" + status + ")", "The data release stays " + oldDataRelease, PromptOptions.OK);
        }
      }
    });
  }

  public void showPreferenceDialog(PreferenceKey<?> key) {
    // Opens the preference dialog over the desktop frame, with the given key passed on to it.
    PreferenceDialog.show(DesktopManager.getInstance().getDesktopFrame(), key);
  }
}
