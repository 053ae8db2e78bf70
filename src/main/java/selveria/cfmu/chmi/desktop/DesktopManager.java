/*
 * Runs the application's main window as a set of named workspaces, each a desktop pane in a tab,
 * into which client screens are placed as internal frames wrapped by FrameAdapter objects. A
 * static instance, built by initialize and fetched by getInstance, keeps parallel maps from
 * workspace names to panes, frame lists, polling flags and last-active frames, and from each
 * published Action to the menu items, toolbar buttons, separators and toggle controllers that show
 * it. Frame events arrive through the inner FrameListener, which places frames into the current
 * workspace and swaps their actions into the menus as they gain and lose activation, while a
 * global focus hook points the default cut, copy and paste at the focused text field. Workspaces
 * are saved to and restored from an XStream file one component at a time, and the window, a
 * workspace or a frame can be captured to an image file or printed; time checking and printing run
 * on threads of their own, the rest from Swing listeners and timers.
 */
package selveria.cfmu.chmi.desktop;

import com.thoughtworks.xstream.XStream;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.controller.Controller;
import selveria.cfmu.chmi.desktop.action.ChmiCopyAction;
import selveria.cfmu.chmi.desktop.action.ChmiCutAction;
import selveria.cfmu.chmi.desktop.action.ChmiPasteAction;
import selveria.cfmu.chmi.desktop.action.ChmiPrintAction;
import selveria.cfmu.chmi.desktop.action.ChmiPrintPreviewAction;
import selveria.cfmu.chmi.desktop.action.ChmiRedoAction;
import selveria.cfmu.chmi.desktop.action.ChmiUndoAction;
import selveria.cfmu.chmi.desktop.action.ShowPreferenceAction;
import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.preference.FrameworkPreferences;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceListener;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.task.cua.CertificateUtil;
import selveria.cfmu.chmi.util.AboutUtils;
import selveria.cfmu.chmi.util.SwingUtils;
import selveria.cfmu.chmi.util.WorkingEnvironment;
import selveria.cfmu.chmi.view.CHMIOptionPane;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;
import selveria.cfmu.chmi.view.DocumentAdapter;
import selveria.cfmu.chmi.view.DropDownButton;
import selveria.cfmu.chmi.view.action.TActionSeparator;
import selveria.cfmu.cua.domain.DateHelper;
import selveria.cfmu.cua.domain.DateTimeFormat;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.InternalFrameUI;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

// @checkstyle LineLength (500 lines)
public final class DesktopManager {

    /**
     * Keys this manager reads from Action values: a List of child actions turns the action into a
     * submenu and a toolbar drop-down, a TRUE toggle flag turns it into a check box item or toggle
     * button, and the selected Boolean gives that control's starting state.
     */
    public static final String ACTION_KEY_SUBACTIONS = "Sub Actions";
    public static final String ACTION_KEY_TOGGLE = "Toggle Action";
    public static final String ACTION_KEY_SELECTED = "Action Selected";
    /**
     * Client property put to TRUE on every toolbar and status bar button built here; those buttons
     * are also given empty text.
     */
    public static final String HIDE_ACTION_TEXT_CLIENT_PROPERTY = "hideActionText";

    /**
     * Prefix for generated workspace names; createNewWorkspace appends the next counter value,
     * giving Workspace1, Workspace2 and so on.
     */
    private static final String WORKSPACE = "Workspace";

    /**
     * Extension and filter-description pairs for the save-as-image chooser; the static saveAsImage
     * picks the output format by matching the chosen filter's description against these strings
     * and appends the extension when the file name lacks it.
     */
    private static final String JPEG_FILE_EXT = ".jpg";
    private static final String JPEG_FILTER_DESCRIPTION = "(*.jpg) JPEG images";
    private static final String GIF_FILE_EXT = ".gif";
    private static final String GIF_FILTER_DESCRIPTION = "(*.gif) GIF images";
    private static final String PNG_FILE_EXT = ".png";
    private static final String PNG_FILTER_DESCRIPTION = "(*.png) PNG images";

    /**
     * Class-path icons for the status bar certificate warning label and the larger one used in the
     * dialog its click opens.
     */
    private static final String SELVERIA_CFMU_MAP_RESOURCES_IMAGES_CERTWARNING_JPG ="/selveria/cfmu/chmi/view/icon/cert_warning.jpg";
    private static final String SELVERIA_CFMU_MAP_RESOURCES_IMAGES_CERTWARNING_BIG_JPG = "/selveria/cfmu/chmi/view/icon/cert_warning_big.jpg";

    /**
     * Pattern for the status clock text refreshed by initClock.
     */
    private static final DateTimeFormat dateFormat = new DateTimeFormat("yy/MM/dd HH:mm");
    /**
     * Both in milliseconds: the clock refreshes and the time check polls every 30000 ms, and the
     * check tolerates 60000 ms of extra delay, so a gap of more than 90000 ms between two readings
     * is logged as a time change.
     */
    private static final int CHECK_SYSTEM_TIME_MARGIN = 60000;
    private static final int REFRESH_CHMI_TIME_PERIOD = 30000;

    /**
     * System property names: the two restore pauses, when set, override the preference pauses
     * between restored components, and the look and feel flag adds a Look & Feel submenu to View
     * when it reads true.
     */
    private static final String _D_RESTORE_PAUSE = "chmi.restorePause";
    private static final String _D_RESTORE_PAUSE_ARCHIVE = "chmi.restorePause.archive";
    private static final String _D_CHOOSE_LOOK_AND_FEEL = "chmi.chooseLookAndFeel";

    /**
     * The one live manager; initialize replaces it wholesale and getInstance hands it out.
     */
    private static DesktopManager instance;
    /**
     * Static, so generated workspace numbers keep rising across a re-initialize instead of
     * starting again at 1.
     */
    private static int nextWorkspaceIndex = 1;

    /**
     * Holds outside listeners added through addTabChangeListener; tabChanged calls them after each
     * tab switch.
     */
    private final EventListenerList eventListenerList = new EventListenerList();

    /**
     * Global AWT hook for focus events, attached in the constructor and detached in windowClosed.
     */
    private final AWTEventListener focusListener;

    /**
     * Handed to every FrameAdapter created here, so frame open, activation, close and dispose
     * events keep the workspace maps and the current frame in step.
     */
    private final FrameAdapterListener frameListener;
    /**
     * Rebuilds the Window menu when an internal frame's title changes, because entries there are
     * labelled with frame titles.
     */
    private final PropertyChangeListener frameTitleListener;
    /**
     * Fires tabChanged on every change of the selected workspace tab.
     */
    private final ChangeListener changeListener;
    private final MouseAdapter mouseAdapter;

    /**
     * Hooks the main window's closing and closed events.
     */
    private final WindowAdapter windowAdapter;

    /**
     * Adapters created through createFrameAdapter stay here until their frameDisposed event; only
     * frames placed inside a desktop, not externalized ones, appear in the workspace maps below.
     */
    private final List<FrameAdapter> allFrameAdapters;
    /**
     * The key set of workspace2DesktopPane is the set of open workspaces, named by their tab
     * titles; getCurrentWorkspace's result is looked up here.
     */
    private final Map<String, JDesktopPane> workspace2DesktopPane;
    private final Map<String, Boolean> workspace2GlobalPolling;
    /**
     * A workspace's frame list exists only while it holds frames: registerInternalFrame creates it
     * with the first frame and workspaceEmpty removes it when the last one goes.
     */
    private final Map<String, List<FrameAdapter>> workspace2FrameAdapter;
    private final Map<FrameAdapter, String> frameAdapter2Workspace;
    /**
     * A copy of each frame's actions, taken when the frame is placed and again on
     * frameActionsChanged; these are published while that frame is current and withdrawn when it
     * stops being current.
     */
    private final Map<FrameAdapter, List<Action>> frameAdapter2Actions;

    /**
     * One JMenu and one JToolBar per DesktopMenu value, created in the constructor and emptied
     * only by unregisterActions.
     */
    private final Map<DesktopMenu, JMenu> menus;
    private final Map<DesktopMenu, JToolBar> toolBars;
    /**
     * Reverse index from each published Action to the controls showing it; replaceAction and
     * unregisterAction use it to move or remove those controls, and toggle actions are reached
     * through one ToggleActionController per control.
     */
    private final Map<Action, JMenu> action2ParentMenu;
    private final Map<Action, JToolBar> action2ParentToolBar;
    private final Map<Action, JMenuItem> action2MenuItem;
    private final Map<Action, JSeparator> action2Separator;
    private final Map<Action, AbstractButton> action2ToolbarButton;
    private final Map<Action, ToggleActionController> action2MenuToggleController;
    private final Map<Action, ToggleActionController> action2ButtonToggleController;

    /**
     * For each workspace other than the current one, the frame that was selected when the user
     * left it, so tabChanged can reselect it on return.
     */
    private final Map<String, JInternalFrame> workspace2LastActiveFrame;
    /**
     * Workspaces the user chose to remove; each is dropped only when its last frame has gone, in
     * workspaceEmpty.
     */
    private final List<String> workspacesSlatedForDisposal;
    /**
     * Names found in the saved workspace file, used to build the Restore and Unsave submenus and
     * the tab popup.
     */
    private final List<String> savedWorkspaceNames;

    private DesktopRequestListener desktopRequestListener;
    private ChmiDesktopFrame desktopFrame;

    private ShowPreferenceAction preferenceAction;

    private Action showMenuAction;
    private Action maximizeRestoreWorkspaceAction;
    private Action maximizeRestoreComponentAction;
    private Action saveComponentAction;
    private Action printComponentAction;
    private Action closeComponentAction;

    /**
     * Placeholders that fill the unique File and Edit slots when no frame supplies its own action:
     * print, preview, undo and redo do nothing and stay disabled, while cut, copy and paste act on
     * the focused text component.
     */
    private ChmiPrintAction disabledPrintAction;
    private ChmiPrintPreviewAction disabledPrintPreviewAction;
    private ChmiCutAction defaultCutAction;
    private ChmiCopyAction defaultCopyAction;
    private ChmiPasteAction defaultPasteAction;
    private ChmiUndoAction disabledUndoAction;
    private ChmiRedoAction disabledRedoAction;

    /**
     * The action holding each unique slot right now; registerAction swaps a frame's own print,
     * undo, cut and similar actions in here, and unregisterAction puts the placeholders back.
     */
    private ChmiPrintAction currentPrintAction;
    private ChmiPrintPreviewAction currentPrintPreviewAction;
    private ChmiCutAction currentCutAction;
    private ChmiCopyAction currentCopyAction;
    private ChmiPasteAction currentPasteAction;
    private ChmiUndoAction currentUndoAction;
    private ChmiRedoAction currentRedoAction;

    /**
     * Target of the default cut, copy and paste; set and cleared by FocusListener.
     */
    private JTextComponent focusedTextComponent;
    /**
     * Adapter of the active internal frame on the current workspace, or null; its actions are the
     * frame-specific ones shown in the menus.
     */
    private FrameAdapter currentInternalFrame;

    private Timer clockTimer;

    /**
     * Built on first use and kept, so the folder and filter chosen last time are offered again.
     */
    private JFileChooser saveImagesFileChooser;

    /**
     * Names of the two drop-down parent actions; initDefaultWorkspaces finds those actions by
     * comparing the name reference with these same constants, which the actions were built with.
     */
    private static final String PRINT_SPECIAL = "Print Special";
    private static final String SAVE_SPECIAL = "Save Special";

