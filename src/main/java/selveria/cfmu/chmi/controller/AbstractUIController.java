/*
 * Hosts a controller's view in a desktop frame (through DesktopManager and a FrameAdapter) or in a
 * modal JDialog, and ties that window to the controller lifecycle. It keeps a UI substate beside
 * the lifecycle state, and reports changes to either one through the single four-argument
 * stateChanged hook and then to listeners that implement IUIControllerListener. A foreground task
 * moves the UI to WAITING, and taskStatusChanged moves it back to ACTIVE when that task ends.
 * Actions registered per component are assembled into context menus on demand by fillPopup.
 * Printing runs initPrintService, setupPrinting and doPrint in that order, and then hands the
 * service to a preview panel, an AWT print task or a PDF task. Preference listeners are added when
 * the controller goes from NEW to RUNNING and removed when it is disposed.
 */
package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.DialogPanel;
import selveria.cfmu.chmi.desktop.DialogPopupListener;
import selveria.cfmu.chmi.desktop.FrameAdapter;
import selveria.cfmu.chmi.desktop.FrameAdapterAdapter;
import selveria.cfmu.chmi.desktop.RestoreParameterProvider;
import selveria.cfmu.chmi.desktop.WorkspaceComponentOwner;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.IProcedureStatusListener;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UIControllerState;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceListener;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.print.PrintService;
import selveria.cfmu.chmi.printing.IPrintService;
import selveria.cfmu.chmi.task.AbstractTask;
import selveria.cfmu.chmi.task.TaskController;
import selveria.cfmu.chmi.task.printing.PrintTask;
import selveria.cfmu.chmi.task.printing.PrintToPDFTask;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;
import selveria.cfmu.chmi.view.PrintPreviewerPanel;
import selveria.cfmu.chmi.view.action.TActionSeparator;
import selveria.cfmu.chmi.view.action.TableValueDependentAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Abstract UI-Controller which provides lifecycle management and convenience methods:
 * 
 * See also:
 *  - stateChanged(UIControllerState previousUIState, UIControllerState newUIState, ControllerState previousControllerState, ControllerState newControllerState)
 */
public abstract class AbstractUIController<S extends UIControllerStub> extends AbstractController<S> implements UIController {

    /**
     * Pairs a popup action with a flag that fillPopup checks to decide whether the action is still
     * shown while it is disabled.
     */
    private static class ActionVisibility {
        public final Action action;
        public final boolean visibleIfDisabled;  // visible even if disabled
        public ActionVisibility(Action action, boolean visibleIfDisabled) {
            this.action = action;
            this.visibleIfDisabled = visibleIfDisabled;
        }
    }

    /** Returns the view component of this controller, to be implemented by concrete implementations.
     */
    public abstract JComponent getView();

    //
    // ATTRIBUTES
    //

    private UIControllerState state = UIControllerState.NEW;   // default state

    /**
     * Assigned only by launchInFrame and cleared by doShutdown; while it is non-null, messages go
     * to the frame's message area and bounds and states can be saved and restored.
     */
    private FrameAdapter frameAdapter = null; // singleton will be set as frameAdapter after launch in frame
    /**
     * Assigned only by launchInDialog; both launch methods do nothing while this field or
     * frameAdapter is set, so one controller gets at most one window.
     */
    private JDialog dialog = null; // singleton will be set as dialog after launch in dialog
    /**
     * Stays -1 until the first foreground launch; taskStatusChanged matches incoming task ids
     * against it to decide which task drives the UI state.
     */
    private long foregroundTaskInProgress = -1;         // id of the task being processed in foreground, if any
    /**
     * Used as the prefix of the default status messages; for example, a task named X that is
     * cancelled with a null message gets "X cancelled".
     */
    private String nameForegroundTaskInProgress = null; // name of the task being processed in foreground, if any

    /**
     * A single instance is registered for every key of interest, so unregisterPreferenceListeners
     * can remove it with one call that passes only this listener.
     */
    private final PreferenceListener preferenceListener;

    /**
     * The LinkedHashMap keeps insertion order, so fillPopup visits components, and each
     * component's actions, in the order they were first registered.
     */
    private final Map<Component,List<ActionVisibility>> component2Actions = new LinkedHashMap<Component,List<ActionVisibility>>();
    private PrintPreviewerPanel printPanel;