    /**
     * Fails with IllegalStateException until initialize has run.
     */
    public static synchronized DesktopManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not initialized");
        }

        return instance;
    }

    /**
     * Tears down any previous instance before building the next: its frames and actions are
     * withdrawn, its window disposed and its references dropped, then a fresh window with new
     * menus and listeners is constructed.
     */
    public static synchronized void initialize(final DesktopRequestListener desktopRequestListener) {
        if (instance != null) {
            instance.unregisterFrames();
            instance.unregisterActions();
            instance.getDesktopFrame().dispose();
            instance.preferenceAction = null;
            instance.desktopRequestListener = null;
            instance.desktopFrame = null;
        }

        instance = new DesktopManager(desktopRequestListener);
    }

    /**
     * Synchronized because the counter is static; returns 1 on the first call, then 2, 3 and so
     * on.
     */
    private static synchronized int getNextWorkspaceIndex() {
        return nextWorkspaceIndex++;
    }

    @SuppressWarnings("serial")
    private DesktopManager(final DesktopRequestListener requestListener) {
    	desktopRequestListener = requestListener;
        focusedTextComponent = null;
        currentInternalFrame = null;

        focusListener = new FocusListener();
        frameListener = new FrameListener();
        frameTitleListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                // Only the title property matters here; other property changes are ignored.
                if (evt.getPropertyName().equals("title")) {
                    refreshWindowMenu();
                }
            }
        };
        changeListener = new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                tabChanged();
            }
        };



        // Tab popup Save: after a Yes, writes just the current workspace into the saved file and
        // adds its name to the saved list if new. notifyMessage returns PromptChoices.OK for a
        // Yes, since JOptionPane's YES_OPTION and OK_OPTION share the same value.
        final Action saveWorkspaceAction = new AbstractAction("Save") {
            public void actionPerformed(final ActionEvent e) {
                 if (PromptChoices.OK == DesktopManager.notifyMessage(null, MessageLevel.QUESTION,
                 "Save current workspace", "Do you want to save '" + getCurrentWorkspace() + "'?", "",
                 PromptOptions.YES_NO)) {
                    final List<String> toSave = new ArrayList<String>();
                    toSave.add(getCurrentWorkspace());
                    saveWorkspaces(toSave, false);

                    // The contains check keeps a name from being listed twice when a saved
                    // workspace is saved again.
                    if (!savedWorkspaceNames.contains(getCurrentWorkspace())) {
                        savedWorkspaceNames.add(getCurrentWorkspace());
                    }

                    refreshWorkspaceMenu();
                }
            }
        };
        final Action removeWorkspaceAction = new AbstractAction("Remove") {

            public void actionPerformed(final ActionEvent e) {
                removeCurrentWorkspace();
            }
        };
        final Action renameWorkspaceAction = new AbstractAction("Rename") {

            public void actionPerformed(final ActionEvent e) {
                renameCurrentWorkspace();
            }
        };
        // Reloads the saved copy of the current workspace; frames already open stay and restored
        // ones are added beside them.
        final Action restoreWorkspaceAction = new AbstractAction("Restore") {

            public void actionPerformed(final ActionEvent e) {
                final List<String> toRestore = new ArrayList<String>();
                toRestore.add(getCurrentWorkspace());
                restoreWorkspaces(toRestore);
            }
        };
        // Unsave drops the workspace's entry from the saved file through saveWorkspaces with
        // unsave true, leaving its open frames as they are.
        final Action unsaveWorkspaceAction = new AbstractAction("Unsave") {

            public void actionPerformed(final ActionEvent e) {
                final String name = getCurrentWorkspace();
                if (PromptChoices.OK == DesktopManager.notifyMessage(null, MessageLevel.QUESTION, "Unsave workspace",
                            "Do you want to unsave '" + name + "'?", "Unsaving will erase all restorable screens for this workspace",
                            PromptOptions.YES_NO)) {
                        final List<String> toUnsave = new ArrayList<String>();
                        toUnsave.add(name);

                        saveWorkspaces(toUnsave, true);
                        savedWorkspaceNames.remove(name);
                        refreshWorkspaceMenu();
                    }
            }
        };

        // Mouse handling on the workspace tab strip: a double left click opens the rename dialog
        // and a right click over a tab, for which isMetaDown is true, opens a popup of workspace
        // commands.
        mouseAdapter = new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent e) {
                final JTabbedPane tabPane = (JTabbedPane) e.getSource();
                final int tabNumber = tabPane.getUI().tabForCoordinate(tabPane, e.getX(), e.getY());

                // tabForCoordinate returns -1 for a point outside every tab label.
                if (tabNumber < 0) { // click not over a tab label, no action required
                    return;
                }

                if ((e.getClickCount() == 2) && !e.isMetaDown()) {
                    renameCurrentWorkspace();
                } else if (e.isMetaDown()) { // right click
                    // The popup opens only if the click is inside the bounds of the tab found
                    // above.
                    final Rectangle rect = tabPane.getBoundsAt(tabNumber);
                    if (rect.contains(e.getX(), e.getY())) {
                        final JPopupMenu workspacePopupMenu = new JPopupMenu();

                        // Remove is offered only while more than one workspace exists, so the
                        // desktop keeps at least one.
                        removeWorkspaceAction.setEnabled(workspace2DesktopPane.size() > 1);
                        workspacePopupMenu.add(new JMenuItem(removeWorkspaceAction));
                        workspacePopupMenu.add(new JSeparator());

                        // Restore and Unsave appear only for a workspace whose name is in the
                        // saved list.
                        if (savedWorkspaceNames.contains(getCurrentWorkspace())) {
                            workspacePopupMenu.add(new JMenuItem(restoreWorkspaceAction));
                        }
                        workspacePopupMenu.add(new JMenuItem(saveWorkspaceAction));
                        if (savedWorkspaceNames.contains(getCurrentWorkspace())) {
                            workspacePopupMenu.add(new JMenuItem(unsaveWorkspaceAction));
                        }
                        workspacePopupMenu.add(new JSeparator());

                        workspacePopupMenu.add(new JMenuItem(renameWorkspaceAction));

                        final JComponent source = (JComponent) e.getSource();
                        SwingUtils.clearTooltips(workspacePopupMenu);
                        workspacePopupMenu.show(source, e.getX(), e.getY());
                    }
                }
            }
         };

        // Closing first stores the open tab list, then detaches the tab listeners so tab changes
        // during shutdown do not reach tabChanged; quitRefused reattaches them when the quit is
        // refused.
        windowAdapter = new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // save away latest loaded workspaces
                saveOpenedWorkspacesList();
                
                final ChmiDesktopFrame desktopFrame = getDesktopFrame();
                desktopFrame.getWorkspaceTabPane().removeChangeListener(changeListener);
                desktopFrame.getWorkspaceTabPane().getTabPane().removeMouseListener(mouseAdapter);
            }

            // Once the window has really closed, the global focus hook and the clock are stopped;
            // a stopped clock also ends the time check thread's loop after its current sleep.
            @Override
            public void windowClosed(final WindowEvent e) {
                if (desktopFrame != null) {
                    desktopFrame.removeWindowListener(windowAdapter);
                }

                Toolkit.getDefaultToolkit().removeAWTEventListener(focusListener);
                clockTimer.stop();
            }
        };

        // Each listener is removed before it is added, so none is ever attached twice.
        desktopFrame = new ChmiDesktopFrame();
        desktopFrame.getWorkspaceTabPane().removeChangeListener(changeListener);
        desktopFrame.getWorkspaceTabPane().addChangeListener(changeListener);
        desktopFrame.getWorkspaceTabPane().getTabPane().removeMouseListener(mouseAdapter);
        desktopFrame.getWorkspaceTabPane().getTabPane().addMouseListener(mouseAdapter);
        desktopFrame.removeWindowListener(windowAdapter);
        desktopFrame.addWindowListener(windowAdapter);

        // Only focus events are delivered to the global hook.
        Toolkit.getDefaultToolkit().removeAWTEventListener(focusListener);
        Toolkit.getDefaultToolkit().addAWTEventListener(focusListener, AWTEvent.FOCUS_EVENT_MASK);

        final ImageIcon icon = ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_SELVERIA_16_GIF);
        if (icon != null) {
            desktopFrame.setIconImage(icon.getImage());
        }

        savedWorkspaceNames = new ArrayList<String>();
        allFrameAdapters = new ArrayList<FrameAdapter>();
        workspace2DesktopPane = new HashMap<String, JDesktopPane>();
        workspace2GlobalPolling = new HashMap<String, Boolean>();
        workspace2FrameAdapter = new HashMap<String, List<FrameAdapter>>();
        frameAdapter2Workspace = new HashMap<FrameAdapter, String>();
        frameAdapter2Actions = new HashMap<FrameAdapter, List<Action>>();
        menus = new HashMap<DesktopMenu, JMenu>();
        action2ParentMenu = new HashMap<Action, JMenu>();
        action2MenuItem = new HashMap<Action, JMenuItem>();
        action2Separator = new HashMap<Action, JSeparator>();
        toolBars = new HashMap<DesktopMenu, JToolBar>();
        action2ParentToolBar = new HashMap<Action, JToolBar>();
        action2ToolbarButton = new HashMap<Action, AbstractButton>();
        action2MenuToggleController = new HashMap<Action, ToggleActionController>();
        action2ButtonToggleController = new HashMap<Action, ToggleActionController>();
        workspacesSlatedForDisposal = new ArrayList<String>();
        workspace2LastActiveFrame = new HashMap<String, JInternalFrame>();

        // Every DesktopMenu value gets a menu, disabled until registerAction adds an item, and a
        // non-floating toolbar in the toolbar panel, both in enum order.
        final JMenuBar menuBar = desktopFrame.getJMenuBar();
        final ChmiToolBar toolBarPanel = desktopFrame.getToolBarPanel();
        JMenu menu;
        JToolBar toolbar;
        for (final DesktopMenu desktopMenu : DesktopMenu.values()) {
            menu = new JMenu(desktopMenu.getDescription());
            menu.setMnemonic(desktopMenu.getShortcut());
            menu.setEnabled(false);
            menuBar.add(menu);
            menus.put(desktopMenu, menu);

            toolbar = new JToolBar(SwingConstants.HORIZONTAL);
            toolbar.setFloatable(false);
            toolBarPanel.add(toolbar);
            toolBars.put(desktopMenu, toolbar);
        }

        // Created before the permanent actions because registerPermanentFileMenuActions publishes
        // it in the File menu.
        preferenceAction = new ShowPreferenceAction(requestListener);
        preferenceAction.setEnabled(false);
        registerPermanentActions();

        initClock();

        // The time check runs unless the checkSystemTime property holds text other than true; the
        // default argument covers a missing property.
        if (Boolean.valueOf(System.getProperty("checkSystemTime", "true"))) {
            checkSystemTime();
        }
    }

    /**
     * A Swing Timer, so the label is updated on the event thread, first after one second and then
     * every 30 seconds.
     */
    private void initClock() {
        clockTimer = new Timer(REFRESH_CHMI_TIME_PERIOD, new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                desktopFrame.getClockLabel().setText(dateFormat.format(DateHelper.createDateTime(System.currentTimeMillis())));
            }
         });

        clockTimer.setInitialDelay(1000);
        clockTimer.start();
    }

    public void setClockVisible(final boolean visible) {
        desktopFrame.getClockLabel().setVisible(visible);
    }

    /**
     * Polls the wall clock every 30 seconds while the clock timer runs and logs jumps. Example: a
     * reading of 1000000 followed by 1095000 exceeds 1000000 + 30000 + 60000 and is logged, as is
     * any reading lower than the one before; the first pass only records the time.
     */
    private void checkSystemTime() {
        new Thread("Check System Time") {

            @Override
            public void run() {
                long lastTimeRead = 0;

                while (DesktopManager.this.clockTimer.isRunning()) {
                    final long newTime = System.currentTimeMillis();

                    if ((lastTimeRead != 0) && ((newTime < lastTimeRead) || (newTime > (lastTimeRead + REFRESH_CHMI_TIME_PERIOD
                        + CHECK_SYSTEM_TIME_MARGIN)))) {
                        LoggerAccess.getLogger().log("System time changed. Expected: " + (lastTimeRead + REFRESH_CHMI_TIME_PERIOD)
                            + ", Registered: " + newTime);
                    }

                    lastTimeRead = newTime;
                    try {
                        sleep(REFRESH_CHMI_TIME_PERIOD);
                    } catch (final InterruptedException e) {
                        LoggerAccess.getLogger().log("InterruptedException when reading system time", e);
                    }
                }
            }
        }.start();
    }

    /**
     * Every overload ends here. The adapter gets both the caller's listener and this manager's
     * frameListener, which is how its later open, activation and close events reach the workspace
     * maps; placing it on a desktop waits for frameOpeningRequested.
     */
    public FrameAdapter createFrameAdapter(final boolean externalized, final JPanel contentPanel, final Dimension size,
        final WorkspacePosition position, final FrameAdapterListener clientFrameListener, final RestoreParameterProvider restoreParameterProvider) {
        final FrameAdapter adapter = new FrameAdapter(externalized, contentPanel, size, position, clientFrameListener, frameListener, restoreParameterProvider);
        allFrameAdapters.add(adapter);
        return adapter;
    }

    /**
     * The shorter overloads pass null for the position, the restore parameter provider or both.
     */
    public FrameAdapter createFrameAdapter(final boolean externalized, final JPanel contentPanel, final Dimension size,
        final FrameAdapterListener clientFrameListener, final RestoreParameterProvider restoreParameterProvider) {
        return createFrameAdapter(externalized, contentPanel, size, null, clientFrameListener, restoreParameterProvider);
    }

    public FrameAdapter createFrameAdapter(final boolean externalized, final JPanel contentPanel, final Dimension size,
        final WorkspacePosition position, final FrameAdapterListener clientFrameListener) {
        return createFrameAdapter(externalized, contentPanel, size, position, clientFrameListener, null);
    }

    public FrameAdapter createFrameAdapter(final boolean externalized, final JPanel contentPanel, final Dimension size,
        final FrameAdapterListener clientFrameListener) {
        return createFrameAdapter(externalized, contentPanel, size, null, clientFrameListener, null);
    }

    public final Action getPreferenceAction() {
        return preferenceAction;
    }

    /**
     * Builds the File menu: Save Special and Print Special drop-downs, each with Container,
     * Workspace and Component children, plus Close, the placeholder print and preview slots,
     * Preferences and Quit. The Component children and Close start disabled until an internal
     * frame becomes current.
     */
    private void registerPermanentFileMenuActions() {
        final List<Action> allActions = new ArrayList<Action>();

        final Action saveContainerAction = new AbstractAction("Container") {
            public void actionPerformed(final ActionEvent e) {
                saveSpecialContainer();
            }
        };
        allActions.add(saveContainerAction);
        final Action saveWorkspaceAction = new AbstractAction("Workspace") {
            public void actionPerformed(final ActionEvent e) {
                saveSpecialWorkspace();
            }
        };
        allActions.add(saveWorkspaceAction);
        saveComponentAction = new AbstractAction("Component") {
            public void actionPerformed(final ActionEvent e) {
                saveSpecialComponent();
            }
        };
        saveComponentAction.setEnabled(false);
        allActions.add(saveComponentAction);

        // The parent does nothing when fired; it carries the child list, which registerAction
        // turns into a submenu and a toolbar drop-down.
        final Action saveSpecialAction = new AbstractAction(SAVE_SPECIAL) {
            public void actionPerformed(final ActionEvent e) {
            }
        };
        final List<Action> saveSpecialActions = new ArrayList<Action>();
        saveSpecialActions.add(saveContainerAction);
        saveSpecialActions.add(saveWorkspaceAction);
        saveSpecialActions.add(saveComponentAction);
        saveSpecialAction.putValue(ACTION_KEY_SUBACTIONS, saveSpecialActions);
        saveSpecialAction.putValue(DesktopMenu.KEY, DesktopMenu.FILE);
        saveSpecialAction.putValue(ActionPublicationDestination.KEY,
            ActionPublicationDestination.MENU_AND_TOOLBAR);
        saveSpecialAction.putValue(Action.SMALL_ICON,
            ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MENU_SAVE_16_GIF));
        // Children get Ctrl+Shift+4 to 6 for saving and, below, Ctrl+Shift+7 to 9 for printing.
        saveContainerAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_4, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        saveWorkspaceAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_5, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        saveComponentAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_6, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        // Action : Close
        closeComponentAction = new AbstractAction("Close") {
            public void actionPerformed(final ActionEvent e) {
                closeCurrentComponent();
            }
        };
        closeComponentAction.putValue(Action.SMALL_ICON,
            ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MENU_CLOSE_16_GIF));
        closeComponentAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.CTRL_MASK, false));
        closeComponentAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
        closeComponentAction.putValue(Action.SHORT_DESCRIPTION, "Close (Ctrl+F4)");
        closeComponentAction.setEnabled(false);
        allActions.add(closeComponentAction);
        // Action : Print
        disabledPrintAction = new ChmiPrintAction() {
            public void actionPerformed(final ActionEvent e) {
            }
        };
        disabledPrintAction.setEnabled(false);

        disabledPrintPreviewAction = new ChmiPrintPreviewAction() {
            public void actionPerformed(final ActionEvent e) {
            }
        };
        disabledPrintPreviewAction.setEnabled(false);

        final Action printContainerAction = new AbstractAction("Container") {
            public void actionPerformed(final ActionEvent e) {
                printSpecialContainer();
            }
        };
        allActions.add(printContainerAction);
        final Action printWorkspaceAction = new AbstractAction("Workspace") {
            public void actionPerformed(final ActionEvent e) {
                printSpecialWorkspace();
            }
        };
        allActions.add(printWorkspaceAction);
        printComponentAction = new AbstractAction("Component") {
            public void actionPerformed(final ActionEvent e) {
                printSpecialComponent();
            }
        };
        printComponentAction.setEnabled(false);
        allActions.add(printComponentAction);

        final Action printSpecialAction = new AbstractAction(PRINT_SPECIAL) {
            public void actionPerformed(final ActionEvent e) {
            }
        };
        final List<Action> printSpecialActions = new ArrayList<Action>();
        printSpecialActions.add(printContainerAction);
        printSpecialActions.add(printWorkspaceAction);
        printSpecialActions.add(printComponentAction);
        printSpecialAction.putValue(ACTION_KEY_SUBACTIONS, printSpecialActions);
        printSpecialAction.putValue(DesktopMenu.KEY, DesktopMenu.FILE);
        printSpecialAction.putValue(ActionPublicationDestination.KEY,
            ActionPublicationDestination.MENU_AND_TOOLBAR);
        printSpecialAction.putValue(Action.SMALL_ICON,
            ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_BUTTON_PRINT_SPECIAL_16_GIF));
        printContainerAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_7, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        printWorkspaceAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_8, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        printComponentAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_9, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        // Action : Quit
        final Action quitAction = new AbstractAction("Quit") {
            public void actionPerformed(final ActionEvent e) {
                // Quit posts a window closing event instead of disposing the window, so it takes
                // the same path as the title bar close button and runs windowAdapter's closing
                // steps.
                getDesktopFrame().dispatchEvent(new WindowEvent(getDesktopFrame(), WindowEvent.WINDOW_CLOSING));
            }
        };
        quitAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_MASK, false));
        quitAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_Q));
        quitAction.putValue(Action.SHORT_DESCRIPTION, "Quit (Ctrl+F4)");
        allActions.add(quitAction);

        // Makes every listed action, the children included, a File menu-only entry; the two
        // drop-down parents are not in this list, so they keep MENU_AND_TOOLBAR and are the File
        // actions that reach the toolbar.
        for (final Action action : allActions) {
            action.putValue(DesktopMenu.KEY, DesktopMenu.FILE);
            action.putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU);
        }

        // Children are not registered on their own; registerAction reaches them through the
        // parent's child list. Each placeholder is registered while its current field is still
        // null, so registerAction creates the menu slot instead of replacing one; frame-supplied
        // print actions later take that slot over.
        registerAction(saveSpecialAction);
        registerAction(closeComponentAction);
        registerAction(disabledPrintAction);
        currentPrintAction = disabledPrintAction;
        registerAction(disabledPrintPreviewAction);
        currentPrintPreviewAction = disabledPrintPreviewAction;
        registerAction(printSpecialAction);
        registerAction(preferenceAction);
        registerAction(quitAction);
    }

    /**
     * Builds the Edit menu in order: undo, redo, a separator, cut, copy, paste. Each slot is
     * filled by a placeholder registered while the matching current field is still null, which
     * creates the slot that frames' own actions later take over.
     */
    private void registerPermanentEditMenuActions() {
        // Action : Undo
        disabledUndoAction = new ChmiUndoAction() {
            public void actionPerformed(final ActionEvent e) {
            }
        };
        disabledUndoAction.setEnabled(false);
        registerAction(disabledUndoAction);
        currentUndoAction = disabledUndoAction;
        // Action : Redo
        disabledRedoAction = new ChmiRedoAction() {
            public void actionPerformed(final ActionEvent e) {
            }
        };
        disabledRedoAction.setEnabled(false);
        registerAction(disabledRedoAction);
        currentRedoAction = disabledRedoAction;
        // Action : Separator
        registerAction(new TActionSeparator(DesktopMenu.EDIT));
        // Action : Cut
        defaultCutAction = new ChmiCutAction() {
            public void actionPerformed(final ActionEvent e) {
                defaultCut();
            }
        };
        defaultCutAction.setEnabled(false);
        registerAction(defaultCutAction);
        currentCutAction = defaultCutAction;
        // Action : Copy
        defaultCopyAction = new ChmiCopyAction() {
            public void actionPerformed(final ActionEvent e) {
                defaultCopy();
            }
        };
        defaultCopyAction.setEnabled(false);
        registerAction(defaultCopyAction);
        currentCopyAction = defaultCopyAction;
        // Action : Paste
        defaultPasteAction = new ChmiPasteAction() {
            public void actionPerformed(final ActionEvent e) {
                defaultPaste();
            }
        };
        defaultPasteAction.setEnabled(false);
        registerAction(defaultPasteAction);
        currentPasteAction = defaultPasteAction;
    }

    /**
     * Builds the View menu from five toggle actions, all selected at start: menu bar, toolbar and
     * status bar visibility, and workspace and component maximize. Each actionPerformed reads the
     * ACTION_KEY_SELECTED value stored on its action and applies it.
     */
    private void registerPermanentViewMenuActions() {
        final List<Action> allActions = new ArrayList<Action>();

        showMenuAction = new AbstractAction("Menu") {
            public void actionPerformed(final ActionEvent e) {
                showMenu((Boolean) getValue(ACTION_KEY_SELECTED));
            }
        };
        showMenuAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK, false));
        showMenuAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_M));
        showMenuAction.putValue(ACTION_KEY_TOGGLE, Boolean.TRUE);
        showMenuAction.putValue(ACTION_KEY_SELECTED, Boolean.TRUE);
        allActions.add(showMenuAction);

        final Action showToolbarAction = new AbstractAction("Toolbar") {
            public void actionPerformed(final ActionEvent e) {
                showToolbar((Boolean) getValue(ACTION_KEY_SELECTED));
            }
        };
        showToolbarAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_2, KeyEvent.CTRL_MASK
            | KeyEvent.SHIFT_MASK, false));
        showToolbarAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
        showToolbarAction.putValue(ACTION_KEY_TOGGLE, Boolean.TRUE);
        showToolbarAction.putValue(ACTION_KEY_SELECTED, Boolean.TRUE);
        allActions.add(showToolbarAction);

        final Action showStatusbarAction = new AbstractAction("Status bar") {
            public void actionPerformed(final ActionEvent e) {
                showStatusbar((Boolean) getValue(ACTION_KEY_SELECTED));
            }
        };
        showStatusbarAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.CTRL_MASK
            | KeyEvent.SHIFT_MASK, false));
        showStatusbarAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        showStatusbarAction.putValue(ACTION_KEY_TOGGLE, Boolean.TRUE);
        showStatusbarAction.putValue(ACTION_KEY_SELECTED, Boolean.TRUE);
        allActions.add(showStatusbarAction);

        maximizeRestoreWorkspaceAction = new AbstractAction("Maximize Workspace") {
            public void actionPerformed(final ActionEvent e) {
                setCurrentWorkspaceMaximized((Boolean) getValue(ACTION_KEY_SELECTED));
            }
        };
        maximizeRestoreWorkspaceAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK,
            false));
        maximizeRestoreWorkspaceAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_W));
        maximizeRestoreWorkspaceAction.putValue(ACTION_KEY_TOGGLE, Boolean.TRUE);
        maximizeRestoreWorkspaceAction.putValue(ACTION_KEY_SELECTED, Boolean.TRUE);
        allActions.add(maximizeRestoreWorkspaceAction);

        maximizeRestoreComponentAction = new AbstractAction("Maximize Component") {
            public void actionPerformed(final ActionEvent e) {
                setCurrentComponentMaximized((Boolean) getValue(ACTION_KEY_SELECTED));
            }
        };
        // Maximize Component stays disabled until setCurrentInternalFrame finds a maximizable
        // current frame.
        maximizeRestoreComponentAction.setEnabled(false);
        maximizeRestoreComponentAction.putValue(Action.ACCELERATOR_KEY, KeyStroke
            .getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK, false));
        maximizeRestoreComponentAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
        maximizeRestoreComponentAction.putValue(ACTION_KEY_TOGGLE, Boolean.TRUE);
        maximizeRestoreComponentAction.putValue(ACTION_KEY_SELECTED, Boolean.TRUE);
        allActions.add(maximizeRestoreComponentAction);

        for (final Action action : allActions) {
            action.putValue(DesktopMenu.KEY, DesktopMenu.VIEW);
            action.putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU);

            registerAction(action);
        }

        // Boolean.parseBoolean gives false for a missing property, so the submenu appears only
        // when the property reads true.
        final boolean chooseLookFeel = Boolean.parseBoolean(System.getProperty(_D_CHOOSE_LOOK_AND_FEEL));
        if (chooseLookFeel) {
            final JMenu lfMenu = new JMenu("Look & Feel");

            final UIManager.LookAndFeelInfo[] lookAndFeelInfos = UIManager.getInstalledLookAndFeels();
            for (final UIManager.LookAndFeelInfo lookAndFeelInfo : lookAndFeelInfos) {
                final Action lfAction = new AbstractAction(lookAndFeelInfo.getName()) {
                    public void actionPerformed(final ActionEvent e) {
                        try {
                            // Switches the look and feel, reapplies UI delegates to the whole
                            // window tree, then puts a 22 by 22 internal frame title button size
                            // into the UIManager defaults.
                            UIManager.setLookAndFeel(lookAndFeelInfo.getClassName());
                            SwingUtilities.updateComponentTreeUI(getDesktopFrame());
                            UIManager.put("InternalFrame.titleButtonWidth", Integer.valueOf(22));
                            UIManager.put("InternalFrame.titleButtonHeight", Integer.valueOf(22));
                        } catch (final ClassNotFoundException ignore) {
                            // ignore
                        } catch (final InstantiationException ignore) {
                            // ignore
                        } catch (final IllegalAccessException ignore) {
                            // ignore
                        } catch (final UnsupportedLookAndFeelException ex) {
                            LoggerAccess.getLogger().log(ex);
                        }
                    }
                };

                lfAction.putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU);
                registerAction(lfAction);
                lfMenu.add(lfAction);
            }

            final JMenu menu = menus.get(DesktopMenu.VIEW);
            menu.add(lfMenu);
        }
    }

    /**
     * Builds the Help menu: About, AIRAC Cycles and Online Help on F1.
     */
    private void registerPermanentHelpMenuActions() {
        final List<Action> allActions = new ArrayList<Action>();

        final Action aboutAction = new AbstractAction("About...") {
            public void actionPerformed(final ActionEvent e) {
                showAbout();
            }
        };

        aboutAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
        allActions.add(aboutAction);
        
        final Action airacAction = new AbstractAction("AIRAC Cycles") {
            public void actionPerformed(final ActionEvent e) {
                showAiracCycles();
            }
        };
        airacAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
        allActions.add(airacAction);

        final Action onlineHelpAction = new AbstractAction("Online Help") {
            public void actionPerformed(final ActionEvent e) {
                try {
                    // Opens the system browser on an address built from the chmi.webserver system
                    // property and the help link text; a browse failure or a malformed address is
                    // logged, not shown to the user.
                    Desktop.getDesktop().browse(new URI("http://" + System.getProperty("chmi.webserver") + "/" + AboutUtils.getHelpLinkText()));
                } catch (IOException e1) {
                    Logger.getLogger(DesktopManager.class).error("Unable to open Help page: " + e1.getMessage());
                } catch (URISyntaxException e1) {
                    Logger.getLogger(DesktopManager.class).error("Unable to open Help page: " + e1.getMessage());                   
                }
            }
        };
        onlineHelpAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F1"));
       
        allActions.add(onlineHelpAction);

        for (final Action action : allActions) {
            action.putValue(DesktopMenu.KEY, DesktopMenu.HELP);
            action.putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU);

            registerAction(action);
        }
    }

    private void showAbout() {
        desktopRequestListener.showAboutDialog();
    }

    /**
     * Opens the AIRAC panel in a new internal frame that disposes itself when its close is
     * requested. The position is set before the frame is shown, while it has no workspace, so
     * setFrameAdapterPosition only stores CENTER and registerInternalFrame applies it when the
     * frame opens.
     */
    private void showAiracCycles() {
        final JPanel panel = desktopRequestListener.getAiracCyclePanel();
        final FrameAdapter frameAdapter = createFrameAdapter(false, panel, null, new FrameAdapterAdapter() {
            @Override
            public void frameClosingRequested(final FrameAdapter frame) {
                frame.dispose();
            }
        });

        setFrameAdapterPosition(frameAdapter, WorkspacePosition.CENTER);
        frameAdapter.setIcon(ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_SELVERIA_16_GIF));
        frameAdapter.setTitle("AIRAC Display UI");
        frameAdapter.setVisible(true);
    }

    /**
     * The maximize state lives on the tab pane; the toggle's selected value is then read back from
     * it so the menu and the pane agree.
     */
    private void setCurrentWorkspaceMaximized(final boolean maximized) {
        desktopFrame.getWorkspaceTabPane().setMaximized(maximized);
        syncWorkspaceMaximizeAction();
    }

    private void setCurrentComponentMaximized(final boolean maximized) {
        currentInternalFrame.setMaximized(maximized);
    }

    /**
     * With the menu bar hidden its own Ctrl+Shift+1 item can no longer fire, so the keystroke is
     * bound on the root pane to the toggle controller to bring the bar back; once the bar is shown
     * again the binding is removed and the menu item handles the key.
     */
    private void showMenu(final boolean show) {
        final KeyStroke ks = (KeyStroke)showMenuAction.getValue(Action.ACCELERATOR_KEY);
        final InputMap im = desktopFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap am = desktopFrame.getRootPane().getActionMap();
        final ToggleActionController ctrl = action2MenuToggleController.get(showMenuAction);
        if (show && ks != null) {
            im.remove(ks);
            am.remove(showMenuAction);
        } else if (!show && ks != null) {
            im.put(ks, showMenuAction);
            am.put(showMenuAction, ctrl);
        }
        desktopFrame.getJMenuBar().setVisible(show);
    }

    private void showStatusbar(final boolean show) {
        desktopFrame.getBottomBar().setVisible(show);
    }

    private void showToolbar(final boolean show) {
        desktopFrame.getToolBarPanel().setVisible(show);
    }

    /**
     * Default cut, copy and paste reuse Swing's TransferHandler actions, firing them with the
     * recorded text component as source so they act on that component whichever control triggered
     * the command.
     */
    private void defaultCut() {
        final Action thCutAction = TransferHandler.getCutAction();
        thCutAction.actionPerformed(new ActionEvent(focusedTextComponent, ActionEvent.ACTION_PERFORMED, (String) thCutAction
            .getValue(Action.NAME), EventQueue.getMostRecentEventTime(), 0));
    }

    private void defaultCopy() {
        final Action thCopyAction = TransferHandler.getCopyAction();
        thCopyAction.actionPerformed(new ActionEvent(focusedTextComponent, ActionEvent.ACTION_PERFORMED, (String) thCopyAction
            .getValue(Action.NAME), EventQueue.getMostRecentEventTime(), 0));
    }

    private void defaultPaste() {
        final Action thPasteAction = TransferHandler.getPasteAction();
        thPasteAction.actionPerformed(new ActionEvent(focusedTextComponent, ActionEvent.ACTION_PERFORMED, (String) thPasteAction
            .getValue(Action.NAME), EventQueue.getMostRecentEventTime(), 0));
    }

    /**
     * The order of these calls is the order of items within each menu; the menus themselves were
     * added in DesktopMenu order by the constructor.
     */
    private void registerPermanentActions() {
        registerPermanentFileMenuActions();
        registerPermanentEditMenuActions();
        registerPermanentViewMenuActions();
        registerPermanentHelpMenuActions();
    }

    /**
     * Close goes through the frame's default close action, as its own close button would.
     */
    private void closeCurrentComponent() {
        closeWorkspaceComponent(currentInternalFrame);
    }

    /**
     * Save Special children: Container captures the main window from the screen, Workspace paints
     * the current desktop pane, Component paints the active internal frame, and each image is
     * offered to the file chooser.
     */
    private void saveSpecialContainer() {
        final BufferedImage image = createImage(desktopFrame);
        saveAsImage(image);
    }

    private void saveSpecialWorkspace() {
        final BufferedImage image = createImage(workspace2DesktopPane.get(getCurrentWorkspace()));
        saveAsImage(image);
    }

    private void saveSpecialComponent() {
        final BufferedImage image = createImage(currentInternalFrame.getInternalFrame());
        saveAsImage(image);
    }

    private static BufferedImage createImage(final Component c) {
        // if c is a frame we use Robot and it copy pixels from screen rather then recreating the image.
        // This way is capable to copy modal dialogs form the frame.
        BufferedImage image = null;
        if (c instanceof JFrame) {
            try {
                image = new Robot().createScreenCapture(c.getBounds());
            } catch (final AWTException e) {
                // no capture available, null is returned
            }
        // if c is not a frame we use c.print() which recreate the picture for the component.
        } else {
            // Painted images take the component's current size and carry no alpha channel.
            image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
            final Graphics graphics = image.getGraphics();
            graphics.setClip(0, 0, c.getWidth(), c.getHeight());
            c.print(graphics);
        }
        return image;
    }

    /**
     * Builds the chooser once with GIF, JPEG and PNG filters; once the accept-all filter is
     * removed the list is GIF, JPEG, PNG, so index 2 preselects PNG. The file is written only
     * after Approve.
     */
    public void saveAsImage(final BufferedImage image) {
        if (saveImagesFileChooser == null) {
            saveImagesFileChooser = new JFileChooser();

            saveImagesFileChooser.addChoosableFileFilter(new FileFilter() {
                public boolean accept(final File f) {
                    return acceptImageFile(f, GIF_FILE_EXT);
                }

                public String getDescription() {
                    return GIF_FILTER_DESCRIPTION;
                }
            });
            saveImagesFileChooser.addChoosableFileFilter(new FileFilter() {
                public boolean accept(final File f) {
                    return acceptImageFile(f, JPEG_FILE_EXT);
                }

                public String getDescription() {
                    return JPEG_FILTER_DESCRIPTION;
                }
            });
            saveImagesFileChooser.addChoosableFileFilter(new FileFilter() {
                public boolean accept(final File f) {
                    return acceptImageFile(f, PNG_FILE_EXT);
                }

                public String getDescription() {
                    return PNG_FILTER_DESCRIPTION;
                }
            });
            saveImagesFileChooser.setAcceptAllFileFilterUsed(false);
            saveImagesFileChooser.setFileFilter(saveImagesFileChooser.getChoosableFileFilters()[2]);
            saveImagesFileChooser.setDialogTitle("Save as image");
        }

        if (JFileChooser.APPROVE_OPTION == saveImagesFileChooser.showSaveDialog(desktopFrame)) {
            saveAsImage(saveImagesFileChooser.getSelectedFile(), image, saveImagesFileChooser.getFileFilter().getDescription());
        }
    }

    /**
     * The format follows the filter's description and the extension is added when missing: with
     * the PNG filter a typed name report becomes report.png. A filter matching none of the three
     * writes nothing. Any failure is shown as an error dialog, and the stream is closed in
     * finally.
     */
    private static void saveAsImage(final File destination, final BufferedImage image, final String filter) {
        FileOutputStream fos = null;
        try {
            String filename = destination.getAbsolutePath();
            if (filter.equals(GIF_FILTER_DESCRIPTION)) {
                if (!filename.endsWith(GIF_FILE_EXT)) {
                    filename += GIF_FILE_EXT;
                }
                fos = new FileOutputStream(new File(filename));
                ImageIO.write(image, "gif", fos);
            } else if (filter.equals(JPEG_FILTER_DESCRIPTION)) {
                if (!filename.endsWith(JPEG_FILE_EXT)) {
                    filename += JPEG_FILE_EXT;
                }
                fos = new FileOutputStream(new File(filename));
                ImageIO.write(image, "jpg", fos);
            }  else if (filter.equals(PNG_FILTER_DESCRIPTION)) {
                if (!filename.endsWith(PNG_FILE_EXT)) {
                    filename += PNG_FILE_EXT;
                }
                fos = new FileOutputStream(new File(filename));
                ImageIO.write(image, "png", fos);
            }
        } catch (final Throwable t) {
            notifyMessage(null, MessageLevel.ERROR, "Error", "Save As Image failed", t.getMessage(), PromptOptions.OK);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (final Throwable t) {
                    LoggerAccess.getLogger().log("Error when closing file", t);
                }
            }
        }
    }

    /**
     * Directories are always accepted so the user can browse into them; files match by name
     * suffix, compared case-sensitively.
     */
    private static boolean acceptImageFile(final File f, final String extension) {
        return f.isDirectory() || f.getName().endsWith(extension);
    }

    /**
     * Print Special children mirror the save ones: the whole window, the current desktop pane or
     * the active internal frame.
     */
    private void printSpecialContainer() {
        print(desktopFrame);
    }

    private void printSpecialWorkspace() {
        print(workspace2DesktopPane.get(getCurrentWorkspace()));
    }

    private void printSpecialComponent() {
        print(currentInternalFrame.getInternalFrame());
    }

    /**
     * Printing runs on a new thread, while the capture is made on the event thread through
     * invokeAndWait and handed back in a one-element array, which the anonymous class can write
     * to. Any exception from the capture ends the thread without a message.
     */
    private static void print(final Component c) {
        final Thread t = new Thread(new Runnable() {
            public void run() {
                final Image[] capture = new Image[1];
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            capture[0] = createImage(c);
                        }
                    });
                } catch (final Exception e) {
                    return;
                }

                final PrinterJob job = PrinterJob.getPrinterJob();
                job.setPrintable(new Printable() {
                    public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex)
                        throws PrinterException {
                        // One page only. The image is scaled uniformly to fit the imageable area:
                        // for a 468 by 648 area and a 1000 by 800 image the scale is min(0.468,
                        // 0.81) = 0.468. The translate comes after the scale, so the page offsets
                        // are divided by it to land on the imageable origin.
                        if (pageIndex == 0) {
                            final Image image = capture[0];

                            final Graphics2D g2 = (Graphics2D) graphics;
                            final AffineTransform transform = g2.getTransform();
                            final double scale = Math.min(pageFormat.getImageableWidth() / image.getWidth(c),
                                pageFormat.getImageableHeight() / image.getHeight(c));
                            transform.scale(scale, scale);
                            g2.setTransform(transform);
                            g2.translate(pageFormat.getImageableX() / scale, pageFormat.getImageableY() / scale);
                            g2.setClip(0, 0, image.getWidth(c), image.getHeight(c));
                            g2.drawImage(image, 0, 0, c);

                            return Printable.PAGE_EXISTS;
                        }
                        return Printable.NO_SUCH_PAGE;
                    }
                });
                // Nothing is printed if the user cancels the print dialog.
                if (job.printDialog()) {
                    try {
                        job.print();
                    } catch (final PrinterException e) {
                        // The print error dialog is posted back to the event thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                DesktopManager.notifyMessage(null, MessageLevel.ERROR, "Error", "Unable to print", e.getMessage(),
                                    PromptOptions.OK);
                            }
                        });
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Maps the framework's level and option enums onto JOptionPane constants, shows the dialog and
     * maps the answer back. A null parent falls back to the main window, so initialize must have
     * run. Because YES and OK share a value, a Yes comes back as OK; any other return value maps
     * by option set, YES_NO giving NO, OK giving OK and the rest CANCEL.
     */
    public static PromptChoices notifyMessage(Component parent, final MessageLevel level, final String title,
        final String primaryText, final String secondaryText, final PromptOptions proposedOptions) {
        if (parent == null) {
            parent = DesktopManager.getInstance().getDesktopFrame();
        }

        int msgLevel;
        switch (level) {
            case INFO:
                msgLevel = JOptionPane.INFORMATION_MESSAGE;
                break;
            case WARNING:
                msgLevel = JOptionPane.WARNING_MESSAGE;
                break;
            case QUESTION:
                msgLevel = JOptionPane.QUESTION_MESSAGE;
                break;
            case ERROR:
            default:
                msgLevel = JOptionPane.ERROR_MESSAGE;
        }

        int options;
        switch (proposedOptions) {
            case OK_CANCEL:
                options = JOptionPane.OK_CANCEL_OPTION;
                break;
            case YES_NO:
                options = JOptionPane.YES_NO_OPTION;
                break;
            case YES_NO_CANCEL:
                options = JOptionPane.YES_NO_CANCEL_OPTION;
                break;
            case OK:
            default:
                options = JOptionPane.DEFAULT_OPTION;
        }

        final int choice = CHMIOptionPane
            .showConfirmDialog(parent, primaryText, secondaryText, title, options, msgLevel);

        switch (choice) {
            case JOptionPane.OK_OPTION:
                return PromptChoices.OK;
            case JOptionPane.NO_OPTION:
                return PromptChoices.NO;
            case JOptionPane.CANCEL_OPTION:
                return PromptChoices.CANCEL;
            default:
                switch (proposedOptions) {
                    case YES_NO:
                        return PromptChoices.NO;
                    case OK:
                        return PromptChoices.OK;
                    case YES_NO_CANCEL:
                    case OK_CANCEL:
                    default:
                        return PromptChoices.CANCEL;
                }
        }
    }

    public ChmiDesktopFrame getDesktopFrame() {
        return desktopFrame;
    }

    public JTabbedPane getTabbedPane() {
        return desktopFrame.getTabbedPane();
    }

    /**
     * Places an opening frame into the current workspace, which must already have a pane. The
     * frame is listed under that workspace, watched for title changes and given a copy of its
     * actions, then added to the pane, moved to its requested position and shifted off frames
     * sharing its x or y, before the Window menu is rebuilt.
     */
    private void registerInternalFrame(final FrameAdapter frame) {
        final String preferredWorkspace = getCurrentWorkspace();
        List<FrameAdapter> frames = workspace2FrameAdapter.get(preferredWorkspace);
        if (frames == null) {
            frames = new ArrayList<FrameAdapter>();
            workspace2FrameAdapter.put(preferredWorkspace, frames);
        }

        frames.add(frame);
        frameAdapter2Workspace.put(frame, preferredWorkspace);
        frame.getInternalFrame().removePropertyChangeListener(frameTitleListener);
        frame.getInternalFrame().addPropertyChangeListener(frameTitleListener);
        frameAdapter2Actions.put(frame, new ArrayList<Action>(frame.getActions()));

        final JDesktopPane desktopPane = workspace2DesktopPane.get(preferredWorkspace);
        desktopPane.add(frame.getInternalFrame());
        adjustPosition(desktopPane, frame.getInternalFrame(), frame.getPosition());
        deconflict(desktopPane, frame.getInternalFrame(), Arrays.asList(desktopPane.getAllFrames()));

        refreshWindowMenu();
    }

    /**
     * The position is always stored on the adapter; the frame moves now only if it already sits in
     * a workspace.
     */
    public void setFrameAdapterPosition(final FrameAdapter frame, final WorkspacePosition position) {
        frame.setPosition(position);
        final String workspace = getWorkspaceContainingFrame(frame);
        if ((workspace != null) && (frame.getInternalFrame() != null)) {
            adjustPosition(workspace2DesktopPane.get(workspace), frame.getInternalFrame(), position);
        }
    }

    /**
     * Moves the internal frame directly, leaving the stored position as it was.
     */
    public static void setFrameAdapterPosition(final FrameAdapter frame, final int x, final int y) {
        if (frame.getInternalFrame() != null) {
            frame.getInternalFrame().setLocation(x, y);
        }
    }

    /**
     * Both size getters return 0 for a null or unknown workspace name.
     */
    public int getWorskpaceWidth(final String workspace) {
        final JDesktopPane pane = workspace != null ? workspace2DesktopPane.get(workspace) : null;
        return pane != null ? pane.getWidth() : 0;
    }

    public int getWorskpaceheight(final String workspace) {
        final JDesktopPane pane = workspace != null ? workspace2DesktopPane.get(workspace) : null;
        return pane != null ? pane.getHeight() : 0;
    }

    /**
     * Shifts a new, non-maximized frame 20 pixels down and right for each index where its x equals
     * the other frames' sorted x at that index or its y equals their sorted y there, pulling it
     * back inside the desktop when a shift passes the right or bottom edge, never below 0.
     * allFrames must include newFrame itself, hence one slot fewer in each array. Example: a frame
     * at (0,0) beside one other frame at (0,0) ends at (20,20).
     */
    private static void deconflict(final JDesktopPane desktopPane, final JInternalFrame newFrame,
        final List<JInternalFrame> allFrames) {
        if (newFrame.isMaximum()) {
            return;
        }
        final Rectangle newFrameBounds = newFrame.getBounds();
        final Rectangle desktopBounds = desktopPane.getBounds();

        final int[] otherX = new int[allFrames.size() - 1];
        final int[] otherY = new int[allFrames.size() - 1];
        int pos = 0;
        for (final JInternalFrame otherFrame : allFrames) {
            if (otherFrame != newFrame) {
                otherX[pos] = otherFrame.getLocation().x;
                otherY[pos] = otherFrame.getLocation().y;
                pos++;
            }
        }

        Arrays.sort(otherX);
        Arrays.sort(otherY);

        for (int i = 0; i < otherX.length; i++) {
            if ((newFrameBounds.x == otherX[i]) || (newFrameBounds.y == otherY[i])) {
                newFrameBounds.x += 20;
                newFrameBounds.y += 20;

                // Example: a 400-wide frame shifted to x 820 on a 1000-wide desktop overshoots by
                // 220 and is pulled back to x 600.
                final int offscreenX = (newFrameBounds.x + newFrameBounds.width) - desktopBounds.width;
                final int offscreenY = (newFrameBounds.y + newFrameBounds.height) - desktopBounds.height;

                if (offscreenX > 0) {
                    newFrameBounds.x = Math.max(0, newFrameBounds.x - offscreenX);
                }

                if (offscreenY > 0) {
                    newFrameBounds.y = Math.max(0, newFrameBounds.y - offscreenY);
                }
            }
        }

        newFrame.setBounds(newFrameBounds);
    }

    /**
     * Places the frame by its named position: the right-hand positions align its right edge with
     * the desktop's, the bottom ones its bottom edge, and CENTER halves the free space, so a
     * 400-wide frame on a 1000-wide desktop gets x 300. DEFAULT leaves the location untouched; an
     * axis a position does not name gets 0.
     */
    private static void adjustPosition(final JDesktopPane desktop, final JInternalFrame frame, final WorkspacePosition position) {
        if (position == WorkspacePosition.DEFAULT) {
            return;
        }

        int xOffset = 0;
        switch (position) {
            case BOTTOM_RIGHT:
            case TOP_RIGHT:
                xOffset = desktop.getWidth() - frame.getWidth();
                break;
            case CENTER:
                xOffset = (desktop.getWidth() - frame.getWidth()) / 2;
                break;
            default:
        }

        int yOffset = 0;
        switch (position) {
            case BOTTOM_RIGHT:
            case BOTTOM_LEFT:
                yOffset = desktop.getHeight() - frame.getHeight();
                break;
            case CENTER:
                yOffset = (desktop.getHeight() - frame.getHeight()) / 2;
                break;
            default:
        }

        frame.setLocation(xOffset, yOffset);
    }

    /**
     * Reverses registerInternalFrame for a closing frame. The workspace's last-active entry goes
     * if it pointed at this frame, and the preference action loses its frame key. An emptied
     * workspace is handed to workspaceEmpty; otherwise, on the current workspace, the most
     * recently activated remaining frame is brought to front. The frame's workspace entry stays
     * until frameDisposed.
     */
    private void unregisterInternalFrame(final FrameAdapter frame) {
        final String workspace = frameAdapter2Workspace.get(frame);
        final List<FrameAdapter> frames = workspace2FrameAdapter.get(workspace);
        frames.remove(frame);

        if (workspace2LastActiveFrame.get(workspace) == frame.getInternalFrame()) {
            workspace2LastActiveFrame.remove(workspace);
        }

        frameAdapter2Actions.remove(frame);
        preferenceAction.setDefaultPreferenceKey(null);
        final JDesktopPane desktopPane = workspace2DesktopPane.get(workspace);
        desktopPane.remove(frame.getInternalFrame());

        if (frames.isEmpty()) {
            workspaceEmpty(workspace);
        } else if (workspace.equals(getCurrentWorkspace())) {
            getMostRecentFrameAdapter(frames).toFront();
        }

        desktopPane.revalidate();
        desktopPane.repaint();
        frame.getInternalFrame().removePropertyChangeListener(frameTitleListener);
        refreshWindowMenu();
    }

    /**
     * Picks the frame with the highest activation timestamp; on a tie the earlier one in the list
     * wins, and an empty list gives null.
     */
    private static FrameAdapter getMostRecentFrameAdapter(final List<FrameAdapter> frames) {
        FrameAdapter mostRecentFrame = null;

        for (final FrameAdapter frame : frames) {
            if ((mostRecentFrame == null) || (frame.getLastActivationTimestamp() > mostRecentFrame.getLastActivationTimestamp())) {
                mostRecentFrame = frame;
            }
        }

        return mostRecentFrame;
    }

    /**
     * Moves the frame-specific menu actions from the previous frame to the new one: the old
     * frame's are withdrawn, unique ones reverting to the placeholders, then the new frame's are
     * published. A new frame must have an action list, which registerInternalFrame gives it. The
     * component-level commands are enabled only while some frame is current.
     */
    private void setCurrentInternalFrame(final FrameAdapter frame) {
        if (currentInternalFrame != null) {
            final List<Action> actions = frameAdapter2Actions.get(currentInternalFrame);
            if (actions != null) {
                for (final Action action : actions) {
                    unregisterAction(action);
                }
            }
        }

        currentInternalFrame = frame;

        if (currentInternalFrame != null) {
            final List<Action> actions = frameAdapter2Actions.get(currentInternalFrame);
            for (final Action action : actions) {
                registerAction(action);
            }
            preferenceAction.setDefaultPreferenceKey(currentInternalFrame.getDefaultPreferenceKey());
        }

        // Maximize Component reflects the new frame, or shows unselected and disabled when there
        // is none.
        maximizeRestoreComponentAction.setEnabled((currentInternalFrame != null) && currentInternalFrame.isMaximizable());
        maximizeRestoreComponentAction.putValue(ACTION_KEY_SELECTED, (currentInternalFrame != null)
            && currentInternalFrame.isMaximized());

        saveComponentAction.setEnabled(currentInternalFrame != null);
        printComponentAction.setEnabled(currentInternalFrame != null);
        closeComponentAction.setEnabled(currentInternalFrame != null);
    }

    /**
     * Publishes one action by its destination value. In a menu, a child list makes a submenu whose
     * children are registered recursively with the same toolbar, a TActionSeparator makes a
     * separator, a toggle a check box item driven by a ToggleActionController, anything else a
     * plain item. In a toolbar, a child list makes a drop-down button, otherwise a plain or toggle
     * icon button. STATUS_BAR actions always go to the status toolbar, whatever toolbar was
     * passed.
     */
    private void registerAction(final JMenu parentMenu, JToolBar parentToolbar, final Action action) {
        final ActionPublicationDestination destination = (ActionPublicationDestination) action
            .getValue(ActionPublicationDestination.KEY);
        // Missing toggle or selected values count as false.
        final boolean toggleAction = (action.getValue(ACTION_KEY_TOGGLE) != null) ? ((Boolean) action.getValue(ACTION_KEY_TOGGLE))
            .booleanValue() : false;
        final boolean toggleActionSelected = (action.getValue(ACTION_KEY_SELECTED) != null) ? ((Boolean) action
            .getValue(ACTION_KEY_SELECTED)).booleanValue() : false;

        if ((parentMenu != null)
            && ((destination == ActionPublicationDestination.MENU) || (destination == ActionPublicationDestination.MENU_AND_TOOLBAR))) {
            final List<Action> subactions = (List<Action>) action.getValue(ACTION_KEY_SUBACTIONS);
            if (subactions != null) {
                final JMenu menu = new JMenu(action);
                menu.setToolTipText(null);
                for (final Action subaction : subactions) {
                    registerAction(menu, parentToolbar, subaction);
                }
                // A non-negative Integer under the "MENU ORDER " key inserts the entry at that
                // index; without one, the entry is appended.
                if ((action.getValue("MENU ORDER ") != null) && (((Integer) action.getValue("MENU ORDER ")).intValue() >= 0)) {
                    final int position = ((Integer) action.getValue("MENU ORDER "));
                    parentMenu.insert(menu, position);
                } else {
                    parentMenu.add(menu);
                }
                action2ParentMenu.put(action, parentMenu);
                action2MenuItem.put(action, menu);
            } else if (action instanceof TActionSeparator) {
                final JSeparator menuItem = new JSeparator();
                parentMenu.add(menuItem);
                action2ParentMenu.put(action, parentMenu);
                action2Separator.put(action, menuItem);
            } else {
                final JMenuItem menuItem = toggleAction ? new JCheckBoxMenuItem() : new JMenuItem();
                if (toggleAction) {
                    final ToggleActionController ctrl = new ToggleActionController(menuItem, action, toggleActionSelected);
                    action2MenuToggleController.put(action, ctrl);
                    menuItem.setAction(ctrl);
                } else {
                    menuItem.setAction(action);
                }
                menuItem.setToolTipText(null);
                if ((action.getValue("MENU ORDER ") != null) && (((Integer) action.getValue("MENU ORDER ")).intValue() >= 0)) {
                    final int position = ((Integer) action.getValue("MENU ORDER "));
                    parentMenu.insert(menuItem, position);
                } else {
                    parentMenu.add(menuItem);
                }
                action2ParentMenu.put(action, parentMenu);
                action2MenuItem.put(action, menuItem);
            }
            // Menus start disabled and become enabled once they hold any entry; unregisterAction
            // disables them again when they empty.
            if (parentMenu.getMenuComponentCount() > 0) {
                parentMenu.setEnabled(true);
            }
            parentMenu.setToolTipText(null);
        }
        if ((parentToolbar != null)
            && ((destination == ActionPublicationDestination.TOOLBAR) || (destination == ActionPublicationDestination.MENU_AND_TOOLBAR))) {

            final List<Action> subactions = (List<Action>) action.getValue(ACTION_KEY_SUBACTIONS);
            if (subactions != null) {
                // The parent becomes an icon-only 28 by 10 button inside a DropDownButton whose
                // menu holds the children directly; this toolbar path adds no map entries for the
                // children.
                final JButton button = new JButton(action);
                button.setPreferredSize(new Dimension(28, 10));
                button.setText(null);
                final DropDownButton ddb = new DropDownButton(button);
                for (final Action subaction : subactions) {
                    ddb.getMenu().add(subaction);
                }
                parentToolbar.add(ddb);
                action2ParentToolBar.put(action, parentToolbar);
                action2ToolbarButton.put(action, button);
            } else {
                // Toolbar buttons show the action's icon only: their text is cleared and the
                // hide-text property set.
                final AbstractButton button = toggleAction ? new JToggleButton() : new JButton();
                if (toggleAction) {
                    final ToggleActionController ctrl = new ToggleActionController(button, action, toggleActionSelected);
                    action2ButtonToggleController.put(action, ctrl);
                    button.setAction(ctrl);
                } else {
                    button.setAction(action);
                }
                button.setText("");
                button.putClientProperty(HIDE_ACTION_TEXT_CLIENT_PROPERTY, Boolean.TRUE);
                parentToolbar.add(button);
                action2ParentToolBar.put(action, parentToolbar);
                action2ToolbarButton.put(action, button);
            }
        }
        if (destination == ActionPublicationDestination.STATUS_BAR) {
            // Status bar actions are placed on the status toolbar and recorded under it, so
            // unregisterAction removes them from there.
            parentToolbar = getDesktopFrame().getStatusToolbar();

            // once: each registration of a status bar action would add another listener, and a click as many messages
            if (!CertificateUtil.isCertificatesValid() && (getDesktopFrame().getCertWarningLabel().getIcon() == null)) {
            	// The certificate text is built once, when the label first gets its icon, and
            	// captured by the click handler.
            	String invalidCertificates = CertificateUtil.getInvalidCertificates();
            	final String formattedCertificateData = CertificateUtil.getFormattedCertificateData(invalidCertificates);	
                final ImageIcon bigWarningIcon = ChmiIconManager.getIcon(SELVERIA_CFMU_MAP_RESOURCES_IMAGES_CERTWARNING_BIG_JPG);
                getDesktopFrame().getCertWarningLabel().setIcon(ChmiIconManager.getIcon(SELVERIA_CFMU_MAP_RESOURCES_IMAGES_CERTWARNING_JPG));
                getDesktopFrame().getCertWarningLabel().addMouseListener(new MouseAdapter() {
				      public void mouseClicked(MouseEvent event) {
				  		JOptionPane.showMessageDialog(null, formattedCertificateData, "Certificate Problem", JOptionPane.WARNING_MESSAGE, bigWarningIcon);
				      }
				});
            }

            final AbstractButton button = toggleAction ? new JToggleButton() : new JButton();
            button.setBorder(null);
            if (toggleAction) {
                final ToggleActionController ctrl = new ToggleActionController(button, action, toggleActionSelected);
                action2ButtonToggleController.put(action, ctrl);
                button.setAction(ctrl);
            } else {
                button.setAction(action);
            }
            button.setText("");
            button.putClientProperty(HIDE_ACTION_TEXT_CLIENT_PROPERTY, Boolean.TRUE);
            parentToolbar.add(button);
            action2ParentToolBar.put(action, parentToolbar);
            action2ToolbarButton.put(action, button);
        }
    }

    /**
     * Each replace method hands the slot's controls to the new action, then records it as current,
     * keeping slot and field paired.
     */
    private void replaceUndoAction(final ChmiUndoAction action) {
        replaceAction(currentUndoAction, action);
        currentUndoAction = action;
    }

    private void replaceRedoAction(final ChmiRedoAction action) {
        replaceAction(currentRedoAction, action);
        currentRedoAction = action;
    }

    private void replaceCutAction(final ChmiCutAction action) {
        replaceAction(currentCutAction, action);
        currentCutAction = action;
    }

    private void replaceCopyAction(final ChmiCopyAction action) {
        replaceAction(currentCopyAction, action);
        currentCopyAction = action;
    }

    private void replacePasteAction(final ChmiPasteAction action) {
        replaceAction(currentPasteAction, action);
        currentPasteAction = action;
    }

    private void replacePrintAction(final ChmiPrintAction action) {
        replaceAction(currentPrintAction, action);
        currentPrintAction = action;
    }

    private void replacePrintPreviewAction(final ChmiPrintPreviewAction action) {
        replaceAction(currentPrintPreviewAction, action);
        currentPrintPreviewAction = action;
    }

    /**
     * Public entry for publishing an action. The seven unique kinds, aimed at their usual menu,
     * take over the existing slot through replaceAction instead of adding a second entry, but only
     * once that slot exists. Other actions go to the menu and toolbar of their DesktopMenu; with
     * no DesktopMenu, only a STATUS_BAR destination publishes anything.
     */
    public void registerAction(final Action action) {
        final DesktopMenu targetMenu = (DesktopMenu) action.getValue(DesktopMenu.KEY);
        // NOTE: unique actions
        if ((targetMenu == DesktopMenu.FILE) && (action instanceof ChmiPrintAction) && (currentPrintAction != null)) {
            replacePrintAction((ChmiPrintAction) action);
        } else if ((targetMenu == DesktopMenu.FILE) && (action instanceof ChmiPrintPreviewAction)
            && (currentPrintPreviewAction != null)) {
            replacePrintPreviewAction((ChmiPrintPreviewAction) action);
        } else if ((targetMenu == DesktopMenu.EDIT) && (action instanceof ChmiUndoAction) && (currentUndoAction != null)) {
            replaceUndoAction((ChmiUndoAction) action);
        } else if ((targetMenu == DesktopMenu.EDIT) && (action instanceof ChmiRedoAction) && (currentRedoAction != null)) {
            replaceRedoAction((ChmiRedoAction) action);
        } else if ((targetMenu == DesktopMenu.EDIT) && (action instanceof ChmiCutAction) && (currentCutAction != null)) {
            replaceCutAction((ChmiCutAction) action);
        } else if ((targetMenu == DesktopMenu.EDIT) && (action instanceof ChmiCopyAction) && (currentCopyAction != null)) {
            replaceCopyAction((ChmiCopyAction) action);
        } else if ((targetMenu == DesktopMenu.EDIT) && (action instanceof ChmiPasteAction) && (currentPasteAction != null)) {
            replacePasteAction((ChmiPasteAction) action);
        } else if (targetMenu != null) {
            final JMenu menu = menus.get(targetMenu);
            final JToolBar toolBar = toolBars.get(targetMenu);
            registerAction(menu, toolBar, action);
        } else {
            registerAction(null, null, action);
        }
    }

    /**
     * Hands the previous action's menu item, separator and toolbar button to the next action
     * without touching menu layout, so the slot keeps its place. Old toggle controllers are
     * disposed; where one existed, a new controller is built for the next action from its
     * ACTION_KEY_SELECTED value, which must then be a Boolean.
     */
    private void replaceAction(final Action previous, final Action next) {
        final JMenu menu = action2ParentMenu.remove(previous);
        final JMenuItem menuItem = action2MenuItem.remove(previous);
        final JSeparator separator = action2Separator.remove(previous);
        final ToggleActionController menuCtrl = action2MenuToggleController.remove(previous);
        if (menuCtrl != null) {
            menuCtrl.dispose();
        }
        final ToggleActionController buttonCtrl = action2ButtonToggleController.remove(previous);
        if (buttonCtrl != null) {
            buttonCtrl.dispose();
        }

        final AbstractButton toolbarButton = action2ToolbarButton.remove(previous);
        final JToolBar toolbar = action2ParentToolBar.remove(previous);

        if (menu != null) {
            action2ParentMenu.put(next, menu);
        }
        if ((menuItem != null) && (menuCtrl != null)) {
            final ToggleActionController newCtrl = new ToggleActionController(menuItem, next, ((Boolean) next
                .getValue(ACTION_KEY_SELECTED)).booleanValue());
            action2MenuToggleController.put(next, newCtrl);
            menuItem.setAction(newCtrl);
            menuItem.setToolTipText(null);
            action2MenuItem.put(next, menuItem);
        } else if (menuItem != null) {
            menuItem.setAction(next);
            menuItem.setToolTipText(null);
            action2MenuItem.put(next, menuItem);
        }
        if (separator != null) {
            action2Separator.put(next, separator);
        }
        if ((toolbarButton != null) && (buttonCtrl != null)) {
            final ToggleActionController newCtrl = new ToggleActionController(toolbarButton, next, ((Boolean) next
                .getValue(ACTION_KEY_SELECTED)).booleanValue());
            action2ButtonToggleController.put(next, newCtrl);
            toolbarButton.setAction(newCtrl);
            action2ToolbarButton.put(next, toolbarButton);
        } else if (toolbarButton != null) {
            toolbarButton.setAction(next);
            action2ToolbarButton.put(next, toolbarButton);
        }
        if (toolbar != null) {
            action2ParentToolBar.put(next, toolbar);
        }
    }

    /**
     * Withdraws an action. A current unique action is not removed but replaced by its placeholder,
     * so the slot stays. Otherwise its children are withdrawn first, then its item or separator is
     * taken from its menu, that menu disabled if now empty, its toggle controllers disposed and
     * its toolbar button removed.
     */
    public void unregisterAction(final Action action) {
        // NOTE: unique actions
        if (action == currentPrintAction) {
            replacePrintAction(disabledPrintAction);
            return;
        } else if (action == currentPrintPreviewAction) {
            replacePrintPreviewAction(disabledPrintPreviewAction);
            return;
        } else if (action == currentUndoAction) {
            replaceUndoAction(disabledUndoAction);
            return;
        } else if (action == currentRedoAction) {
            replaceRedoAction(disabledRedoAction);
            return;
        } else if (action == currentCutAction) {
            replaceCutAction(defaultCutAction);
            return;
        } else if (action == currentCopyAction) {
            replaceCopyAction(defaultCopyAction);
            return;
        } else if (action == currentPasteAction) {
            replacePasteAction(defaultPasteAction);
            return;
        }

        final List<Action> subactions = (List<Action>) action.getValue(ACTION_KEY_SUBACTIONS);
        if (subactions != null) {
            for (final Action subaction : subactions) {
                unregisterAction(subaction);
            }
        }

        final JMenu menu = action2ParentMenu.remove(action);
        final JMenuItem menuItem = action2MenuItem.remove(action);
        final JSeparator separator = action2Separator.remove(action);
        final ToggleActionController menuCtrl = action2MenuToggleController.remove(action);
        final ToggleActionController buttonCtrl = action2ButtonToggleController.remove(action);
        if ((menu != null) && (menuItem != null)) {
            menu.remove(menuItem);
        }
        if ((menu != null) && (separator != null)) {
            menu.remove(separator);
        }
        if ((menu != null) && (menu.getMenuComponentCount() == 0)) {
            menu.setEnabled(false);
        }
        if (menuCtrl != null) {
            menuCtrl.dispose();
        }
        if (buttonCtrl != null) {
            buttonCtrl.dispose();
        }
        final AbstractButton toolbarButton = action2ToolbarButton.remove(action);
        final JToolBar toolbar = action2ParentToolBar.remove(action);
        if ((toolbarButton != null) && (toolbar != null)) {
            toolbar.remove(toolbarButton);
            toolbar.repaint();
        }
    }

    /**
     * Withdraws every action found in any map, then clears the maps and empties and forgets every
     * menu and toolbar, leaving no menus to register into; initialize calls it on the instance it
     * is replacing.
     */
    public void unregisterActions() {
        final Set<Action> allActions = new HashSet<Action>();
        allActions.addAll(action2ParentMenu.keySet());
        allActions.addAll(action2ParentToolBar.keySet());
        allActions.addAll(action2MenuItem.keySet());
        allActions.addAll(action2Separator.keySet());
        allActions.addAll(action2ToolbarButton.keySet());
        allActions.addAll(action2MenuToggleController.keySet());
        allActions.addAll(action2ButtonToggleController.keySet());
        for (final Action action : allActions) {
            unregisterAction(action);
        }
        action2ParentMenu.clear();
        action2ParentToolBar.clear();
        action2MenuItem.clear();
        action2Separator.clear();
        action2ToolbarButton.clear();
        action2MenuToggleController.clear();
        action2ButtonToggleController.clear();
        for (final Container container : menus.values()) {
            container.removeAll();
        }
        menus.clear();
        for (final Container container : toolBars.values()) {
            container.removeAll();
        }
        toolBars.clear();
    }

    /**
     * Unregisters every frame placed in a workspace, then drops the frame and workspace
     * bookkeeping.
     */
    public void unregisterFrames() {
        for (final FrameAdapter frameAdapter : frameAdapter2Workspace.keySet()) {
            unregisterInternalFrame(frameAdapter);
        }
        frameAdapter2Workspace.clear();
        workspace2FrameAdapter.clear();
    }

    /**
     * The selected tab's title is the workspace name; an empty string when there is no tab pane.
     */
    public String getCurrentWorkspace() {
        final MaximizableTabbedPane tabPane = desktopFrame.getWorkspaceTabPane();
        return (tabPane != null) ? tabPane.getSelectedTitle() : "";
    }

    /**
     * Copies the tab pane's maximize state into the View toggle so the check mark matches.
     */
    private void syncWorkspaceMaximizeAction() {
        maximizeRestoreWorkspaceAction.putValue(ACTION_KEY_SELECTED, Boolean.valueOf(desktopFrame.getWorkspaceTabPane()
            .isMaximized()));
    }

    /**
     * Rebuilds the Workspace menu with fresh actions on each call: Create, Remove (enabled only
     * with more than one workspace), Restore with All and one entry per saved name, Save, Unsave
     * with All and one entry per saved name, and Rename. Call it after any change to the open or
     * saved workspaces.
     */
    private void refreshWorkspaceMenu() {
        final Set<String> workspaces = workspace2DesktopPane.keySet();
        final JMenu menu = menus.get(DesktopMenu.WORKSPACE);
        menu.removeAll();
        final Action createAction = new AbstractAction("Create") {
            public void actionPerformed(final ActionEvent e) {
                createNewWorkspace(null);
            }
        };
        final Action removeAction = new AbstractAction("Remove") {
            public void actionPerformed(final ActionEvent e) {
                removeCurrentWorkspace();
            }
        };
        removeAction.setEnabled(workspaces.size() > 1);
        final Action restoreAllAction = new AbstractAction("All") {
            public void actionPerformed(final ActionEvent e) {
                restoreWorkspaces(null);
            }
        };
        // Per-name restore and unsave entries follow the order of savedWorkspaceNames.
        final Action[] restoreWorkspaceActions = new Action[savedWorkspaceNames.size()];
        int i = 0;
        for (final String workspace : savedWorkspaceNames) {
            final String name = workspace;
            restoreWorkspaceActions[i++] = new AbstractAction(name) {
                public void actionPerformed(final ActionEvent e) {
                    final List<String> toRestore = new ArrayList<String>();
                    toRestore.add(name);
                    restoreWorkspaces(toRestore);
                }
            };
        }
        final Action saveAction = new AbstractAction("Save") {
            public void actionPerformed(final ActionEvent e) {
                if (PromptChoices.OK == DesktopManager.notifyMessage(null, MessageLevel.QUESTION,
                    "Save current workspace", "Do you want to save '" + getCurrentWorkspace() + "'?", "",
                    PromptOptions.YES_NO)) {
                    final List<String> toSave = new ArrayList<String>();
                    toSave.add(getCurrentWorkspace());
                    saveWorkspaces(toSave, false);

                    if (!savedWorkspaceNames.contains(getCurrentWorkspace())) {
                        savedWorkspaceNames.add(getCurrentWorkspace());
                    }

                    refreshWorkspaceMenu();
                }
            }
        };
        final Action unsaveAllAction = new AbstractAction("All") {
            public void actionPerformed(final ActionEvent e) {
                if (PromptChoices.OK == DesktopManager.notifyMessage(null, MessageLevel.QUESTION, "Unsave all workspaces",
                    "Do you want to unsave all workspaces?", "Unsaving will erase all restorable screens for all workspaces",
                    PromptOptions.YES_NO)) {
                    // Unsave All removes every saved name's entry from the file, then empties the
                    // list.
                    saveWorkspaces(savedWorkspaceNames, true);
                    savedWorkspaceNames.clear();
                    refreshWorkspaceMenu();
                }
            }
        };
        final Action[] unsaveWorkspaceActions = new Action[savedWorkspaceNames.size()];
        i = 0;
        for (final String workspace : savedWorkspaceNames) {
            final String name = workspace;
            unsaveWorkspaceActions[i++] = new AbstractAction(name) {
                public void actionPerformed(final ActionEvent e) {
                    if (PromptChoices.OK == DesktopManager.notifyMessage(null, MessageLevel.QUESTION, "Unsave workspace",
                        "Do you want to unsave '" + name + "'?", "Unsaving will erase all restorable screens for this workspace",
                        PromptOptions.YES_NO)) {
                        final List<String> toUnsave = new ArrayList<String>();
                        toUnsave.add(name);
                        saveWorkspaces(toUnsave, true);
                        savedWorkspaceNames.remove(name);
                        refreshWorkspaceMenu();
                    }
                }
            };
        }
        final Action renameAction = new AbstractAction("Rename...") {
            public void actionPerformed(final ActionEvent e) {
                renameCurrentWorkspace();
            }
        };

        menu.add(createAction);
        menu.add(removeAction);
        menu.add(new JSeparator());
        final JMenu restoreMenu = new JMenu("Restore");
        restoreMenu.add(restoreAllAction);
        // Restore All and Unsave All are enabled only when at least one workspace is saved.
        restoreAllAction.setEnabled(savedWorkspaceNames.size() > 0);
        restoreMenu.add(new JSeparator());
        for (int j = 0; j < restoreWorkspaceActions.length; j++) {
            restoreMenu.add(restoreWorkspaceActions[j]);
        }
        menu.add(restoreMenu);
        menu.add(saveAction);
        final JMenu unsaveMenu = new JMenu("Unsave");
        unsaveMenu.add(unsaveAllAction);
        unsaveAllAction.setEnabled(savedWorkspaceNames.size() > 0);
        unsaveMenu.add(new JSeparator());
        for (int j = 0; j < unsaveWorkspaceActions.length; j++) {
            unsaveMenu.add(unsaveWorkspaceActions[j]);
        }
        menu.add(unsaveMenu);
        menu.add(new JSeparator());
        menu.add(renameAction);
        menu.setEnabled(menu.getMenuComponentCount() > 0);
    }

    /**
     * Rebuilds the Window menu: an All submenu with close-all and one entry per frame in any
     * workspace, labelled title on workspace, that switches tab and selects the frame; then, if
     * the current workspace has frames, its close, cascade, reposition and tile commands and its
     * frames, most recently placed first. The menu is disabled when empty.
     */
    private void refreshWindowMenu() {
        final String currentWorkspace = getCurrentWorkspace();
        final List<FrameAdapter> currentWorkspaceComponents = workspace2FrameAdapter.get(currentWorkspace);
        final List<FrameAdapter> allWorkspaceComponents = new ArrayList<FrameAdapter>();
        for (final List<FrameAdapter> frames : workspace2FrameAdapter.values()) {
            if (frames != null) {
                allWorkspaceComponents.addAll(frames);
            }
        }
        final JMenu menu = menus.get(DesktopMenu.WINDOW);
        menu.removeAll();

        if (!allWorkspaceComponents.isEmpty()) {
            final JMenu allMenu = new JMenu("All");
            allMenu.add(new AbstractAction("Close all components") {
                public void actionPerformed(final ActionEvent e) {
                    closeAllWorkspaceComponents();
                }
            });
            allMenu.add(new JSeparator());
            for (final FrameAdapter frame : allWorkspaceComponents) {
                final FrameAdapter toSelect = frame;
                final String workspaceToSelect = frameAdapter2Workspace.get(toSelect);
                final JDesktopPane desktopPane = workspace2DesktopPane.get(workspaceToSelect);
                allMenu.add(new AbstractAction(toSelect.getInternalFrame().getTitle() + " on " + workspaceToSelect) {
                    public void actionPerformed(final ActionEvent e) {
                        desktopFrame.getWorkspaceTabPane().setSelectedComponent(desktopPane);
                        selectWorkspaceComponent(toSelect);
                    }
                });
            }
            menu.add(allMenu);
        }
        if ((currentWorkspaceComponents != null) && (currentWorkspaceComponents.size() > 0)) {
            menu.add(new AbstractAction("Close all components on workspace") {
                public void actionPerformed(final ActionEvent e) {
                    closeCurrentWorkspaceComponents();
                }
            });
            menu.add(new JSeparator());
            menu.add(new AbstractAction("Cascade components") {
                public void actionPerformed(final ActionEvent e) {
                    cascadeCurrentWorkspaceComponents();
                }
            });
            menu.add(new AbstractAction("Reposition component") {
                public void actionPerformed(final ActionEvent e) {
                    repositionCurrentComponent();
                }
            });
            menu.add(new AbstractAction("Tile components") {
                public void actionPerformed(final ActionEvent e) {
                    tileCurrentWorkspaceComponents();
                }
            });
            menu.add(new JSeparator());
            // Frames are listed in reverse of their placement order, so the newest sits at the
            // top.
            final List<FrameAdapter> frameList = new ArrayList<FrameAdapter>(currentWorkspaceComponents);
            Collections.reverse(frameList);
            for (final FrameAdapter frame : frameList) {
                final FrameAdapter toSelect = frame;
                menu.add(new AbstractAction(toSelect.getInternalFrame().getTitle()) {
                    public void actionPerformed(final ActionEvent e) {
                        selectWorkspaceComponent(toSelect);
                    }
                });
            }
        }
        menu.setEnabled(menu.getMenuComponentCount() > 0);
    }

    /**
     * Selecting the tab fires changeListener and so tabChanged; a null or unknown name is ignored.
     */
    public void switchToWorkspace(final String workspace) {
        if (workspace != null) {
            final JDesktopPane desktopPane = workspace2DesktopPane.get(workspace);
            if (desktopPane != null) {
                desktopFrame.getWorkspaceTabPane().setSelectedComponent(desktopPane);
            }
        }
    }
    
    
    /**
     * Null for a null frame or one not placed in any workspace.
     */
    public String getWorkspaceContainingFrame(final FrameAdapter frame) {
        if (frame != null) {
            return frameAdapter2Workspace.get(frame);
        }
        return null;
    }

    public void switchToWorkspace(final FrameAdapter frame) {
        switchToWorkspace(getWorkspaceContainingFrame(frame));
    }

    /**
     * Cascades the visible frames of the current workspace, starting from the reverse of
     * getAllFrames order. Each step moves by the first frame's title bar height plus its left and
     * top insets: a 25-pixel title bar with 4-pixel insets steps 29 pixels each way. When the next
     * step would reach the desktop edge the frame goes to (0,0) and the sequence restarts.
     * Iconified frames are skipped; with one frame nothing moves.
     */
    private void cascadeCurrentWorkspaceComponents() {
        final JDesktopPane desktop = workspace2DesktopPane.get(getCurrentWorkspace());
        final List<JInternalFrame> frames = new ArrayList<JInternalFrame>(Arrays.asList(desktop.getAllFrames()));
        if (frames.size() > 1) {
            Collections.reverse(frames);
            int xShift = 0;
            int yShift = 0;
            int lastFrameX;
            int lastFrameY;
            int nextFrameX = 0;
            int nextFrameY = 0;
            final JInternalFrame firstFrame = frames.get(0);
            final InternalFrameUI frameUI = firstFrame.getUI();
            final Insets insets = firstFrame.getInsets();
            if (frameUI instanceof BasicInternalFrameUI) {
                final BasicInternalFrameUI basicFrameUI = (BasicInternalFrameUI) frameUI;
                final JComponent component = basicFrameUI.getNorthPane();
                // Without a basic title pane both shifts stay 0 and every frame lands at the
                // origin.
                if (component instanceof BasicInternalFrameTitlePane) {
                    xShift = component.getHeight() + insets.left;
                    yShift = component.getHeight() + insets.top;
                }
            }
            for (final JInternalFrame frame : frames) {
                if (!frame.isIcon()) {
                    final int width = desktop.getWidth();
                    final int height = desktop.getHeight();
                    lastFrameX = 0;
                    lastFrameY = 0;
                    if (((nextFrameX + xShift) < width) && ((nextFrameY + yShift) < height)) {
                        lastFrameX = nextFrameX;
                        lastFrameY = nextFrameY;
                        nextFrameX += xShift;
                        nextFrameY += yShift;
                    } else {
                        lastFrameX = 0;
                        lastFrameY = 0;
                        nextFrameX = xShift;
                        nextFrameY = yShift;
                    }
                    final Rectangle bounds = frame.getBounds();
                    bounds.x = lastFrameX;
                    bounds.y = lastFrameY;
                    frame.setBounds(bounds);
                }
            }
        }
    }

    /**
     * Moves the active frame to the top-left corner, keeping its size.
     */
    private void repositionCurrentComponent() {
        if (currentInternalFrame != null) {
            final Rectangle bounds = currentInternalFrame.getInternalFrame().getBounds();
            bounds.x = 0;
            bounds.y = 0;
            currentInternalFrame.getInternalFrame().setBounds(bounds);
        }
    }

    /**
     * Tiles all frames of the current workspace, restoring iconified ones, in a near-square grid:
     * columns are the square root rounded up, rows just enough to hold them. Example with 5
     * frames: root 2, 3 columns, 2 rows, so 3 frames a third wide on top and 2 below.
     * Non-resizable frames move but keep their size.
     */
    private void tileCurrentWorkspaceComponents() {
        final JDesktopPane desktop = workspace2DesktopPane.get(getCurrentWorkspace());
        final JInternalFrame[] frames = desktop.getAllFrames();
        if (frames.length > 0) {
            final int sqrtNbFrame = (int) Math.sqrt(frames.length);
            int nbCols = (((sqrtNbFrame * sqrtNbFrame) < frames.length)) ? (sqrtNbFrame + 1) : sqrtNbFrame;
            final int nbRows = (((nbCols * sqrtNbFrame) < frames.length)) ? (sqrtNbFrame + 1) : sqrtNbFrame;
            final int desktopW = desktop.getWidth();
            final int desktopH = desktop.getHeight();
            int width;
            int height = desktopH / nbRows;
            int nextIndex = 0;

            // Every row but the last is filled with nbCols frames.
            for (int r = 0; r < (nbRows - 1); r++) {
                for (int c = 0; c < nbCols; c++) {
                    final JInternalFrame f = frames[nextIndex];
                    if (!f.isClosed() && f.isIcon()) {
                        try {
                            f.setIcon(false);
                        } catch (final PropertyVetoException exc) {
                            LoggerAccess.getLogger().trace("Could not set icon for internal frame");
                        }
                    }
                    final Rectangle bounds = f.getBounds();
                    bounds.x = c * (desktopW / nbCols);
                    bounds.y = r * height;
                    if (f.isResizable()) {
                        bounds.width = desktopW / nbCols;
                        bounds.height = desktopH / nbRows;
                    }
                    f.setBounds(bounds);
                    nextIndex++;
                }
            }
            // The frames left over share the bottom row, so its width is divided by their count
            // instead of by nbCols: with 5 frames, 2 remain and each gets half the width.
            nbCols = frames.length - nextIndex;
            width = desktopW / nbCols;
            for (int c = 0; c < nbCols; c++) {
                final JInternalFrame f = frames[nextIndex];
                if (!f.isClosed() && f.isIcon()) {
                    try {
                        f.setIcon(false);
                    } catch (final PropertyVetoException exc) {
                        LoggerAccess.getLogger().trace("Could not set icon for internal frame");
                    }
                }
                final Rectangle bounds = f.getBounds();
                bounds.x = c * width;
                bounds.y = (nbRows - 1) * height;
                if (f.isResizable()) {
                    bounds.width = desktopW / nbCols;
                    bounds.height = desktopH / nbRows;
                }
                f.setBounds(bounds);
                nextIndex++;
            }
        }
    }

    /**
     * De-iconifies and selects a frame; a veto of either step ends the attempt silently.
     */
    private static void selectWorkspaceComponent(final FrameAdapter frame) {
        try {
            frame.getInternalFrame().setIcon(false);
            frame.getInternalFrame().setSelected(true);
        } catch (final PropertyVetoException e) {
            // ignore
        }
    }

    /**
     * Asks once, then closes every frame on every workspace through its default close action.
     * Lists are copied first because each close removes the frame from them.
     */
    private void closeAllWorkspaceComponents() {
        final List<List<FrameAdapter>> listOfFrames = new ArrayList<List<FrameAdapter>>(workspace2FrameAdapter.values());

        if (isDesktopEmptyOrCloseAllConfirmed()) {
            for (final List<FrameAdapter> frames : listOfFrames) {
                if (frames != null) {
                    final List<FrameAdapter> list = new ArrayList<FrameAdapter>(frames);
                    for (final FrameAdapter frame : list) {
                        closeWorkspaceComponent(frame);
                    }
                }
            }
        }
    }

    /**
     * An empty map means no frame is placed anywhere, since frame lists are removed as workspaces
     * empty, so no question is asked; otherwise the user must answer Yes, which notifyMessage
     * reports as OK.
     */
    public boolean isDesktopEmptyOrCloseAllConfirmed() {
        return (workspace2FrameAdapter.values().isEmpty() || DesktopManager.notifyMessage(null, MessageLevel.QUESTION, "Question",
                    "", "Please confirm Close All operation", PromptOptions.YES_NO) == PromptChoices.OK);
    }

    private void closeCurrentWorkspaceComponents() {
        final List<FrameAdapter> frames = workspace2FrameAdapter.get(getCurrentWorkspace());
        if (frames != null) {
            // Iterates over a copy because each close removes the frame from the live list.
            for (final FrameAdapter frame : new ArrayList<FrameAdapter>(frames)) {
                closeWorkspaceComponent(frame);
            }
        }
    }

    /**
     * Disposed frames are skipped; others go through the internal frame's default close action.
     */
    private static void closeWorkspaceComponent(final FrameAdapter frame) {
        if (!frame.isDisposed()) {
            frame.getInternalFrame().doDefaultCloseAction();
        }
    }

    /**
     * Replaces the saved names with those in the workspace file and rebuilds the Workspace menu; a
     * missing or unreadable file leaves the list empty.
     */
    public void refreshSavedWorkspaceNames() {
        final List<RestorableWorkspace> saved = loadSavedWorkspaces(false, false);
        savedWorkspaceNames.clear();
        if (saved != null) {
            for (final RestorableWorkspace rw : saved) {
                savedWorkspaceNames.add(rw.getName());
            }
        }
        refreshWorkspaceMenu();
    }

    /**
     * A quit that a screen refused: the workspace tabs, no longer listened to once the desktop frame was closing,
     * work again.
     */
    public void quitRefused() {
        desktopFrame.getWorkspaceTabPane().addChangeListener(changeListener);
        desktopFrame.getWorkspaceTabPane().getTabPane().addMouseListener(mouseAdapter);
    }

    /**
     * A null or empty name gets a generated one, and a name already open, given or generated, is
     * replaced by generated names until one is free.
     */
    private void createNewWorkspace(String name) {
        name = (name != null) && (name.length() != 0) ? name : (WORKSPACE + Integer
            .toString(getNextWorkspaceIndex()));
        while (workspace2DesktopPane.keySet().contains(name)) {
            name = WORKSPACE + Integer.toString(getNextWorkspaceIndex());
        }

        final JDesktopPane desktopPane = new JDesktopPane();
        // The keystroke is removed from the parent input map that the pane inherits from, not from
        // the pane's own map.
        final InputMap map = desktopPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent();
        // Remove the inherited Ctrl+Shift+F12 binding
        map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK, false));
        workspace2DesktopPane.put(name, desktopPane);
        // New workspaces start with global polling off.
        workspace2GlobalPolling.put(name, Boolean.FALSE);
        desktopFrame.getWorkspaceTabPane().addTab(name, desktopPane);

        desktopPane.revalidate();
        desktopPane.repaint();

        // The pane's container is laid out and repainted at once instead of waiting for the next
        // layout pass.
        final Container container = desktopPane.getParent();
        container.doLayout();
        container.repaint();

        // The maximize toggle, Window menu and Workspace menu are then brought in line with the
        // new tab.
        syncWorkspaceMaximizeAction();
        refreshWindowMenu();
        refreshWorkspaceMenu();
    }

    /**
     * Confirms, marks the workspace for disposal and closes its frames; the last frame's close
     * reaches workspaceEmpty, which drops the tab. A workspace with no frames is dropped at once.
     * While any frame stays open, the workspace stays marked and goes when its last frame closes
     * later.
     */
    private void removeCurrentWorkspace() {
        final String name = getCurrentWorkspace();
        final List<FrameAdapter> frames = workspace2FrameAdapter.get(name);
        final int choice = CHMIOptionPane.showConfirmDialog(desktopFrame, "Do you want to remove '" + name + "' ?",
            "Choosing 'Yes' will suppress the workspace from display", "Remove current workspace", JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            workspacesSlatedForDisposal.add(name);
            if ((frames != null) && !frames.isEmpty()) {
                for (final FrameAdapter toClose : new ArrayList<FrameAdapter>(frames)) {
                    toClose.getInternalFrame().doDefaultCloseAction();
                }
            } else {
                workspaceEmpty(name);
            }
        }
    }

    /**
     * Runs whenever a workspace has no frames left; the pane, tab and polling flag are removed
     * only if the workspace was marked for disposal, otherwise it stays open and empty.
     */
    private void workspaceEmpty(final String name) {
        workspace2FrameAdapter.remove(name);
        if (workspacesSlatedForDisposal.remove(name)) {
            workspace2GlobalPolling.remove(name);
            final JDesktopPane toRemove = workspace2DesktopPane.remove(name);
            desktopFrame.getWorkspaceTabPane().removeComponent(toRemove);

            refreshWindowMenu();
            refreshWorkspaceMenu();
            syncWorkspaceMaximizeAction();
        }
    }

    /**
     * Reader and writer for the workspace file: NO_REFERENCES writes repeated objects in full
     * instead of as references, and the security setup limits readable types to the framework's
     * own packages and java.awt classes.
     */
    private static XStream createWorkspaceXStream() {
        final XStream xstream = new XStream();
        xstream.setMode(XStream.NO_REFERENCES);
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] {"selveria.cfmu.**", "java.awt.*"});
        return xstream;
    }

    /**
     * The file location comes from WorkingEnvironment, keyed by chmi.workspaces, the current
     * profile's user name and etc/preferences.
     */
    private static WorkingEnvironment createWorkingEnvironment() {
        return new WorkingEnvironment("chmi.workspaces", ChmiAccess.getProfile().getUserName(), "etc/preferences");
    }

    /**
     * Returns the saved list, or null when there is no file or it cannot be read. A
     * ClassCastException, meaning the file holds something other than a List, is reported only
     * when neither flag is set, so a save that loads first can overwrite such a file without the
     * message. Other errors are reported unless ignoreAllErrors is set.
     */
    private static List<RestorableWorkspace> loadSavedWorkspaces(final boolean savingAfterLoading,
        final boolean ignoreAllErrors) {
        final InputStream inputStream = createWorkingEnvironment().getLoadStream();
        if (inputStream != null) {
            try {
                final XStream xstream = createWorkspaceXStream();
                return (List<RestorableWorkspace>) xstream.fromXML(inputStream);
            } catch (final ClassCastException exception) {
                if (!ignoreAllErrors && !savingAfterLoading) {
                    notifyMessage(null, MessageLevel.ERROR, "Error", "Unable to load workspace",
                        "Workspace file is corrupted. Please reconfigure your workspace manually, then save it.", PromptOptions.OK);
                }
            } catch (final Exception exception) {
                if (!ignoreAllErrors) {
                    notifyMessage(null, MessageLevel.ERROR, "Error", "Unexpected error occurred while loading workspaces",
                        exception.getMessage(), PromptOptions.OK);
                }
            } finally {
                try {
                    inputStream.close();
                } catch (final IOException exception) {
                    if (!ignoreAllErrors) {
                        notifyMessage(null, MessageLevel.ERROR, "Error", "Unexpected error occurred while loading workspaces",
                            exception.getMessage(), PromptOptions.OK);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes the whole list to the save stream; a missing save location is reported instead of
     * written.
     */
    private static void saveWorkspaces(final List<RestorableWorkspace> list) {
        final OutputStream stream = createWorkingEnvironment().getSaveStream();
        if (stream != null) {
            try {
                final XStream xstream = createWorkspaceXStream();
                xstream.toXML(list, stream);
            } catch (final Exception e) {
                notifyMessage(null, MessageLevel.ERROR, "Error", "Unexpected error occurred while loading workspaces",
                    e.getMessage(), PromptOptions.OK);
            } finally {
                try {
                    stream.close();
                } catch (final Exception e) {
                    notifyMessage(null, MessageLevel.ERROR, "Error", "Unexpected error occurred while saving workspaces",
                        e.getMessage(), PromptOptions.OK);
                }
            }
        } else {
            notifyMessage(null, MessageLevel.ERROR, "Error", "Unable to save workspace",
                "Cannot find the location where workspaces should be saved", PromptOptions.OK);
        }
    }

    /**
     * Null means every saved workspace. Missing workspaces are created right away, then a 100 ms
     * one-shot timer starts the restore chain in a later event, after the new tabs are in place.
     */
    private void restoreWorkspaces(Collection<String> workspaces) {
        final List<RestorableWorkspace> savedWorkspaces = loadSavedWorkspaces(false, false);
        if (savedWorkspaces != null) {
            if (workspaces == null) {
                workspaces = new ArrayList<String>();
                for (final RestorableWorkspace restorableWorkspace : savedWorkspaces) {
                    workspaces.add(restorableWorkspace.getName());
                }
            }
            final List<RestorableWorkspace> restorableWorkspaces = new ArrayList<RestorableWorkspace>();
            for (final RestorableWorkspace restorableWorkspace : savedWorkspaces) {
                final String workspaceName = restorableWorkspace.getName();
                if (workspaces.contains(workspaceName)) {
                    if (!workspace2DesktopPane.keySet().contains(workspaceName)) {
                        createNewWorkspace(workspaceName);
                    }
                    restorableWorkspaces.add(restorableWorkspace);
                }
            }
            final Timer restoreTimer = new Timer(100, new ActionListener() {
                public void actionPerformed(final ActionEvent ae) {
                    restoreRestorableWorkspaces(restorableWorkspaces);
                }
            });
            restoreTimer.setRepeats(false);
            restoreTimer.start();
        }
    }

    /**
     * Restores one component per call, then schedules the next. A workspace whose component list
     * is empty is dropped; otherwise its tab is selected first, because registerInternalFrame puts
     * opening frames into the current workspace, and its first component is taken off the list and
     * passed to desktopRequestListener. The passed lists are consumed as the chain proceeds.
     */
    private void restoreRestorableWorkspaces(final List<RestorableWorkspace> restorableWorkspaces) {
        if (restorableWorkspaces.isEmpty()) {
            return;
        }
        final RestorableWorkspace restorableWorkspace = restorableWorkspaces.get(0);
        if (restorableWorkspace.getComponents().isEmpty()) {
            restorableWorkspaces.remove(restorableWorkspace);
            restoreRestorableWorkspaces(restorableWorkspaces);
            return;
        }
        final String workspaceName = restorableWorkspace.getName();
        if (!getCurrentWorkspace().equals(workspaceName)) {
            switchToWorkspace(workspaceName);
        }
        final RestorableWorkspaceComponent component = restorableWorkspace.getComponents()
            .remove(0);
        // Asked before the restore so the right pause can follow it.
        final boolean isArchive = desktopRequestListener.isArchive(component.getOwner(), component.getParameters());
        final Controller restoredCtrl = desktopRequestListener.restoreWorkspaceComponent(component.getOwner(), component
            .getComponentType(), component.getParameters(), component.getBoundsAndStates());
        // After a success the chain waits the normal or archive pause; a failed component is
        // logged and the next one is tried at once.
        if (restoredCtrl != null) {
            final JDesktopPane desktopPane = workspace2DesktopPane.get(workspaceName);
            if (desktopPane != null) {
                desktopPane.revalidate();
                desktopPane.repaint();
                final Container container = desktopPane.getParent();
                container.doLayout();
                container.repaint();
            }

            final String prop = System.getProperty(_D_RESTORE_PAUSE);
            final String propArchive = System.getProperty(_D_RESTORE_PAUSE_ARCHIVE);
            int pause = PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE);
            int pauseArchive = PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE_ARCHIVE);
            // System property values, when present, replace the preference pauses and are parsed
            // as integer milliseconds for the Timer.
            if (prop != null) {
                pause = Integer.parseInt(prop);
           }
            if (propArchive != null) {
                pauseArchive = Integer.parseInt(propArchive);
            }

            final Timer pauseTimer = new Timer((isArchive ? pauseArchive : pause), new ActionListener() {
                public void actionPerformed(final ActionEvent ae) {
                    restoreRestorableWorkspaces(restorableWorkspaces);
                }
            });
            pauseTimer.setRepeats(false);
            pauseTimer.start();
        } else {
            LoggerAccess.getLogger().trace(
                "Unable to restore component " + component.getOwner() + " - " + component.getComponentType() + " in "
                    + workspaceName);
            restoreRestorableWorkspaces(restorableWorkspaces);
        }
    }

    /**
     * Rewrites the saved file for the named workspaces, or all open ones when null: their old
     * entries are removed and, unless unsaving, a fresh entry is built from each frame's
     * restorable component, skipping frames that give none. Entries for other workspaces are kept
     * as loaded, and a workspace without frames is saved with an empty component list.
     */
    private void saveWorkspaces(Collection<String> workspaces, final boolean unsave) {
        List<RestorableWorkspace> savedWorkspaces = loadSavedWorkspaces(true, false);
        if (savedWorkspaces == null) {
            savedWorkspaces = new ArrayList<RestorableWorkspace>();
        }
        if (workspaces == null) {
            workspaces = workspace2DesktopPane.keySet();
        }
        for (final String workspace : workspaces) {
            // Removes every entry with that name, so duplicates in the file collapse into the one
            // added below.
            for (final Iterator<RestorableWorkspace> it = savedWorkspaces.iterator(); it.hasNext();) {
                if (workspace.equals(it.next().getName())) {
                    it.remove();
                }
            }

            if (!unsave) {
                final List<FrameAdapter> framesInWorkspace = workspace2FrameAdapter.get(workspace);
                final List<RestorableWorkspaceComponent> restorableComponents = new ArrayList<RestorableWorkspaceComponent>();
                if (framesInWorkspace != null) {
                    for (final FrameAdapter frame : framesInWorkspace) {
                        final RestorableWorkspaceComponent component = frame.getRestorableWorkspaceComponent();
                        if (component != null) {
                            restorableComponents.add(component);
                        }
                    }
                }
                savedWorkspaces.add(new RestorableWorkspace(restorableComponents, workspace));
            }
        }
        saveWorkspaces(savedWorkspaces);
    }

    /**
     * The dialog is modal; the rename itself runs from its OK button.
     */
    private void renameCurrentWorkspace() {
        new RenameWorkspaceDialog(desktopFrame, getCurrentWorkspace()).setVisible(true);
    }

    /**
     * Moves every piece of state keyed by the old name to the new one: pane, polling flag, frame
     * list, each frame's workspace, last-active frame and disposal mark, then retitles the tab.
     * The file then loses the old entry and gains one for the new name, so a rename also saves the
     * workspace's current frames.
     */
    private void renameWorkspace(final String previousName, final String newName) {
        JDesktopPane desktopPane = workspace2DesktopPane.remove(previousName);
        if (desktopPane != null) {
            workspace2DesktopPane.put(newName, desktopPane);
        }
        Boolean globalPolling = workspace2GlobalPolling.remove(previousName);
        if (globalPolling != null) {
            workspace2GlobalPolling.put(newName, globalPolling);
        }
        List<FrameAdapter> frames = workspace2FrameAdapter.remove(previousName);
        if (frames != null) {
            workspace2FrameAdapter.put(newName, frames);
        }
        for (final Map.Entry<FrameAdapter, String> entry : frameAdapter2Workspace.entrySet()) {
            if (entry.getValue().equals(previousName)) {
                entry.setValue(newName);
            }
        }
        JInternalFrame lastActiveFrame = workspace2LastActiveFrame.remove(previousName);
        if (lastActiveFrame != null) {
            workspace2LastActiveFrame.put(newName, lastActiveFrame);
        }
        boolean wasSlatedForDisposal = false;
        for (final Iterator<String> it = workspacesSlatedForDisposal.iterator(); it.hasNext();) {
            if (it.next().equals(previousName)) {
                wasSlatedForDisposal = true;
                it.remove();
            }
        }
        if (wasSlatedForDisposal) {
            workspacesSlatedForDisposal.add(newName);
        }
        final int previousIndex = desktopFrame.getWorkspaceTabPane().indexOfTab(previousName);
        if (previousIndex >= 0) {
            desktopFrame.getWorkspaceTabPane().setTitleAt(previousIndex, newName);
        }
        saveWorkspaces(Collections.singletonList(previousName), true);
        saveWorkspaces(Collections.singletonList(newName), false);
        savedWorkspaceNames.remove(previousName);
        savedWorkspaceNames.add(newName);
        desktopFrame.repaint();
        refreshWindowMenu();
        refreshWorkspaceMenu();
    }

    /**
     * Runs on every tab selection. On the newly current pane, if no frame is selected, the frame
     * remembered for it is reselected. The memory is then rebuilt: every other pane's selected
     * frame is deselected and remembered, so only the current pane keeps a selection. Finally the
     * Window menu is rebuilt and outside tab listeners are told.
     */
    private void tabChanged() {
        final String currentWorkspace = getCurrentWorkspace();
        if (currentWorkspace != null) {
            final JDesktopPane currentDesktopPane = workspace2DesktopPane.get(currentWorkspace);
            currentDesktopPane.setVisible(true);
            JInternalFrame lastActiveFrame = null;
            if ((currentDesktopPane.getSelectedFrame() == null)
                && ((lastActiveFrame = workspace2LastActiveFrame.get(currentWorkspace)) != null)) {
                try {
                    lastActiveFrame.setSelected(true);
                } catch (final PropertyVetoException e) {
                    // cannot set selected, ignore
                }
            }
            // Cleared before rebuilding, so the current workspace's remembered frame is forgotten
            // once used.
            workspace2LastActiveFrame.clear();
            for (final Map.Entry<String, JDesktopPane> entry : workspace2DesktopPane.entrySet()) {
                final String workspace = entry.getKey();
                final JDesktopPane pane = entry.getValue();
                final JInternalFrame selectedFrame = pane.getSelectedFrame();
                if ((pane != currentDesktopPane) && (selectedFrame != null)) {
                    try {
                        selectedFrame.setSelected(false);
                    } catch (final PropertyVetoException e) {
                        // cannot unselect, ignore
                    }
                    workspace2LastActiveFrame.put(workspace, selectedFrame);
                }
            }

            currentDesktopPane.revalidate();
            currentDesktopPane.repaint();

            final Container container = currentDesktopPane.getParent();
            container.doLayout();
            container.repaint();
        }
        refreshWindowMenu();

        final ChangeEvent changeEvent = new ChangeEvent(this);
        for (final ChangeListener changeListener : eventListenerList.getListeners(ChangeListener.class)) {
            changeListener.stateChanged(changeEvent);
        }
    }

    /**
     * Copy needs only a focused text component; cut and paste also need it editable and enabled.
     */
    private void enableTextEditionActions(final boolean enable, final boolean editable) {
        defaultCutAction.setEnabled(enable && editable);
        defaultCopyAction.setEnabled(enable);
        defaultPasteAction.setEnabled(enable && editable);
    }

    /**
     * Handles frame events from every adapter created here; only frames placed inside the desktop,
     * not externalized ones, change the workspace maps and the current frame.
     */
    private class FrameListener implements FrameAdapterListener {

        public void frameActivated(final FrameAdapter frame) {
            // The timestamp feeds getMostRecentFrameAdapter; a frame activated on a hidden
            // workspace is stamped but does not become current.
            frame.setLastActivationTimestamp(System.currentTimeMillis());
            if (getCurrentWorkspace().equals(frameAdapter2Workspace.get(frame)) && !frame.isExternalized()) {
                setCurrentInternalFrame(frame);
            }
        }

        public void frameClosed(final FrameAdapter frame) {
            // Only frames that were placed in a workspace are unregistered.
            final String workspace = frameAdapter2Workspace.get(frame);
            if ((workspace != null) && !frame.isExternalized()) {
                unregisterInternalFrame(frame);
            }
        }

        public void frameClosingRequested(final FrameAdapter frame) {
        }

        public void frameDeactivated(final FrameAdapter frame) {
            // Deactivating the current frame clears it, which withdraws its actions from the
            // menus.
            if ((frame == currentInternalFrame) && !frame.isExternalized()) {
                setCurrentInternalFrame(null);
            }
        }

        public void frameExternalizationChanged(final FrameAdapter frame) {
        }

        public void frameExternalizationChanging(final FrameAdapter frame) {
        }

        public void frameMoved(final FrameAdapter frame, final Point newLocation) {
        }

        public void frameOpened(final FrameAdapter frame) {
        }

        /**
         * An internal frame joins the current workspace just before it opens.
         */
        public void frameOpeningRequested(final FrameAdapter frame) {
            if (!frame.isExternalized()) {
                registerInternalFrame(frame);
            }
        }

        /**
         * Keeps the Maximize Component check mark in step with the current frame's size state.
         */
        public void frameResized(final FrameAdapter frame, final Dimension newSize) {
            if (frame == currentInternalFrame) {
                maximizeRestoreComponentAction.putValue(ACTION_KEY_SELECTED, frame.isMaximized());
            }
        }

        /**
         * Swaps the menus over to the frame's new actions if it is current; otherwise only the
         * stored copy changes, to be published when it becomes current.
         */
        public void frameActionsChanged(final FrameAdapter frame) {
            if (frame == currentInternalFrame) {
                final List<Action> actions = frameAdapter2Actions.get(currentInternalFrame);
                for (final Action action : actions) {
                    unregisterAction(action);
                }
            }
            frameAdapter2Actions.put(frame, new ArrayList<Action>(frame.getActions()));
            if (frame == currentInternalFrame) {
                final List<Action> actions = frameAdapter2Actions.get(currentInternalFrame);
                for (final Action action : actions) {
                    registerAction(action);
                }
            }
        }

        public void frameDefaultPreferenceKeyChanged(final FrameAdapter frame) {
            if (frame == currentInternalFrame) {
                preferenceAction.setDefaultPreferenceKey(frame.getDefaultPreferenceKey());
            }
        }

        /**
         * Final cleanup: unregisterInternalFrame leaves the workspace entry in place, and this
         * removes it along with the adapter itself.
         */
        public void frameDisposed(final FrameAdapter frame) {
            allFrameAdapters.remove(frame);
            frameAdapter2Workspace.remove(frame);
        }

        public void popupToBeShown(final FrameAdapter frame, final Component invoker, final Point location,
            final JPopupMenu popup) {
        }
    }

    /**
     * Watches focus across the application to track the text component the default cut, copy and
     * paste act on; only text components inside the desktop content panel count.
     */
    private class FocusListener implements AWTEventListener {

        public FocusListener() {
        }

        public void eventDispatched(final AWTEvent event) {
            final int id = event.getID();
            if ((id == FocusEvent.FOCUS_GAINED) || (id == FocusEvent.FOCUS_LOST)) {
                final FocusEvent fe = (FocusEvent) event;
                final Component comp = fe.getComponent();
                final Component opposite = fe.getOppositeComponent();
                if ((comp instanceof JTextComponent)
                    && SwingUtilities.isDescendingFrom(comp, desktopFrame.getContentPanel())) {
                    switch (id) {
                        case FocusEvent.FOCUS_GAINED:
                            focusedTextComponent = (JTextComponent) comp;
                            enableTextEditionActions(true, ((JTextComponent) comp).isEditable() && comp.isEnabled());
                            break;
                        case FocusEvent.FOCUS_LOST:
                            // Focus lost clears the target only when it goes nowhere or to another
                            // component inside the panel, so moving to a control outside the panel
                            // keeps the target for the Edit commands; any other component gaining
                            // focus from outside the panel disables them.
                            if ((opposite == null) || SwingUtilities.isDescendingFrom(opposite, desktopFrame.getContentPanel())) {
                                focusedTextComponent = null;
                                enableTextEditionActions(false, false);
                            }
                            break;
                        default:
                    }
                } else if ((opposite != null) && (id == FocusEvent.FOCUS_GAINED)
                    && !SwingUtilities.isDescendingFrom(opposite, desktopFrame.getContentPanel())) {
                    enableTextEditionActions(false, false);
                }
            }
        }
    }

    /**
     * Modal rename dialog: OK stays disabled until the trimmed text is non-empty and differs from
     * the current name, and Enter triggers OK as the default button.
     */
    @SuppressWarnings("serial")
    private class RenameWorkspaceDialog extends JDialog {

        public RenameWorkspaceDialog(final Frame frame, final String currentWorkspace) {
            super(frame);
            getContentPane().setLayout(new BorderLayout());
            final JTextField textField = new JTextField(currentWorkspace);
            final JPanel namePanel = new JPanel(new BorderLayout());
            namePanel.add(new JLabel("New name"), BorderLayout.NORTH);
            namePanel.add(textField, BorderLayout.SOUTH);
            getContentPane().add(namePanel, BorderLayout.NORTH);
            final JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    dispose();
                }
            });
            final JButton okButton = new JButton("OK");
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    // Counting starts at 1 so the first numbered try is (2): with Ops taken, Ops
                    // (2) is tried, then Ops (3), until a free name is found.
                    int identicalNamesCount = 1;
                    String newWorkspaceName = textField.getText().trim();
                    // a name taken by an open workspace, or by a saved one that the rename would save over, gets a number
                    while (workspace2DesktopPane.keySet().contains(newWorkspaceName)
                        || savedWorkspaceNames.contains(newWorkspaceName)) {
                        identicalNamesCount++;
                        newWorkspaceName = textField.getText().trim() + " (" + Integer.toString(identicalNamesCount) + ")";
                    }
                    renameWorkspace(currentWorkspace, newWorkspaceName);
                    dispose();
                }
            });
            okButton.setEnabled(false);
            okButton.setPreferredSize(cancelButton.getPreferredSize());
            getRootPane().setDefaultButton(okButton);
            final JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            getContentPane().add(buttonPanel, BorderLayout.CENTER);
            textField.getDocument().addDocumentListener(new DocumentAdapter() {

                @Override
                protected void textChanged(final String newText) {
                    okButton.setEnabled((newText != null) && (newText.trim().length() > 0) && !newText.equals(currentWorkspace));
                }
            });
            setModal(true);
            setTitle("Rename workspace");
            setResizable(false);
            pack();
            setLocationRelativeTo(frame);
        }
    }
    
	/**
	 * Stores the open tab titles in order, joined by a pipe, for example Workspace1|Ops, for
	 * initDefaultWorkspaces to reopen at the next start; with no tabs the current workspace name
	 * is stored instead.
	 */
	private void saveOpenedWorkspacesList() {

		JTabbedPane tabPane = getDesktopFrame().getWorkspaceTabPane().getTabPane();

		StringBuffer listBuffer = new StringBuffer();

	    if (tabPane.getTabCount() > 0) {
	        for(int i = 0; i < tabPane.getTabCount(); i++) {
	            listBuffer.append(tabPane.getTitleAt(i));
	            if (i < tabPane.getTabCount() - 1 ) {
	                listBuffer.append("|");
	            }
	        }
	    } else {
	        listBuffer.append(getCurrentWorkspace());
	    }
	    PreferenceService.setValue(FrameworkPreferences.CONTAINER_WORKSPACE_NAMES, listBuffer.toString());

	}

	/**
	 * Startup step after construction. Tracks the print and save special default preferences onto
	 * the two drop-down parent actions, applying the current values at once, then reopens the
	 * workspaces stored at last close and selects the first tab, or creates one new workspace when
	 * none were stored.
	 */
	public void initDefaultWorkspaces() {

		final PreferenceListener printPreferenceListener = new PreferenceListener() {
			public <T> void preferenceChanged(
					PreferenceKey<T> key, T oldValue,
					T newValue) {
				// Only actions with toolbar buttons are searched, which the two drop-down parents
				// have because they are published to menu and toolbar; the new value is stored
				// under the "default" key.
				for (final Action a : action2ToolbarButton.keySet()) {
					if (a.getValue(Action.NAME) == PRINT_SPECIAL) {
						((AbstractAction) a).putValue("default", newValue);
						break;
					}
				}
			}			
		};

		final PreferenceListener savePreferenceListener = new PreferenceListener() {
			public <T> void preferenceChanged(
					PreferenceKey<T> key, T oldValue,
					T newValue) {
				for (final Action a : action2ToolbarButton.keySet()) {
					if (a.getValue(Action.NAME) == SAVE_SPECIAL) {
						((AbstractAction) a).putValue("default", newValue);
						break;
					}
				}
			}
		};

		PreferenceService.addPreferenceListener(FrameworkPreferences.PRINTSPECIAL_DEFAULT, printPreferenceListener);
		printPreferenceListener.preferenceChanged(null, null, PreferenceService.getValue(FrameworkPreferences.PRINTSPECIAL_DEFAULT));		

		PreferenceService.addPreferenceListener(FrameworkPreferences.SAVESPECIAL_DEFAULT, savePreferenceListener);
		savePreferenceListener.preferenceChanged(null, null, PreferenceService.getValue(FrameworkPreferences.SAVESPECIAL_DEFAULT));		

		String names = PreferenceService.getValue(FrameworkPreferences.CONTAINER_WORKSPACE_NAMES);

		// split takes a regular expression, so the pipe is escaped; a blank or missing preference
		// means no stored list.
		String[] previouslyOpenedWorkspaces = ((names != null) && (names.trim().length() > 0)) ? names.split("\\|") : null;

		if (previouslyOpenedWorkspaces != null) {
			for (final String name : previouslyOpenedWorkspaces) {
				createNewWorkspace(name);
			}
            if (getDesktopFrame().getWorkspaceTabPane().getTabPane().getTabCount() > 0) {
                getDesktopFrame().getWorkspaceTabPane().getTabPane().setSelectedIndex(0);
            }
		} else {
			createNewWorkspace(null);
		}

		refreshWindowMenu();

	}
	
    /**
     * The frame must be placed in a workspace; its workspace name is compared with the selected
     * tab's title.
     */
    public boolean isCurrent(final FrameAdapter frameAdapter) {
        final String frameAdapterWorkspace = frameAdapter2Workspace.get(frameAdapter);
        return frameAdapterWorkspace.equals(getCurrentWorkspace());
    }

    /**
     * Global polling is a per-workspace flag, off for new workspaces and read as false for any
     * unknown name; setAllGlobalPolling changes only workspaces that exist.
     */
    public void setGlobalPolling(final boolean globalPolling) {
        workspace2GlobalPolling.put(getCurrentWorkspace(), globalPolling);
    }

    public void setAllGlobalPolling(final boolean globalPolling) {
        for (final Map.Entry<String, Boolean> e : workspace2GlobalPolling.entrySet()) {
            e.setValue(globalPolling);
        }
    }

    public boolean isGlobalPolling() {
        final Boolean globalPolling = workspace2GlobalPolling.get(getCurrentWorkspace());
        if (globalPolling == null) {
            return false;
        }
        return globalPolling.booleanValue();
    }

    /**
     * Listeners are called with this manager as the event source after each tab change has been
     * processed.
     */
    public void addTabChangeListener(final ChangeListener changeListener) {
        eventListenerList.add(ChangeListener.class, changeListener);
    }

    public void removeTabChangeListener(final ChangeListener changeListener) {
        eventListenerList.remove(ChangeListener.class, changeListener);
    }

}