    //
    // LIFECYCLE
    //

    public void setPrintPanel(PrintPreviewerPanel panel) {
        // print in "-screen" mode replaces this panel, and notifyPrintingStatus reports completion
        // to whichever panel is held here.
        printPanel = panel;
    }

    protected AbstractUIController() {
        super();

        // Forwards every change to the overridable handlePreferenceEvent, so subclasses react
        // without creating listeners of their own.
        preferenceListener = new PreferenceListener() {
            public <T> void preferenceChanged(PreferenceKey<T> id, T oldValue, T newValue) {
                handlePreferenceEvent(id, oldValue, newValue);
            }
        };
    }

    /**
     * Runs only on the NEW to RUNNING transition; when getPreferencesOfInterest returns null,
     * nothing is registered.
     */
    private void registerPreferenceListeners() {
        final PreferenceKey<?>[] prefs = this.getPreferencesOfInterest();
        if (prefs != null) {
            for (final PreferenceKey<?> pref : prefs) {
                PreferenceService.addPreferenceListener(pref, preferenceListener);
            }
        }
    }

    private void unregisterPreferenceListeners() {
        // Runs when the controller enters DISPOSED; it passes only the listener object, not the
        // keys that were used at registration.
        PreferenceService.removePreferenceListener(preferenceListener);
    }

    /**
     * Default implementation of the hook method which is called whenever a given preference changed.
     * This default implementation does nothing.
     *
     * For the listener registration mechanism to take place, getPreferencesOfInterest() must also be implemented.
     */
    protected <T> void handlePreferenceEvent(final PreferenceKey<T> key, final T oldValue, final T newValue) {
        // nothing to do
    }

    /**
     * Default implementation of getPreferencesOfInterest.
     *
     * The listening mechanism of handlePreferenceEvent() should be added by implementing this hook method,
     * which allows the registration of preference listener for the preferences returned as parameters.
     *
     * It is suggested that these preferences are the ones already used inside this controller or the ones that can be used inside it,
     * or any other preference you 'd like to react upon.
     *
     * The default implementation returned the value null and therefore no registration takes place if that default method is not overriden.
     */
    protected PreferenceKey<?>[] getPreferencesOfInterest() {
        return null;
    }


    //
    // STATE
    //

    public final UIControllerState getUIState() {
        return this.state;
    }

    protected final void setUIState(UIControllerState state) {
        // Setting the current state again is a no-op: neither the hook nor any listener fires.
        if (state != this.state) {
            UIControllerState oldState = this.state;
            this.state = state;
            
            // The lifecycle state is passed as both previous and new, so the combined hook can
            // tell that only the UI substate changed.
            ControllerState unchangedCtrlState = getState();

            // The subclass hook runs before the parent listener and the other listeners are
            // notified, so its reactions are already applied when they see the new state.
            this.stateChanged(oldState, this.state, unchangedCtrlState, unchangedCtrlState);
            
            // Notify listeners
            fireUIStateChanged(oldState, this.state);
        }
    }

    /** Callback method when Controller state is changed.
     * 
     * It is invoked <strong>after</strong> change is effected, 
     * previousUIState/newUIState are UI-related substates,
     * previousControllerState/newControllerState are Controller lifecycle states.
     * This callback is thus the ideal place to code behaviours in reaction
     * to any overall (i.e. macro state) of the controller,
     * as well as any UI substate change.
     */
    protected abstract void stateChanged(UIControllerState previousUIState, UIControllerState newUIState, ControllerState previousControllerState, ControllerState newControllerState);



    /**
     * Final, so every lifecycle transition goes through this method; it passes the current UI
     * state as both previous and new, mirroring setUIState.
     */
    @Override
    protected final void stateChanged(ControllerState previousState, ControllerState newState) {
        // Registration happens only on a direct NEW to RUNNING transition, so reaching RUNNING
        // from any other state registers nothing. Unregistration happens only on the first entry
        // into DISPOSED.
        if ((newState == ControllerState.RUNNING) && (previousState == ControllerState.NEW))
            registerPreferenceListeners();
        else
            if ((newState == ControllerState.DISPOSED) && (previousState != ControllerState.DISPOSED))
                unregisterPreferenceListeners();

        UIControllerState unchangedUICtrlState = getUIState();

        stateChanged(unchangedUICtrlState, unchangedUICtrlState, previousState, newState);
    }

    private void fireUIStateChanged(UIControllerState previousUIState, UIControllerState newUIState) {
        
        // The parent listener is notified before this controller's own listeners; only those that
        // implement IUIControllerListener get UI-state events, and the others are skipped.
        IControllerStateListener<? extends Controller> parentListener = getParentListener();
        
        ControllerState unchangedCtrlState = getState();

        if( parentListener instanceof IUIControllerListener ) {
            ((IUIControllerListener) parentListener).stateChanged(this, previousUIState, newUIState, unchangedCtrlState, unchangedCtrlState);
        }
        
        // Notify Stated change to current listeners of this controller
        for( IControllerStateListener<? extends Controller> listener: getStateListeners() ) {
            if( listener instanceof IUIControllerListener ) {
                ((IUIControllerListener) listener).stateChanged(this, previousUIState, newUIState, unchangedCtrlState, unchangedCtrlState);
            }
        }
    }


    //
    // LIFECYCLE CAPABILITIES
    //
    
    protected final void registerPopupActionForComponent(final Action action, JComponent c) {
        // Passes false, so the action disappears from popups while it is disabled.
        registerPopupActionForComponent(action, c, false);
    }

    /**
     * An action with an accelerator must have a name. The keystroke is bound to that name, so it
     * works while focus is anywhere inside c. A name already in c's action map throws
     * IllegalArgumentException, and an accelerator without a name throws NullPointerException.
     * Actions without an accelerator need no name.
     */
    protected final void registerPopupActionForComponent(final Action action, JComponent c, boolean visibleIfActionDisabled) {
        KeyStroke ks = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
        String name = (String)action.getValue(Action.NAME);
        if (ks != null) {
            if (name != null) {
                if (c.getActionMap().get(name) == null) {
                    c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, name);
                    c.getActionMap().put(name, action);
                } else throw new IllegalArgumentException("Action already registered: " + action.getValue(Action.NAME));
            } else throw new NullPointerException("Action has no name: " + action.toString());
        }
        Container parent = c.getParent();
        // A component inside a scroll pane's viewport is keyed by the scroll pane, so a popup
        // raised over the viewport's empty area or the scrollbars also finds its actions, since
        // fillPopup matches the invoker through its ancestors.
        if ((parent instanceof JViewport) && (((JViewport) parent).getParent() instanceof JScrollPane))
            c = (JScrollPane)parent.getParent();
        // Registering the same action without an accelerator twice for one component adds it
        // twice, so it appears twice in the popup.
        List<ActionVisibility> actions = component2Actions.get(c);
        if (actions == null) {
            actions = new ArrayList<ActionVisibility>();
            component2Actions.put(c, actions);
        }
        ActionVisibility av = new ActionVisibility(action, visibleIfActionDisabled);
        actions.add(av);
    }


    protected final boolean isActive() {
        // True only when the lifecycle is RUNNING and the UI is ACTIVE; while a foreground task
        // holds the UI in WAITING, this returns false.
        return (getState() == ControllerState.RUNNING) && (getUIState() == UIControllerState.ACTIVE);
    }
    

    /**
     * Saves the bounds and states of the frame, then delegates to super implementation.
     */
    @Override
    protected void doPrepareShutdown() {
        // Passing true makes the frame adapter capture the current bounds before saving; nothing
        // is saved when there is no frame or the key is null.
        saveBoundsAndStates(getBoundsAndStatePreferenceKey(), true);
        super.doPrepareShutdown();
    }

    /**
     * Disposes resources, destroys user interface, and then delegates to super implementation.
     */
    @Override
    protected void doShutdown() {
        // Both windows are disposed and their fields cleared before super.doShutdown, so the
        // launch guards and doShowMessage no longer see a window.
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }

        if (frameAdapter != null) {
            frameAdapter.dispose();
            frameAdapter = null;
        }
        super.doShutdown();
    }

    //
    // TASK
    //

    /** Callback method called when a task changes status.
     * <ul>
     * <li>For the task launched in foreground, the UI state is updated and a default message is
     *     used when none is given.
     * <li>processTaskStatusChanged() is then invoked for every task, telling whether it is the foreground one.
     * </ul>
     */
    @Override
    public final void taskStatusChanged(long taskId, TaskStatus status, String message) {
        // super is informed for every task first; only after that is the foreground task's status
        // mapped onto the UI state.
        super.taskStatusChanged(taskId, status, message);

        // Any other task, including one that launchForegroundTask redirected to the background,
        // reaches processTaskStatusChanged with foreground false and its message unchanged.
        if (taskId == foregroundTaskInProgress) {
            
            String defaultMessage;
            
            // The terminal statuses return the UI to ACTIVE, while RUNNING and IDLE keep it
            // WAITING. IDLE has no default message.
            switch (status) {
                case CANCELLED:
                    defaultMessage = nameForegroundTaskInProgress + " cancelled";
                    this.setUIState(UIControllerState.ACTIVE);
                    break;
                case FINISHED_ERROR:
                    defaultMessage = nameForegroundTaskInProgress + " finished with errors";
                    this.setUIState(UIControllerState.ACTIVE);
                    break;
                case FINISHED_SUCCESS:
                    defaultMessage = nameForegroundTaskInProgress + " finished with success";
                    this.setUIState(UIControllerState.ACTIVE);
                    break;
                case FINISHED_WARNINGS:
                    defaultMessage = nameForegroundTaskInProgress + " finished with warnings";
                    this.setUIState(UIControllerState.ACTIVE);
                    break;
                case RUNNING:
                    defaultMessage = nameForegroundTaskInProgress + " in progress";
                    this.setUIState(UIControllerState.WAITING);
                    break;
                case IDLE:
                    defaultMessage = null;
                    this.setUIState(UIControllerState.WAITING);
                    break;
                default:
                    // A status value not listed above is rejected instead of leaving the UI state
                    // unchanged without notice.
                    throw new IllegalStateException("Unsupported status: " + status.name());
            }
            
            // The caller's message wins; the default is used only when the message is null, so an
            // empty string is kept as given.
            String msg = message != null ? message : defaultMessage;
            
            processTaskStatusChanged(true, taskId, status, msg);
        }
        else {
            processTaskStatusChanged(false, taskId, status, message);
        }
    }

    /**
     * Hook method that can be overriden and that is always called when a task' status changes.
     *
     * The default implementation shows the message associated to the event of the foreground task,
     * and prompts an error message if its status is FINISHED_ERROR.
     */
    protected void processTaskStatusChanged(boolean foreground, long taskId, TaskStatus status, String msg) {

        // The default ignores background tasks and IDLE. FINISHED_ERROR shows a blocking error
        // prompt with an OK button and then clears the message area; the other statuses only
        // display the message.
        if (foreground) {
            switch (status) {
                case CANCELLED:
                case FINISHED_SUCCESS:
                case FINISHED_WARNINGS:
                case RUNNING: {
                    this.showMessage(msg);
                    break;
                }
                case FINISHED_ERROR: {
                    // prompt error message
                    this.notifyMessage(MessageLevel.ERROR, "Error", msg, "", PromptOptions.OK);
                    this.showMessage("");
                    break;
                }
            }
        }
    }

    //
    // BOUNDARY METHODS
    //

    @Override
    protected PromptChoices doNotifyMessage(MessageLevel level, String messageTitle, String primaryText, String secondaryText, PromptOptions choices) {
        // The prompt is parented to this controller's view, so it is placed relative to that
        // view's window.
        return DesktopManager.notifyMessage(getView(), level, messageTitle, primaryText, secondaryText, choices);
    }

    @Override
    protected void doShowMessage(String msg) {
        // When the controller runs in a dialog or has not been launched yet, messages are dropped.
        if (frameAdapter != null)
            frameAdapter.getFramePanel().getMessageArea().setText(msg);
    }


    //
    // CONVENIENCE
    //

    /**
     * Launches the task in the background, without changing the UI state.
     */
    protected final long launchBackgroundTask(AbstractTask<S> task) {
        // The message area is cleared only when the task asks for it and a frame exists; the UI
        // state is not touched.
        if ((frameAdapter != null) && task.clearMessage())
            frameAdapter.getFramePanel().getMessageArea().setText("");
        return launch(task);
    }

    /**
     * Launches the task in foreground, the UI being put in WAITING state until that task completes.
     * If the UI is already WAITING and the current foreground task is still idle or running, the task is launched in background instead.
     *
     * In any state other than ACTIVE or WAITING an exception is thrown.
     */
    protected final long launchForegroundTask(final AbstractTask<S> task) {
        if ((frameAdapter != null) && task.clearMessage())
            frameAdapter.getFramePanel().getMessageArea().setText("");

        // From ACTIVE, the UI is switched to WAITING before the task is launched and its id is
        // recorded.
        switch (this.getUIState()) {
            case ACTIVE:
                this.setUIState(UIControllerState.WAITING);
                this.nameForegroundTaskInProgress = task.getName();
                this.foregroundTaskInProgress = this.launch(task);
                return foregroundTaskInProgress;
            case WAITING:
                // In WAITING, a foreground task that is still IDLE or RUNNING keeps control: the
                // new task runs in the background and never changes the UI state. Otherwise the
                // new task becomes the tracked foreground task.
                TaskStatus status = TaskController.getInstance().getStatus(this.foregroundTaskInProgress);
                if ((status == TaskStatus.IDLE) || (status == TaskStatus.RUNNING)) {
                    return launchBackgroundTask(task);
                } else {
                    this.nameForegroundTaskInProgress = task.getName();
                    this.foregroundTaskInProgress = this.launch(task);
                    return foregroundTaskInProgress;
                }
            default:
                // NEW and every other UI state reject the launch.
                throw new IllegalStateException("Cannot launch foreground task in current state");
        }
    }

    //
    // ACCESSORS (convenience)
    //

    public final FrameAdapter getFrameAdapter() {
        return frameAdapter;
    }

    public final JDialog getDialog() {
        return dialog;
    }

    protected void print(String mode, String title, int orientation, String outputFileName, boolean pdfPrinterFound) {
        // Delegates with null subtitles.
        this.print(mode, title, null, orientation, outputFileName, pdfPrinterFound);
    }

    /** Method responsible to print current screen<br>
     * The printed content is provided by subclasses through setupPrinting() and doPrint().
     * @param mode
     * @param title
     * @param subtitles
     * @param orientation
     * @param outputFileName
     * @param pdfPrinterFound
     */
    protected void print(String mode, String title, String subtitles[][], int orientation, String outputFileName, boolean pdfPrinterFound ) {
        // Null when setupPrinting returned false; in that case nothing is printed and no message
        // is shown.
        IPrintService printService = getPopulatedPrintService(mode, title, subtitles, orientation);

        if (printService != null) {

            // The service is closed before any mode uses it; the preview and the tasks then work
            // from what it already holds, such as its PDF file.
            printService.close();

            // Modes are compared exactly; an unrecognised mode does nothing more once the service
            // has been closed.
            if ("-screen".equals(mode)) {

                // A new preview panel replaces printPanel; its doPrint launches a foreground print
                // of this same service, and notifyPrintingStatus later reports to this panel.
                printPanel = new PrintPreviewerPanel(true){

                    private static final long serialVersionUID = 9142245860939186308L;

                    @Override
                    public void doPrint() {
                        launchForegroundTask((AbstractTask) new PrintTask(new UsageContext(null), printService));
                    }
                    
                };
                try {
                    printPanel.openFile(printService.getPdfFile());
                    printPanel.setTitle("Preview: " + printService.getTitle());
                }
                catch (IOException e) {
                    // A failure to open the preview file shows an error prompt, with the exception
                    // message as its secondary text.
                    notifyMessage(MessageLevel.ERROR, "Error", "", e.getMessage(), PromptOptions.OK);
                }

            } else if ("-awt".equals(mode)) {
                launchForegroundTask((AbstractTask) new PrintTask(new UsageContext(null), printService));
            } else if ("-pdf".equals(mode)){
                launchForegroundTask((AbstractTask) new PrintToPDFTask(new UsageContext(null), printService, outputFileName));
            }
        }
    }

    /**
     * Factory hook that subclasses can override to supply a different IPrintService.
     */
    protected IPrintService initPrintService(String mode, String title, String subtitles[][], int orientation) {
        return new PrintService(mode,  title,  subtitles, orientation);
    }

    public IPrintService getPopulatedPrintService(String mode, String title, String subtitles[][], int orientation) {
        // doPrint runs only when setupPrinting returns true; otherwise the caller gets null and
        // the service is neither populated nor closed.
        IPrintService printService = initPrintService(mode, title, subtitles, orientation);

        // Setup stuff according to configuration

        if( setupPrinting(printService) ) {

            doPrint(printService);
            
            // return service only if configuration is successfull
            return printService;
        }
        return null;
    }
    
    /** Allows subclasses to configure the printing.
     * Default returns true
     * @param printService
     * @return true if all went fine, false otherwise
     */
    protected boolean setupPrinting(IPrintService printService) {
        return true;
    }
    
    /** Populate the current printService
     * @param printService the printService
     */
    protected void doPrint(IPrintService printService) {
        //configured in subclasses
    }

    /**
     * Chooses the frame icon from the owning application. A null owner gets the default icon; an
     * owner not listed leaves the icon null, which is still passed to the frame adapter.
     */
    private static void setIcon(FrameAdapter frameAdapter, WorkspaceComponentOwner appUsage) {

        final String iconSelveriaName = FrameworkIcons.SELVERIA_CFMU_RESOURCES_SELVERIA_16_GIF;
        
        ImageIcon icon = null;
        
        if (appUsage == null) {
            icon = ChmiIconManager.getIcon(iconSelveriaName);
        }
        else {
            switch (appUsage) {
            
                case ATFCM:
                    icon = ChmiIconManager.getIcon(iconSelveriaName);
                    break;
                    
                case DATA_RELEASE:
                case CIAM:
                    icon = ChmiIconManager.getIcon(iconSelveriaName);
                    break;
                    
                case ENV:
                    icon = ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_ENV_GIF);
                    break;
                    
                case ENV_LOGGING:
                    icon = ChmiIconManager.getIcon(iconSelveriaName);
                    break;
                    
                case ENV_PROCESS:
                    icon = ChmiIconManager.getIcon(iconSelveriaName);
                    break;
                    
                case IFPS:
                case IFPUV:
                case RCAT:
                case RPL:
                    icon = ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_FLIGHT_JPG);
                    break;
                    
                case MAP:
                    icon = ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MAP_GIF);
                    break;

                    
                default:
                    break;
            }
        }
        frameAdapter.setIcon(icon);
    }

    protected final void launchInFrame(WorkspaceComponentOwner owner) {
        this.launchInFrame(null, owner);
    }
    
    protected final void launchInFrame(final RestoreParameterProvider restorableFramesParamProvider) {
        // The owner comes from the provider, or is null when no provider is given.
        this.launchInFrame(restorableFramesParamProvider, restorableFramesParamProvider != null ? restorableFramesParamProvider.getOwnerApplication() : null);
    }

    
    private final void launchInFrame(final RestoreParameterProvider restorableFramesParamProvider, WorkspaceComponentOwner owner) {
        // Does nothing when the controller is already shown in a frame or a dialog.
        if ((frameAdapter == null) && (dialog == null)) {
            JComponent view = this.getView();
            JPanel panel;
            // A view that is not a JPanel is wrapped at the centre of a BorderLayout panel,
            // because the frame adapter is given a JPanel.
            if (view instanceof JPanel) panel = (JPanel)view;
            else {
                panel = new JPanel(new BorderLayout());
                panel.add(view, BorderLayout.CENTER);
            }
            frameAdapter = DesktopManager.getInstance().createFrameAdapter(false, panel, null, new FrameAdapterAdapter() {
                // If a shutdown is already waiting and the prompt returns OK, success is reported
                // to that pending shutdown. Otherwise the bounds are captured while the frame
                // still shows, then prepareShutdown runs: on success the bounds are saved without
                // a second capture and the controller shuts down, and on failure it resumes.
                public void frameClosingRequested(FrameAdapter frame) {
                    if ((getState() == ControllerState.WAITING_FOR_DISPOSAL) && promptForForcedShutdown()) notifyShutdownStatus(ProcedureStatus.SUCCESS);
                    else
                        if (getState() != ControllerState.WAITING_FOR_DISPOSAL) {
                            captureBoundsAndStates();
                            prepareShutdown(new IProcedureStatusListener() {
                                public void procedureCompleted(ProcedureStatus status) {
                                    if (status == ProcedureStatus.SUCCESS) {
                                        saveBoundsAndStates(getBoundsAndStatePreferenceKey(),false);
                                        shutdown();
                                    }
                                    else resume();
                                }
                            });
                        }
                }
                public void popupToBeShown(FrameAdapter frame, Component invoker, Point location, JPopupMenu popup) {
                    fillPopup(invoker, location, popup);
                }
            },restorableFramesParamProvider);
            // The icon and the restored bounds are applied before the frame is made visible, and
            // the UI turns ACTIVE only after that.
            setIcon(frameAdapter,owner);
            restoreBoundsAndStates(getBoundsAndStatePreferenceKey());
            frameAdapter.setVisible(true);
            setUIState(UIControllerState.ACTIVE);
        }
    }


    /** Hook method called by various bounds & state framework callbacks, in order to provide for the preference key holding bounds & states for this frame.
     */
    protected PreferenceKey<BoundsAndStates> getBoundsAndStatePreferenceKey() {
        // Returning null turns off both saving and restoring of bounds and states.
        return null;
    }
    
    private void captureBoundsAndStates() {
        // Does nothing when there is no frame, for example when the controller runs in a dialog.
        if (getFrameAdapter() != null) {
            getFrameAdapter().captureBoundsAndStates();
        }
    }


    protected void saveBoundsAndStates(PreferenceKey<BoundsAndStates> boundsAndStatePrefKey, boolean aCaptureFirst) {
        if ((getFrameAdapter() != null) && boundsAndStatePrefKey != null) {
            getFrameAdapter().saveBoundsAndStates(boundsAndStatePrefKey, aCaptureFirst);
        }
    }

    protected void restoreBoundsAndStates(PreferenceKey<BoundsAndStates> boundsAndStatePrefKey) {
        if ((getFrameAdapter() != null) && boundsAndStatePrefKey != null) {
            getFrameAdapter().restoreBoundsAndStates(boundsAndStatePrefKey);
        }
    }



    /**
     * Scans every registered component and uses the entries whose key is the invoker or one of its
     * ancestors, up to the view. separatorNeeded is reset for each entry, while
     * previousIsSeparator carries across entries, so runs of separators collapse. For example, [A,
     * sep, sep, B] yields A, one separator, B. A separator left pending at the end of an entry is
     * never added.
     */
    public void fillPopup(Component invoker, Point location, JPopupMenu popup) {
        Iterator<Map.Entry<Component, List<ActionVisibility>>> i = component2Actions.entrySet().iterator();
        boolean previousIsSeparator = false;
        while (i.hasNext()) {
            Map.Entry<Component, List<ActionVisibility>> entry = i.next();
            if (isSameOrHasForParent(invoker, entry.getKey())) {
                Iterator<ActionVisibility> j = entry.getValue().iterator();
                boolean separatorNeeded = false;
                while (j.hasNext()) {
                    ActionVisibility av = j.next();
                    if (av.action instanceof TableValueDependentAction) {
                        // When the invoker is not itself a table, the nearest JTable ancestor is
                        // used; the result is null when there is none.
                        JTable table = (invoker instanceof JTable) ? (JTable)invoker : (JTable)SwingUtilities.getAncestorOfClass(JTable.class, invoker);
                        int col = -1;
                        int row = -1;
                        // Row and column stay -1 when there is no table, and JTable also returns
                        // -1 for a point outside its cells.
                        if (table != null) {
                            Point tableLocation = SwingUtilities.convertPoint(invoker, location, table);
                            col = table.columnAtPoint(tableLocation);
                            row = table.rowAtPoint(tableLocation);
                        }
                        ((TableValueDependentAction)av.action).setOriginatorTableCell(table, row, col);
                    }
                    // Actions that have subactions become a submenu whatever their enabled state,
                    // so the visibleIfDisabled check below does not apply to them.
                    List<Action> subactions = (List<Action>)av.action.getValue(DesktopManager.ACTION_KEY_SUBACTIONS);
                    if (subactions != null) {
                        if (separatorNeeded) {
                            popup.addSeparator();
                            separatorNeeded = false;
                        }
                        JMenu menu = new JMenu(av.action);
                        for (Action subaction : subactions)
                            menu.add(subaction);
                        popup.add(menu);
                        // A submenu with items is forced enabled, so its subactions stay reachable
                        // even when the parent action is disabled.
                        if (menu.getMenuComponentCount() > 0)
                            menu.setEnabled(true);
                        previousIsSeparator = false;
                    } else
                        if (av.action.isEnabled() || av.visibleIfDisabled) {
                            if (av.action instanceof TActionSeparator) {
                                if (!previousIsSeparator) {
                                    separatorNeeded = true;
                                    previousIsSeparator = true;
                                }
                            } else {
                                if (separatorNeeded) {
                                    popup.addSeparator();
                                    separatorNeeded = false;
                                }
                                popup.add(av.action);
                                previousIsSeparator = false;
                            }
                        }
                }
            }
        }
    }

    /**
     * Builds a modal dialog owned by the desktop frame and packs it, but does not make it visible;
     * the UI is set ACTIVE at once.
     */
    protected final void launchInDialog() {
        if ((frameAdapter == null) && (dialog == null)) {
            JComponent view = this.getView();
            DialogPanel dlgPanel = new DialogPanel(view, new DialogPopupListener() {
                public void popupToBeShown(JDialog dialog, Component invoker, Point location, JPopupMenu popup) {
                    fillPopup(invoker, location, popup);
                }
            });
            dialog = new JDialog(DesktopManager.getInstance().getDesktopFrame());
            dialog.getContentPane().setLayout(new BorderLayout());
            dialog.getContentPane().add(dlgPanel, BorderLayout.CENTER);
            // The content pane's preferred size is taken from the view, so pack sizes the dialog
            // to fit the view.
            dialog.getContentPane().setPreferredSize(view.getPreferredSize());
            // Closing is left to the window listener below, so the shutdown procedure decides
            // whether the dialog goes away.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Mirrors the frame close handling, but captures and saves no bounds, and does
                    // not resume when preparation fails.
                    if ((getState() == ControllerState.WAITING_FOR_DISPOSAL) && promptForForcedShutdown()) notifyShutdownStatus(ProcedureStatus.SUCCESS);
                    else
                        if (getState() != ControllerState.WAITING_FOR_DISPOSAL)
                            prepareShutdown(new IProcedureStatusListener() {
                                public void procedureCompleted(ProcedureStatus status) {
                                    if (status == ProcedureStatus.SUCCESS)
                                        shutdown();
                                }
                            });
                }
            });
            dialog.setModal(true);
            dialog.pack();
            setUIState(UIControllerState.ACTIVE);
        }
    }

    private boolean promptForForcedShutdown() {
        // True only when notifyMessage returns PromptChoices.OK.
        return PromptChoices.OK == notifyMessage(MessageLevel.WARNING, "Shutdown already ongoing", "This screen is already being shut down and is waiting for important background work to finish.\nTerminate it immediately at the risk of losing data ?", "", PromptOptions.YES_NO);
    }

    /**
     * Walks up from c and stops at the controller's view, so containers above the view never
     * match. A null c returns false.
     */
    protected final boolean isSameOrHasForParent(Component c, Component parent) {
        while (c != null) {
            // The match is checked before the view check, so passing the view itself as parent
            // still matches.
            if (c == parent) return true;
            if (c == this.getView()) break;
            c = c.getParent();
        }
        return false;
    }
    
    public final void notifyPrintingStatus(ProcedureStatus status) {
        // Does nothing without a preview panel; only SUCCESS is reported to the panel as true.
        if( printPanel != null ) {
            printPanel.printCompleted(status.equals(ProcedureStatus.SUCCESS));
        }
    }


}
