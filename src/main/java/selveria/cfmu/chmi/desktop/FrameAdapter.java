package selveria.cfmu.chmi.desktop;

import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.preference.Preference;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class FrameAdapter {

    /* ----------------------------------------------------------------------
     *  Constants
     * ---------------------------------------------------------------------- */
    /**
     * Minimum allowed visible area percentage posistion. 0.01 = 1%
     */
    private static final double MINIMUM_VISIBLE_AREA_PERCENTAGE = 0.01;


    /* ----------------------------------------------------------------------
     *  Data Members
     * ---------------------------------------------------------------------- */

    /**
     * Cached actions. Needed to reset them in case of component externalization
     */
    private final List<Action> actions = new ArrayList<>();

    /**
     * Frame disposed indicator
     */
    private boolean disposed;

    /**
     * Indicator to know if the whole frame has to be externalized
     */
    private boolean externalized;

    /**
     * The frame title
     */
    private String title;

    /**
     * The frame name
     */
    private String name;

    /**
     * An icon to be displayed in window decoration
     */
    private ImageIcon icon;

    /**
     * Indicator to know if client has added resizing capability
     */
    private boolean resizable;

    /**
     * Externalized bounds (position and size)
     */
    private Rectangle externalizedPosition;

    /**
     * Internalized bounds (position and size)
     */
    private Rectangle internalizedPosition;

    /**
     * Internalized bounds (position and size) of iconified frame
     */
    private Point internalizedIconifiedPosition;

    /**
     * Internal Frame
     */
    private JInternalFrame internalFrame;

    /**
     * External Frame
     */
    private JFrame externalFrame;

    /**
     * Client components to be displayed within internal frame
     */
    private FramePanel framePanel;

    /**
     * Current default push button
     */
    private JButton defaultButton;

    /**
     * Flag to know if frame is visible
     */
    private boolean visible;

    /**
     * Flag to know if frame is closable
     */
    private boolean closable;

    /**
     * Flag to know if frame is maximized
     */
    private boolean maximized;

    /**
     * Flag to know if frame is maximizable
     */
    private boolean maximizable;

    /**
     * Flag to know if frame is iconified
     */
    private boolean iconified;

    /**
     * Flag to know if frame is iconifiable
     */
    private boolean iconifiable;

    /**
     * Flag to know if frame is in waiting mode
     */
    private boolean waiting;

    /**
     * Keep a reference to the listener
     */
    private FrameAdapterListener clientFrameListener;


    /**
     * Keep a reference to the listener
     */
    private FrameAdapterListener desktopManagerFrameListener;

    /**
     * Listener on the external frame
     */
    private final WindowListener externalFrameListener;

    /**
     * Component listener on the current (internal or external) frame
     */
    private final ComponentListener componentListener;

    /**
     * Listener on the iconified internal frame
     */
    private final ComponentListener iconifiedComponentListener;

    /**
     * Listener on the internal frame
     */
    private final InternalFrameListener internalFrameListener;

    private final RestoreParameterProvider restoreParameterProvider;

    /**
     * Stores the position value of the frame in the workspace
     */
    private WorkspacePosition position;

    private final List<ToggleActionController> toggleControllers;
    private PreferenceKey<?> defaultPreferenceKey;
    private long lastActivationTimestamp;
    private ActionListener externalizedActionListener;
    private FramePopupListener framePopupListener;

    /**
     * Last captured state, reused by saveBoundsAndStates when no new capture is asked for.
     */
    private BoundsAndStates lastBoundsAndStates = null;

    private final int toolbarHeight;
    private final Insets insets;
    /**
     * Content size without frame decorations or toolbar. Both frame kinds derive their outer size
     * from it.
     */
    private Dimension currentSize;


    /* ----------------------------------------------------------------------
     * Constructor and initializers
     * ---------------------------------------------------------------------- */

    /**
     * Create a new frame.
     *
     * @param aExternalized      a boolean indicating whether the frame container shall be externalized or not
     * @param contentPanel       a JPanel containing the panel to present in the frame
     * @param size               a Dimension object indicating the size of the panel to present (can be null)
     * @param position           the initial position of the frame in the workspace
     * @param clientFrameListener  the frame listener to be notified on frame events
     * @param desktopManagerFrameListener the desktop manager listener to be notified on frame events
     * @param restoreParameterProvider the class that provides parameters to restore the frame at session start 
     */
    FrameAdapter(final boolean aExternalized,
                 final JPanel contentPanel,
                 final Dimension size,
                 final WorkspacePosition position,
                 final FrameAdapterListener clientFrameListener,
                 final FrameAdapterListener desktopManagerFrameListener,
                 final RestoreParameterProvider restoreParameterProvider) {
        disposed = false;
        externalized = aExternalized;
        this.clientFrameListener = clientFrameListener;
        this.desktopManagerFrameListener = desktopManagerFrameListener;
        this.restoreParameterProvider = restoreParameterProvider;
        // A null position falls back to WorkspacePosition.DEFAULT.
        this.position = position==null? WorkspacePosition.DEFAULT : position;
        this.toggleControllers = new ArrayList<>();

        // --- Initialize other data members
        icon = null; // Local frame icon is the Java Default one
        resizable = true;
        closable = true;
        maximized = false;
        maximizable = true;
        iconifiable = true;
        iconified = false;
        title = "";
        name = "";
        externalizedPosition = null;
        internalizedPosition = null;
        internalizedIconifiedPosition = null;
        visible = false;
        waiting = false;

        framePopupListener = new FramePopupListener() {
            public void popupToBeShown(FrameAdapter frame, Component invoker, Point location, JPopupMenu popup) {
                FrameAdapter.this.firePopupToBeShown(invoker, location, popup);
            }
        };

        externalizedActionListener = new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                FrameAdapter.this.setExternalized(!FrameAdapter.this.externalized);
            }
        };

        // --- Instantiate the frame panel
        framePanel = new FramePanel(contentPanel, framePopupListener);
        framePanel.setExternalized(externalized);
        framePanel.getExternalizeButton().addActionListener(externalizedActionListener);
        framePanel.getToolBar().setVisible(externalized);

        // the current size contains the stored size (if provided)
        currentSize = size!=null? size : framePanel.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER.intValue())[0].getPreferredSize();

        // --- Check for zero dimension to avoid window artifacts
        if (currentSize.height == 0) {
            currentSize.height = 50;
        }

        if (currentSize.width == 0) {
            currentSize.width = 50;
        }

        // create a temporary frame, needed to compute the frame insets
        final JInternalFrame tempInternalFrame = new JInternalFrame(title, true, true, true, true);
        // The insets are measured once on a frame with all decorations enabled. They convert
        // between the stored content size and the outer size of either frame kind.
        insets = tempInternalFrame.getInsets();

        // load a preference icon in the toolbar to get the correct size for it, measure the toolbar height, remove the icon
        final JButton componentToRemove = framePanel.getToolBar().add(DesktopManager.getInstance().getPreferenceAction());
        toolbarHeight = framePanel.getToolBar().getPreferredSize().height;
        framePanel.getToolBar().remove(componentToRemove);

        /**
         * Internal Frame listener
         */
        internalFrameListener = new InternalFrameAdapter() {

            /**
             * Activation
             */
            public void internalFrameActivated(final InternalFrameEvent e) {
                FrameAdapter.this.fireFrameActivated();
            }

            /**
             * Deactivation
             */
            public void internalFrameDeactivated(final InternalFrameEvent e) {
                FrameAdapter.this.fireFrameDeactivated();
            }

            /**
             * User wants to close => process the close request
             */
            public void internalFrameClosing(final InternalFrameEvent e) {
                frameClosingRequested();
            }

            /**
             * Closed
             */
            public void internalFrameClosed(final InternalFrameEvent e) {
                FrameAdapter.this.fireFrameClosed();
            }

            /**
             * Opened
             */
            public void internalFrameOpened(final InternalFrameEvent e) {
                FrameAdapter.this.fireFrameOpened();
            }

            /**
             * Iconified
             */
            public void internalFrameIconified(final InternalFrameEvent e) {
                // The icon is placed back at its last recorded position. In external mode
                // setIconifiedPositionOnScreen does nothing.
                iconified = true;
                FrameAdapter.this.setIconifiedPositionOnScreen(internalizedIconifiedPosition);
            }

            /**
             * Deconified
             */
            public void internalFrameDeiconified(final InternalFrameEvent e) {
                iconified = false;
                setupDeiconifiedFrame();
            }
        };


        /**
         * External Frame listener
         */
        externalFrameListener = new WindowAdapter() {

            /**
             * Close => 'Cross' has been clicked => process the close request
             */
            public void windowClosing(final WindowEvent e) {
                frameClosingRequested();
            }

            /**
             * Activation
             */
            public void windowActivated(final WindowEvent e) {
                FrameAdapter.this.fireFrameActivated();
            }

            /**
             * Closed
             */
            public void windowClosed(final WindowEvent e) {
                FrameAdapter.this.fireFrameClosed();
            }

            /**
             * Deactivation
             */
            public void windowDeactivated(final WindowEvent e) {
                FrameAdapter.this.fireFrameDeactivated();
            }

            /**
             * Opened
             */
            public void windowOpened(final WindowEvent e) {
                FrameAdapter.this.fireFrameOpened();
            }

            /**
             * Iconified
             */
            public void windowIconified(WindowEvent e) {
                iconified = true;
                FrameAdapter.this.setIconifiedPositionOnScreen(internalizedIconifiedPosition);
            }

            /**
             * Deiconified
             */
            public void windowDeiconified(final WindowEvent e) {
                iconified = false;
                FrameAdapter.this.setupDeiconifiedFrame();
            }
        };



        /**
         * Frame component listener
         */
        componentListener = new ComponentAdapter() {

            /**
             * Store the frame bounds when the frame is not maximized
             */
            public void componentMoved(final ComponentEvent e) {
                // Bounds are recorded only while the frame is not maximized. Restoring a maximized
                // frame then returns to its last normal bounds. At most one of internalFrame and
                // externalFrame is non-null at any time.
                if (internalFrame != null && !internalFrame.isMaximum()) {
                    internalizedPosition = internalFrame.getBounds();
                } else if (externalFrame != null && (externalFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0) {
                    externalizedPosition = externalFrame.getBounds();
                }
                FrameAdapter.this.fireFrameMoved(e.getComponent().getLocation());
            }

            /**
             * Resizing
             */
            public void componentResized(final ComponentEvent e) {
                if (internalFrame != null && !internalFrame.isMaximum()) {
                    internalizedPosition = internalFrame.getBounds();
                } else if (externalFrame != null && (externalFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0) {
                    externalizedPosition = externalFrame.getBounds();
                }
                // Check states
                if (internalFrame != null) {
                    // Maximization
                    maximized = internalFrame.isMaximum();
                    // The outer frame size is converted back to the stored content size. It is
                    // skipped while maximized so that the normal size is kept.
                    if (!maximized) {
                        // store internal frame size for next use
                        setInternalFrameSize(internalFrame.getSize());
                    }
                } else if (externalFrame != null) {
                    // Maximization
                    maximized = (externalFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0;
                    if (!maximized) {
                        // store external frame size for next use
                        setExternalFrameSize(externalFrame.getSize());
                    }
                }
                FrameAdapter.this.fireFrameResized(e.getComponent().getSize());
            }
        };

        /**
         * Iconified frame component listener
         */
        iconifiedComponentListener = new ComponentAdapter() {

            /**
             * Store the position of the iconified internal frame
             */
            public void componentMoved(final ComponentEvent e) {
                // The icon position is tracked separately from the frame bounds. It is read back
                // by getIconificationPositionOnScreen and reapplied on iconification.
                if (internalFrame != null) {
                    internalizedIconifiedPosition = internalFrame.getDesktopIcon().getLocation();
                }
            }
        };

        // This runs last because it attaches the listeners created above. Through setActions it
        // also notifies desktopManagerFrameListener, which must therefore be non-null.
        createNewFrame();
    }

    RestorableWorkspaceComponent getRestorableWorkspaceComponent() {

        RestorableWorkspaceComponent comp = null;
        // The result is null when there is no provider or when the provider says the component
        // need not be saved.
        if (restoreParameterProvider !=null && restoreParameterProvider.componentHasToBeSaved()) {
            comp = new RestorableWorkspaceComponent(restoreParameterProvider.getOwnerApplication(), restoreParameterProvider.getComponentType(),
                                                    restoreParameterProvider.getRestoreParameters(), captureBoundsAndStates());
        }
        return comp;
    }

    /* ----------------------------------------------------------------------
     *  Public Interface
     * ---------------------------------------------------------------------- */


    private void disposeToggleControllers() {
        for (final ToggleActionController ctrl : toggleControllers) {
            ctrl.dispose();
        }
        toggleControllers.clear();
    }

    /**
     * The actions are flattened depth-first, each action followed by its subactions. This matches
     * the order used for the toolbar and the bindings.
     */
    private List<Action> expandActionList(final List<Action> actionList) {
        final List<Action> expandedActionList = new ArrayList<>();
        for (Action action : actionList) {
            expandedActionList.add(action);
            final List<Action> subactions = (List<Action>) action.getValue(DesktopManager.ACTION_KEY_SUBACTIONS);
            if (subactions != null) {
                expandedActionList.addAll(expandActionList(subactions));
            }
        }
        return expandedActionList;
    }

    /**
     * Update available frame actions
     *
     * @param actions a List of Action
     */
    public void setActions(final List<Action> actions) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        // The toggle controllers are disposed before the toolbar buttons they drive are removed.
        disposeToggleControllers();

        // --- Clear tool bar
        framePanel.getToolBar().removeAll();

        // --- Remove all registered actions from the action and input maps
        final List<Action> previousActions = expandActionList(this.actions);
        for (final Action action : previousActions) {
            framePanel.getActionMap().remove(action.getValue(Action.NAME));
            framePanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove((KeyStroke) action.getValue(Action.ACCELERATOR_KEY));
        }
        if (externalized) {
            framePanel.getToolBar().setVisible(true);
        } else {
            framePanel.getToolBar().setVisible(false);
        }

        // --- Keep given actions
        if (actions != this.actions) {
            this.actions.clear();
            if (actions != null) {
                this.actions.addAll(actions);
            }
        }

        // --- Insert all registered actions into toolbar and register them in actions and input maps
        final List<Action> newActions = expandActionList(this.actions);
        // The toolbar is filled only in external mode, and it always starts with the preference
        // action. An internal frame keeps it hidden.
        if (externalized) {
            framePanel.getToolBar().add(DesktopManager.getInstance().getPreferenceAction());
            for (final Action action : newActions) {
                // A missing toggle or selected value counts as false.
                final boolean isToggle = action.getValue(DesktopManager.ACTION_KEY_TOGGLE) != null && (Boolean) action.getValue(DesktopManager.ACTION_KEY_TOGGLE);
                final boolean toggleActionSelected = action.getValue(DesktopManager.ACTION_KEY_SELECTED) != null && (Boolean) action.getValue(DesktopManager.ACTION_KEY_SELECTED);

                // if the action contains subactions, add a little separator on the toolbar to split them for better visibility
                if(action.getValue(DesktopManager.ACTION_KEY_SUBACTIONS) != null) {
                   framePanel.getToolBar().addSeparator();
                }

                // Only actions published to the toolbar (alone or with the menu) get a button.
                // Other actions get only their key bindings.
                if (action.getValue(ActionPublicationDestination.KEY) == ActionPublicationDestination.MENU_AND_TOOLBAR
                        || action.getValue(ActionPublicationDestination.KEY) == ActionPublicationDestination.TOOLBAR) {

                    if (isToggle) {
                        final JToggleButton toggleButton = new JToggleButton();
                        // The controller is kept so that it is disposed on the next setActions
                        // call or on dispose.
                        final ToggleActionController ctrl = new ToggleActionController(toggleButton, action, toggleActionSelected);
                        toggleControllers.add(ctrl);
                        toggleButton.setAction(ctrl);
                        toggleButton.setText("");
                        toggleButton.putClientProperty(DesktopManager.HIDE_ACTION_TEXT_CLIENT_PROPERTY, Boolean.TRUE);
                        framePanel.getToolBar().add(toggleButton);

                    } else {
                        framePanel.getToolBar().add(action);
                    }
                }
            }
        }

        // Key bindings are registered in both modes, not just when the toolbar is shown. Actions
        // without an accelerator need no name. A duplicate name or keystroke throws after the
        // toolbar is rebuilt and earlier bindings of this call are in place, and no change event
        // is fired.
        for (final Action action : newActions) {
            final KeyStroke stroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
            final String name = (String) action.getValue(Action.NAME);
            if (stroke != null) {
                if (name == null) {
                    throw new IllegalArgumentException("Action " + action.toString() + " Must have a name if it has an accelerator key");
                } else {
                    if (framePanel.getActionMap().get(name) != null) {
                        throw new IllegalArgumentException("Duplicate action name " + name);
                    } else {
                        if (framePanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(stroke) != null) {
                            throw new IllegalArgumentException("Duplicate key stroke" + stroke.toString());
                        } else {
                            framePanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, name);
                            framePanel.getActionMap().put(name, action);
                        }
                    }
                }
            }
        }

        fireFrameActionsChanged();
    }

    /**
     * Set frame name
     *
     * @param aName the new name of the frame
     */
    public void setName(final String aName) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        name = aName;
        if (externalized) {
            if (externalFrame != null) {
                externalFrame.setName(name);
            }
        } else {
            if (internalFrame != null) {
                internalFrame.setName(name);
            }
        }
    }

    /**
     * Set frame title
     *
     * @param aTitle the new title of the frame
     */
    public void setTitle(final String aTitle) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        title = aTitle;
        if (externalized) {
            if (externalFrame != null) {
                externalFrame.setTitle(title);
            }
        } else {
            if (internalFrame != null) {
                internalFrame.setTitle(title);
                internalFrame.getDesktopIcon().setToolTipText(title);
            }
        }
    }

    /**
     * Set DMR ID
     *
     * @param dmrId the new DMR ID
     */
    public void setDmrId(final String dmrId) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        // A null or empty id clears the label.
        framePanel.getDmrLabel().setText((dmrId == null || dmrId.length() == 0) ? "" : ("DMR : " + dmrId));
    }

    public PreferenceKey<?> getDefaultPreferenceKey() {
        return defaultPreferenceKey;
    }

    public void setDefaultPreferenceKey(final PreferenceKey<?> defaultPreferenceKey) {
        // The comparison is by reference, so the event fires only when a different key object is
        // set, including null.
        if (defaultPreferenceKey != this.defaultPreferenceKey) {
            this.defaultPreferenceKey = defaultPreferenceKey;
            fireFrameDefaultPreferenceKeyChanged();
        }
    }

    /**
     * Set frame icon
     *
     * @param aIcon the new icon of the frame or null if the frame icon is to be removed
     */
    public void setIcon(ImageIcon aIcon) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        icon = aIcon;
        if (externalized) {
            if (externalFrame != null) {
                externalFrame.setIconImage(icon != null ? icon.getImage() : null);
            }
        } else {
            if (internalFrame != null) {
                internalFrame.setFrameIcon(icon);
            }
        }
    }

    /**
     * Set frame resizable property
     *
     * @param aResizable true if the frame can be resized, false otherwise
     */
    public void setResizable(final boolean aResizable) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        resizable = aResizable;
        if (externalized) {
            if (externalFrame != null) {
                externalFrame.setResizable(resizable);
            }
        } else {
            if (internalFrame != null) {
                internalFrame.setResizable(resizable);
            }
        }
    }

    /**
     * Set frame closable property
     *
     * @param aClosable true if the frame can be closed, false otherwise
     */
    public void setClosable(final boolean aClosable) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        closable = aClosable;
        // The flag is stored for an external frame too. frameClosingRequested enforces it for both
        // frame kinds.
        if (externalized) {
            if (externalFrame != null) {
                // closable property is not applied to the external frame
            }
        } else {
            if (internalFrame != null) {
                internalFrame.setClosable(closable);
            }
        }
    }

    /**
     * Get frame closable property
     *
     * @return true if the frame can be closed, false otherwise
     */
    public boolean isClosable() {
        return closable;
    }

    /**
     * Set frame maximizable property
     *
     * @param aMaximizable true iff the frame can be maximized, false otherwise
     */
    public void setMaximizable(final boolean aMaximizable) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (maximizable != aMaximizable) {
            maximizable = aMaximizable;
            // The frame is unmaximized before the capability is removed, so it cannot stay
            // maximized without a way back.
            if (!maximizable && isMaximized()) {
                setMaximized(false);
            }
            if (externalized) {
                if (externalFrame != null) {
                    // maximizable property is not applied to the external frame
                }
            } else {
                if (internalFrame != null) {
                    internalFrame.setMaximizable(maximizable);
                }
            }
        }
    }

    /**
     * Get frame maximizable property
     *
     * @return true iff the frame can be maximized, false otherwise
     */
    public boolean isMaximizable() {
        return maximizable;
    }

    /**
     * Set frame maximized propertiy
     *
     * @param aMaximized true if the frame must be maximized, false if the frame must be shown in normal state
     */
    public void setMaximized(final boolean aMaximized) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        // This reduces to !aMaximized || isMaximizable(). A request to maximize a non-maximizable
        // frame is silently ignored, and unmaximizing is always allowed.
        if (!aMaximized || (aMaximized && isMaximizable())) {
            maximized = aMaximized;
            if (externalized) {
                if (externalFrame != null) {
                    // Keep the other state bits and replace the maximization bits
                    externalFrame.setExtendedState((externalFrame.getExtendedState() & 0x19) | (maximized ? JFrame.MAXIMIZED_BOTH : 0));
                }
            } else {
                if (internalFrame != null) {
                    setInternalFrameMaximized(maximized);
                }
            }
        }
    }

    /**
     * Set frame iconifiable property
     *
     * @param aIconifiable true iff the frame can be iconified, false otherwise
     */
    public void setIconifiable(final boolean aIconifiable) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (iconifiable != aIconifiable) {
            iconifiable = aIconifiable;
            // The frame is deiconified before the capability is removed, so it cannot stay
            // iconified without a control to restore it.
            if (!iconifiable && isIconified()) {
                setIconified(false);
            }
            if (externalized) {
                if (externalFrame != null) {
                    // iconifiable property is not applied to the external frame
                }
            } else {
                if (internalFrame != null) {
                    internalFrame.setIconifiable(iconifiable);
                }
            }
        }
    }

    /**
     * Get frame iconifiable property
     *
     * @return true iff the frame can be iconified, false otherwise
     */
    public boolean isIconifiable() {
        return iconifiable;
    }

    /**
     * Set frame iconified property
     *
     * @param aIconified true if the frame must be iconified, false if the frame must be shown in normal state
     */
    public void setIconified(final boolean aIconified) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        // A request to iconify a non-iconifiable frame is ignored, and deiconifying is always
        // allowed.
        if (!aIconified || (aIconified && isIconifiable())) {
            iconified = aIconified;
            if (externalized) {
                if (externalFrame != null) {
                    // Keep the other state bits and replace the iconification bit
                    externalFrame.setExtendedState((externalFrame.getExtendedState() & 0x1e) | (iconified ? JFrame.ICONIFIED : 0));
                }
            } else {
                if (internalFrame != null) {
                    setInternalFrameIconified(iconified);
                }
            }
            // If we deiconify, check the frame state after deiconifying process
            if (!iconified) {
                // The internal frame's deiconified event also runs this method once the queued
                // change takes effect. For an internal frame it may therefore run twice.
                setupDeiconifiedFrame();
            }
        }
    }

    /**
     * Get frame maximized property
     *
     * @return a boolean indicating whether the frame is maximized or not
     */
    public boolean isMaximized() {
        return maximized;
    }

    /**
     * Get frame iconified property
     *
     * @return a boolean indicating whether the frame is iconified or not
     */
    public boolean isIconified() {
        return iconified;
    }

    /**
     * @return the defaultButton
     */
    public JButton getDefaultButton() {
        return defaultButton;
    }

    /**
     * @param defaultButton the defaultButton to set
     */
    public void setDefaultButton(final JButton defaultButton) {
        this.defaultButton = defaultButton;

        if (externalized) {
            if (externalFrame != null) {
                externalFrame.getRootPane().setDefaultButton(defaultButton);
            }
        } else {
            if (internalFrame != null) {
                internalFrame.getRootPane().setDefaultButton(defaultButton);
            }
        }
    }

    /**
     * Change externalized property
     *
     * @param aExternalized true iff the frame shall be externalized, false otherwise
     */
    public void setExternalized(final boolean aExternalized) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (externalized != aExternalized) {
            // This has to be read before disposeCurrentFrame nulls externalFrame. It only carries
            // the maximized state from external to internal mode. In the other direction,
            // createNewFrame builds the external state from the maximized flag.
            final boolean shouldMaximize = externalFrame != null && (externalFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) > 0;
            // Listeners are told before the old frame is disposed, so they can still reach it.
            fireFrameExternalizationChanging();
            disposeCurrentFrame();
            // The flag changes only after disposal, because disposeCurrentFrame chooses which
            // frame to dispose by the current flag.
            externalized = aExternalized;
            framePanel.setExternalized(externalized);
            createNewFrame();
            if (visible) {
                // reset visible property and set the new one
                visible = false;
                setVisible(true);
                if (shouldMaximize && internalFrame != null) {
                    setInternalFrameMaximized(true);
                }
            }
            fireFrameExternalizationChanged();
        }
    }

    /**
     * Change waiting property
     *
     * @param aWaiting true iff the frame is waiting for an event, false otherwise
     */
    public void setWaiting(final boolean aWaiting) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (waiting != aWaiting) {
            waiting = aWaiting;
            // -- Show progress bar (indeterminate) and disable some controls and cursor if waiting
            framePanel.getProgressBar().setIndeterminate(waiting);
            framePanel.getExternalizeButton().setEnabled(!waiting);
            final Cursor cursor = waiting ? new Cursor(Cursor.WAIT_CURSOR) : new Cursor(Cursor.DEFAULT_CURSOR);
            framePanel.setCursor(cursor);

            // --- Give le focus to the default button if any and avaiable
            if (!waiting && defaultButton != null) {
                // Focus goes back to the default button only when waiting ends.
                defaultButton.requestFocusInWindow();
            }

        }
    }

    /**
     * Reset the cursor to the given one (if not waiting)
     *
     * @param cursor the new Cursor
     */
    public void setCursor(final Cursor cursor) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        // While waiting, the cursor request is dropped, not remembered for later.
        if (!waiting) {
            framePanel.setCursor(cursor);
        }
    }

    /**
     * Get frame waiting property
     *
     * @return a boolean indicating whether the frame is in waiting mode or not
     */
    public boolean isWaiting() {
        return waiting;

    }

    /**
     * Dispose the frame content.
     * All actions will be cleared and frame is hidden.
     * Client is still responsible for this frame object even if listener is removed.
     */
    public void dispose() {
        if (disposed) {
            // Already disposed. Nothing to do
            return;
        }
        if (internalFrame != null || externalFrame != null) {
            // The current frame is disposed while framePanel still exists, because
            // disposeCurrentFrame clears its toolbar.
            disposeCurrentFrame();
        }

        // --- Dispose data members
        disposed = true;
        fireFrameDisposed();
        desktopManagerFrameListener = null;
        clientFrameListener = null;
        framePanel.getExternalizeButton().removeActionListener(externalizedActionListener);
        externalizedActionListener = null;
        framePopupListener = null;
        framePanel.dispose();
        framePanel = null;
        icon = null;
        actions.clear();
        disposeToggleControllers();
    }

    /**
     *  Dispose internal or external frame depending on current externalized flag
     */
    private void disposeCurrentFrame() {
        if (externalized) {
            if (externalFrame != null) {
                externalFrame.dispose();
                externalFrame.removeComponentListener(componentListener);
                externalFrame.removeWindowListener(externalFrameListener);
                // The toolbar is emptied when leaving external mode. setActions fills it again
                // only for external frames.
                framePanel.getToolBar().removeAll();
                externalFrame = null;

            }
        } else {
            if (internalFrame != null) {
                internalFrame.dispose();
                internalFrame.removeInternalFrameListener(internalFrameListener);
                internalFrame.removeComponentListener(componentListener);
                internalFrame.getDesktopIcon().removeComponentListener(iconifiedComponentListener);
                internalFrame = null;
            }
        }

    }


    /**
     *  Method to create a new frame depending on externalized property.
     *  Previously stored parameters are set to the new frame.
     */
    private void createNewFrame() {

        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (externalized) {
            externalFrame = new JFrame();
            // Closing must go through frameClosingRequested, which honours the closable flag and
            // the listeners. The window system must not close the frame on its own.
            externalFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            // Listener
            externalFrame.addWindowListener(externalFrameListener);
            externalFrame.addComponentListener(componentListener);


            // load the icon
            externalFrame.setIconImage(icon != null ? icon.getImage() : null);
            externalFrame.setResizable(resizable);
            externalFrame.setTitle(title);
            externalFrame.setName(name);

            // Add component to the frame content pane
            externalFrame.getContentPane().setLayout(new BorderLayout());
            externalFrame.getContentPane().add(framePanel, BorderLayout.CENTER);

            // Setup frame preferred size with stored values if available
            if (externalizedPosition != null) {
                externalFrame.setBounds(externalizedPosition);
                externalFrame.setPreferredSize(externalizedPosition.getSize());
            } else {
                externalFrame.setPreferredSize(getExternalFrameSize());
            }
            externalFrame.pack();

            // setup states
            externalFrame.setExtendedState((iconified ? JFrame.ICONIFIED : JFrame.NORMAL)|(maximized ? JFrame.MAXIMIZED_BOTH : JFrame.NORMAL));

            // Setup frame default push button
            if (defaultButton != null) {
                externalFrame.getRootPane().setDefaultButton(defaultButton);
            }

        } else {
            internalFrame = new JInternalFrame(title, true, true, true, true);
            internalFrame.setName(name);
            // A new frame starts hidden. Only setVisible shows it, based on the visible flag.
            internalFrame.setVisible(false);
            // This JFrame constant is the WindowConstants value that JInternalFrame also accepts.
            internalFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            // Listeners
            internalFrame.addInternalFrameListener(internalFrameListener);
            internalFrame.addComponentListener(componentListener);

            internalFrame.setFrameIcon(icon);
            internalFrame.setResizable(resizable);
            internalFrame.setClosable(closable);
            internalFrame.setMaximizable(maximizable);
            internalFrame.setIconifiable(iconifiable);
            internalFrame.getDesktopIcon().setToolTipText(title);
            internalFrame.getDesktopIcon().addComponentListener(iconifiedComponentListener);

            // setup frame layout and content pane
            internalFrame.getContentPane().setLayout(new BorderLayout());
            internalFrame.getContentPane().add(framePanel, BorderLayout.CENTER);

            // Setup frame preferred size with stored values if available
            if (internalizedPosition != null && !internalFrame.isMaximum()) {
                internalFrame.setBounds(internalizedPosition);
                internalFrame.setPreferredSize(internalizedPosition.getSize());
            } else if (internalizedPosition == null) {
                internalFrame.setPreferredSize(getInternalFrameSize());
            }
            internalFrame.pack();

            // Setup frame default push button
            if (defaultButton != null) {
                internalFrame.getRootPane().setDefaultButton(defaultButton);
            }
        }

        // Initialize actions (to update frame actions)
        setActions(actions);
    }

    /**
     * After deiconifying, force a small change of size of the internal frame
     * and restore its previous size, so that the frame is laid out again.
     * <b>WARNING HACK</b>
     */
    private void setupDeiconifiedFrame() {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (externalized) {
            if (externalFrame != null) {
                // nothing to do for the external frame
            }
        } else {
            if (internalFrame != null) {
                final Dimension size = internalFrame.getSize();
                // Growing the frame by one pixel and shrinking it back forces two resize events
                // and a new layout. Each event also rewrites currentSize through componentResized.
                internalFrame.setSize((int) (size.getWidth() + 1), (int) (size.getHeight() + 1));
                internalFrame.setSize((int) size.getWidth(), (int) size.getHeight());
            }
        }
    }

    /**
     * Set frame visibility
     *
     * @param aVisible a boolean indicating whether frame shall be visible or not
     */
    public void setVisible(boolean aVisible) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (visible != aVisible) {
            visible = aVisible;
            if (visible) {
                // The opening request is fired before the frame becomes visible.
                fireFrameOpeningRequested();
            }
            if (externalized) {
                if (externalFrame != null) {
                    externalFrame.setVisible(visible);
                }
            } else {
                if (internalFrame != null) {
                    internalFrame.setVisible(visible);
                }
            }
        }
    }

    /**
     * Get internal frame
     *
     * @return the internal frame (get can be null if frame is placed in external mode)
     */
    JInternalFrame getInternalFrame() {
        return internalFrame;
    }

    /**
     * Get external frame
     *
     * @return the external frame (get can be null if frame is placed in internal mode)
     */
    JFrame getExternalFrame() {
        return externalFrame;
    }

    /**
     * Get actions
     *
     * @return the actions handled by this frame
     */
    List<Action> getActions() {
        return actions;
    }

    /**
     * Return the position of the frame in the workspace
     *
     * @return WorkspacePosition the current position of the frame in the workspace
     */
    WorkspacePosition getPosition() {
        return position;
    }

    /**
     * Set the position of the frame in the workspace
     *
     * @param position the position to be associated to the frame
     */
    void setPosition(WorkspacePosition position) {
        this.position = position;
    }

    /**
     * Get visible property
     *
     * @return true iff the frame is visible, false otherwise
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Get the frame panel
     *
     * @return the panel containing the client component
     */
    public FramePanel getFramePanel() {
        return framePanel;
    }

    /**
     * Put the frame to the back level of the z-order.
     */
    public void toBack() {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (externalized) {
            if (externalFrame != null) {
                externalFrame.toBack();
            }
        } else {
            if (internalFrame != null) {
                internalFrame.toBack();
            }
        }
    }

    /**
     * Put the frame to the front level of the z-order.
     */
    public void toFront() {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (externalized) {
            if (externalFrame != null) {
                externalFrame.toFront();
            }
        } else {
            if (internalFrame != null) {
                internalFrame.toFront();
                if (!internalFrame.isSelected()) {
                    try {
                        // A vetoed selection is ignored, and the frame stays in front but
                        // unselected.
                        internalFrame.setSelected(true);
                    } catch (PropertyVetoException e1) {
                        // Ignored
                    }
                }
            }
        }
    }

    /**
     * Get frame bounds (position and size) relative to top size component (JDesktopPane or JFrame depending on frame externalization status)<br>
     *
     * @return the frame bounds (position and size) relative to top size component or null if frame is neither showing nor iconified
     */
    public Rectangle getBoundsOnScreen() {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        Point location = null;
        Dimension extent = null;
        if (externalized) {
            if (externalFrame != null) {
                if ((externalFrame.isShowing() || iconified)) {
                    // This returns the last recorded normal bounds, not the live bounds. The
                    // position defaults to (0,0), and the size is currentSize plus the
                    // decorations. With insets of 4 on each side and a toolbar height of 30, a
                    // 400x300 content size gives 408x338 externally and 408x308 internally.
                    location = externalizedPosition != null ? new Point(externalizedPosition.x, externalizedPosition.y) : new Point(0, 0);
                    extent = getExternalFrameSize();
                }
            }

        } else {
            if (internalFrame != null) {
                if ((internalFrame.isShowing() || iconified)) {
                    location = internalizedPosition != null ? new Point(internalizedPosition.x, internalizedPosition.y) : new Point(0, 0);
                    extent = getInternalFrameSize();
                }
            }
        }
        // The result is null when the frame is neither showing nor iconified. Callers such as
        // saveBoundsAndStates then skip saving.
        if (location == null || extent == null) {
            return null;
        } else {
            return new Rectangle(location.x, location.y, extent.width, extent.height);
        }
    }

    /**
     * Set frame bounds (position and size) relative to top size component (JDesktopPane or JFrame depending on frame externalization status)<br>
     *
     * @param aBounds frame bounds (position and size) relative to top size component
     */
    public void setBoundsOnScreen(Rectangle aBounds) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (externalized) {
            if (externalFrame != null) {
                // Verify Size and Frame Constraints
                final Rectangle boundsCopy = new Rectangle(aBounds);
                FrameAdapter.verifyBoundsOnScreenSFCT(boundsCopy);

                // Store external frame position for further reference
                externalizedPosition = boundsCopy;

                // Change Size
                final Dimension newSize = new Dimension(boundsCopy.width, boundsCopy.height);
                setExternalFrameSize(newSize);
                externalFrame.setLocation(boundsCopy.x, boundsCopy.y);
                externalFrame.setPreferredSize(newSize);
                externalFrame.pack();
            }

        } else {
            if (internalFrame != null) {
                // Verify Size and Frame Constraints
                final Rectangle boundsCopy = new Rectangle(aBounds);
                // An internal frame is checked against the size of the selected tab, with the
                // origin at (0,0), not against the screens.
                FrameAdapter.verifyBoundsInTabbedPaneSFCT(boundsCopy, DesktopManager.getInstance().getTabbedPane());

                // Store internal frame position for further reference
                internalizedPosition = boundsCopy;

                // Change Size
                final Dimension newSize = new Dimension(boundsCopy.width, boundsCopy.height);
                setInternalFrameSize(newSize);
                internalFrame.setLocation(boundsCopy.x, boundsCopy.y);
                internalFrame.setPreferredSize(newSize);
                internalFrame.pack();
            }
        }
    }

    /**
     * Get frame iconified position relative to top size component (JDesktopPane)<br>
     *
     * @return a Point representing the position of the frame
     */
    public Point getIconificationPositionOnScreen() {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        Point location = null;
        if (externalized) {
            // no iconification position in external mode (keep default)
        } else {
            if (internalFrame != null) {
                if ((internalFrame.isShowing() || iconified)) {
                    location = internalizedIconifiedPosition;
                }
            }
        }
        // A copy is returned, so callers cannot move the stored icon position.
        return location == null ? null : new Point(location.x, location.y);
    }

    /**
     * Set frame iconification position from top size component (JDesktopPane)<br>
     *
     * @param aPoint Point representing the position of the iconified frame or null to keep default position.
     */
    public void setIconifiedPositionOnScreen(Point aPoint) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (externalized) {
            // no iconification position in external mode (keep default)
        } else {
            if (internalFrame != null && aPoint != null) {

                // Verify Point and Frame Constraints
                final Rectangle boundsCopy = new Rectangle(aPoint.x, aPoint.y, 100, 25);
                FrameAdapter.verifyBoundsInTabbedPaneSFCT(boundsCopy, DesktopManager.getInstance().getTabbedPane());

                internalFrame.getDesktopIcon().setLocation(boundsCopy.getLocation());
            }
        }
    }

    /**
     * Set frame size
     *
     * @param w frame width
     * @param h frame height
     */
    public void setSize(int w, int h) {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        // The size is not checked against the screen or tab bounds. The stored content size
        // becomes this outer size minus the decorations.
        final Dimension newSize = new Dimension(w, h);
        if (externalized) {
            if (externalFrame != null) {
                setExternalFrameSize(newSize);
                externalFrame.setPreferredSize(newSize);
                externalFrame.pack();
            }
        } else {
            if (internalFrame != null) {
                setInternalFrameSize(newSize);
                internalFrame.setPreferredSize(newSize);
                internalFrame.pack();
            }
        }
    }

    /**
     * Return a boolean indication if the frame has been disposed.
     *
     * @return true iff the frame has been disposed
     */
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Return a boolean indication if the frame is externalized or not.
     *
     * @return an boolean indication
     */
    public boolean isExternalized() {
        return externalized;
    }

    /**
     * Verify the component bounds against the union of all screen bounds.
     * Negative sizes are made positive and the origin is moved if needed.
     *
     * @param aComponentBounds the component bounds to verify and transform
     */
    public static void verifyBoundsOnScreenSFCT(Rectangle aComponentBounds) {
        final GraphicsDevice[] graphicsDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // With no screen device the bounds are left unchanged. The union can include gaps between
        // monitors, so bounds in a gap still count as visible.
        if (graphicsDevices.length < 1) {
            return;
        }
        Rectangle fullScreenBounds = null;
        for (int j = 0; j < graphicsDevices.length ; j++) {
			Rectangle screenBounds = graphicsDevices[j].getDefaultConfiguration().getBounds();
			if (fullScreenBounds == null) {
			    fullScreenBounds = screenBounds;
			} else {
			    fullScreenBounds = fullScreenBounds.union(screenBounds);
			}
		}
		verifyBoundsSFCT(aComponentBounds, fullScreenBounds);
    }

    /**
     * Verify the component bounds against the tabbed pane bounds
     * (the selected component if any, the tabbed pane otherwise).
     * Negative sizes are made positive and the origin is moved if needed.
     *
     * @param aComponentBounds the component bounds to verify and transform
     * @param aTabbedPane      the JTabbedPane that contains the component
     */
    public static void verifyBoundsInTabbedPaneSFCT(Rectangle aComponentBounds, JTabbedPane aTabbedPane) {
        if (aTabbedPane.getSelectedComponent() != null) {
        	// new Rectangle(Dimension) sets the origin to (0,0), so internal bounds are compared
        	// in the coordinates of the tab content.
        	verifyBoundsSFCT(aComponentBounds, new Rectangle(aTabbedPane.getSelectedComponent().getSize()));
        } else {
        	verifyBoundsSFCT(aComponentBounds, new Rectangle(aTabbedPane.getSize()));
        }
    }

    /**
     * Verify the component bounds against the parent bounds.
     * <p/>
     * Width and height are made positive.
     * If not enough of the component lies inside the parent bounds, it is moved to the parent origin.
     *
     * @param aComponentBounds the component bounds to verify and transform
     * @param aParentBounds    the bounding rectangle to verify the component bounds against
     */
    private static void verifyBoundsSFCT(Rectangle aComponentBounds, Rectangle aParentBounds) {

        // Verify the width and height are not negative.
        // If they are negative change their sign and shift the origin appropriately.
        if (aComponentBounds.width < 0) {
            aComponentBounds.width = -aComponentBounds.width;
            // The width was made positive on the line above, so the origin moves left by that
            // amount. For example, x=100 and width=-30 become x=70 and width=30. The rectangle
            // then covers the same area.
            aComponentBounds.x -= aComponentBounds.width;
        }

        if (aComponentBounds.height < 0) {
            aComponentBounds.height = -aComponentBounds.height;
            aComponentBounds.y -= aComponentBounds.height;
        }

        // Verify the parent bounds intersects the component with given bounds
        // At least MINIMUM_VISIBLE_AREA_PERCENTAGE of the component area must lie inside the parent bounds,
        // or the top-left point is moved to its parent bounds origin
        boolean move_bounds = false;

        final Rectangle intersection = aParentBounds.intersection(aComponentBounds);
        // An empty or edge-only intersection (zero width or height) always moves the component.
        // Only the top-left corner is moved; the size is never reduced to fit the parent.
        if (intersection.width > 0 && intersection.height > 0) {
            // Example: a 400x300 component has area 120000, so 1% is 1200. An intersection of
            // 10x100 (1000) is below that, so the component is moved to the parent origin. An
            // intersection of 20x100 (2000) keeps it in place.
            final double area_component = aComponentBounds.width * aComponentBounds.height;
            final double area_intersection = intersection.width * intersection.height;
            if (area_intersection / area_component < MINIMUM_VISIBLE_AREA_PERCENTAGE) {
                move_bounds = true;
            }

        } else {
            move_bounds = true;
        }

        // Move the bounds top-left corner to the parent bounds top-left
        if (move_bounds) {
            aComponentBounds.x = aParentBounds.x;
            aComponentBounds.y = aParentBounds.y;
        }

    }


    /**
     * Process a close request coming from internal or external frame
     */
    private void frameClosingRequested() {
        // frame can be closed ?
        if (closable) {
            fireFrameClosingRequested();

            // Without a client listener, nobody else disposes the frame
            if (clientFrameListener == null) {
                // The closing request is fired before disposal, so listeners still see a live
                // frame.
                dispose();
            }
        }
    }

    /**
     * Identifies the desktop frame it is contained by. If it set externalized, the desktop contained is a JFrame
     * and if it is set internalized, the dektop contained is the desktop frame
     *
     * @return the (Desktop) frame component the FrameAdapter is contained in
     */
    public final Frame getTopmostFrame() {
        if (disposed) {
            throw new IllegalStateException("Frame disposed");
        }
        if (externalized) {
            // In external mode the adapter's own window is returned, otherwise the shared desktop
            // frame.
            return externalFrame;
        } else {
            return DesktopManager.getInstance().getDesktopFrame();
        }
    }

    /* ----------------------------------------------------------------------
     *  Event Handling
     * ---------------------------------------------------------------------- */

    // --- Actions have been changed for the frame
    private void fireFrameActionsChanged() {
        // The desktop manager listener is always notified first and must be non-null, and the
        // client listener is optional.
        desktopManagerFrameListener.frameActionsChanged(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameActionsChanged(this);
        }
    }

    private void fireFrameDefaultPreferenceKeyChanged() {
        desktopManagerFrameListener.frameDefaultPreferenceKeyChanged(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameDefaultPreferenceKeyChanged(this);
        }
    }

    // Activation
    private void fireFrameActivated() {
        desktopManagerFrameListener.frameActivated(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameActivated(this);
        }
    }

    // Closed
    private void fireFrameClosed() {
        desktopManagerFrameListener.frameClosed(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameClosed(this);
        }
    }

    // User wants to close
    private void fireFrameClosingRequested() {
        desktopManagerFrameListener.frameClosingRequested(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameClosingRequested(this);
        }
    }

    // Opening
    private void fireFrameOpeningRequested() {
        // Fire event
        desktopManagerFrameListener.frameOpeningRequested(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameOpeningRequested(this);
        }
    }

    // Deactivation
    private void fireFrameDeactivated() {
        desktopManagerFrameListener.frameDeactivated(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameDeactivated(this);
        }
    }

    // Disposed
    private void fireFrameDisposed() {
        desktopManagerFrameListener.frameDisposed(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameDisposed(this);
        }
    }

    // Externalization changed
    private void fireFrameExternalizationChanged() {
        desktopManagerFrameListener.frameExternalizationChanged(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameExternalizationChanged(this);
        }
    }

    // Externalization changing
    private void fireFrameExternalizationChanging() {
        desktopManagerFrameListener.frameExternalizationChanging(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameExternalizationChanging(this);
        }
    }

    // Frame moved
    private void fireFrameMoved(final Point newLocation) {
        // Fire event
        desktopManagerFrameListener.frameMoved(this, newLocation);
        if (clientFrameListener != null) {
            clientFrameListener.frameMoved(this, newLocation);
        }
    }

    // Opened
    private void fireFrameOpened() {
        desktopManagerFrameListener.frameOpened(this);
        if (clientFrameListener != null) {
            clientFrameListener.frameOpened(this);
        }
    }

    // Frame resized
    private void fireFrameResized(final Dimension newSize) {
        // Fire event
        desktopManagerFrameListener.frameResized(this, newSize);
        if (clientFrameListener != null) {
            clientFrameListener.frameResized(this, newSize);
        }
    }

    // Popup required
    private void firePopupToBeShown(final Component invoker, final Point location, final JPopupMenu popup) {
        // Fire event
        desktopManagerFrameListener.popupToBeShown(this, invoker, location, popup);
        if (clientFrameListener != null) {
            clientFrameListener.popupToBeShown(this, invoker, location, popup);
        }
    }

    /**
     * Set the timestamp at which this frame was last activated
     *
     * @param lastActivationTimestamp the last activation time stamp
     */
    void setLastActivationTimestamp(final long lastActivationTimestamp) {
        this.lastActivationTimestamp = lastActivationTimestamp;
    }

    long getLastActivationTimestamp() {
        return lastActivationTimestamp;
    }

    /**
     * Helper method to set the maximized state of an JInternalFrame
     *
     * @param aMaximized the new maximize state of the JInternalFrame
     */
    protected void setInternalFrameMaximized(final boolean aMaximized) {
        // Maximizing runs later on the event queue. The maximized flag is updated at once, but the
        // frame changes afterwards, and only if a frame still exists then.
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        try {
                            if (internalFrame != null) {
                                internalFrame.setMaximum(aMaximized);
                            }
                        } catch (PropertyVetoException e) {
                            // Ignored nothing to do
                        }
                    }
                }
        );

    }

    /**
     * Helper method to set the iconified state of an JInternalFrame
     *
     * @param aIconified the new iconified state of the JInternalFrame
     */
    protected void setInternalFrameIconified(final boolean aIconified) {
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        try {
                            if (internalFrame != null) {
                                // The icon location is saved and set again around setIcon, so that
                                // iconifying keeps the icon where it was last placed.
                                final Point location = internalFrame.getDesktopIcon().getLocation();
                                internalFrame.setIcon(aIconified);
                                internalFrame.setSelected(true);
                                internalFrame.getDesktopIcon().setLocation(location);
                            }
                        } catch (PropertyVetoException e) {
                            // Ignored nothing to do
                        }
                    }
                }
        );
    }

    /**
     * Capture the bounds and states of the frame and return them in a BoundsAndStates object.
     * @see selveria.cfmu.chmi.model.BoundsAndStates
     *
     * @return all states in a BoundsAndStates object.
     */
    public BoundsAndStates captureBoundsAndStates() {
        // The capture is kept so that saveBoundsAndStates with aCaptureFirst false can store it
        // later. It throws once the frame is disposed.
        lastBoundsAndStates = new BoundsAndStates();

        lastBoundsAndStates.setBounds(getBoundsOnScreen());
        lastBoundsAndStates.setIconificationPosition(getIconificationPositionOnScreen());
        lastBoundsAndStates.setStateExternalization(isExternalized());
        lastBoundsAndStates.setStateMaximization(isMaximized());
        lastBoundsAndStates.setStateIconification(isIconified());

        return lastBoundsAndStates;
    }

    /**
     * Save the frame bounds and states in the passed preference key.
     * The preference key must have the type PreferenceKey<BoundsAndStates>.
     * If the key was not registered, a new preference is registered. If it was previously set, only save the new value.
     * All states and bounds are captured on a call to this method.
     *
     * @param boundsAndStatePrefKey the preference key to save the bounds and states in
     */
    public void saveBoundsAndStates(PreferenceKey<BoundsAndStates> boundsAndStatePrefKey) {
        saveBoundsAndStates(boundsAndStatePrefKey, true);
    }

    /**
     * Save the frame bounds and states in the passed preference key.
     * The preference key must have the type PreferenceKey<BoundsAndStates>.
     * If the key was not registered, a new preference is registered. If it was previously set, only save the new value.
     *
     * @param boundsAndStatePrefKey the preference key to save the bounds and states in
     * @param aCaptureFirst if true a new bounds and states is captured, if false the last captured bounds and states are stored.
     */
    public void saveBoundsAndStates(PreferenceKey<BoundsAndStates> boundsAndStatePrefKey, boolean aCaptureFirst) {
       if (boundsAndStatePrefKey != null) {
            BoundsAndStates boundsAndStates = aCaptureFirst? captureBoundsAndStates(): lastBoundsAndStates;
            // Nothing is saved without bounds, for example while the frame is hidden. A key that
            // is not yet registered gets an empty BoundsAndStates as its default.
            if (boundsAndStates != null && boundsAndStates.getBounds() != null) {
                if (!PreferenceService.isRegistered(boundsAndStatePrefKey)) {
                    PreferenceService.registerPreference(new Preference<>(boundsAndStatePrefKey, new BoundsAndStates(), "", "",
                                                                      false, false, false, false, false));
                }
                PreferenceService.setValue(boundsAndStatePrefKey, boundsAndStates);
            }
        }
    }

    /**
     * Restore and change the current frame bounds and states from the passed preference key.
     * The preference key must have the type PreferenceKey<BoundsAndStates>
     * The key must have been registered in order to read the preference.
     *
     * @param boundsAndStatePrefKey the preference key to read the bounds and states from.
     */
    public void restoreBoundsAndStates(PreferenceKey<BoundsAndStates> boundsAndStatePrefKey) {
        if (boundsAndStatePrefKey != null) {
            if (PreferenceService.isRegistered(boundsAndStatePrefKey)) {
                // The preference is registered, restore it from pref service
                BoundsAndStates boundsAndStates = PreferenceService.getValue(boundsAndStatePrefKey);

                // A null stored value is accepted and restores nothing.
                restoreBoundsAndStates(boundsAndStates);
            }
        }
    }

    /**
     * Change the current frame bounds and states from the passed BoundsAndStates.
     *
     * @param aBoundsAndStates the bounds and states description.
     */
    public void restoreBoundsAndStates(BoundsAndStates aBoundsAndStates) {
        // Without stored bounds nothing at all is restored, not even the states.
        if (aBoundsAndStates != null && aBoundsAndStates.getBounds() != null) {
                // First restore externalization
                setExternalized(aBoundsAndStates.isStateExternalization());

                // Order of restoration: Externalized state => Bounds => Maximization => Iconification
                setBoundsOnScreen(aBoundsAndStates.getBounds());
                setIconifiedPositionOnScreen(aBoundsAndStates.getIconificationPosition());

                // Maximization is applied even when false, so a stored normal state unmaximizes
                // the frame.
                setMaximized(aBoundsAndStates.isStateMaximization());
                // Iconification is changed only when it differs, to avoid a needless deiconify
                // relayout.
                if (aBoundsAndStates.isStateIconification() != isIconified()) {
                    setIconified(aBoundsAndStates.isStateIconification());
                }
            }
    }

    /**
     * Calculate the internal frame current size taking into account the insets.
     * Used for getBoundsOnScreen / setBOundsOnScreen
     *
     * @return the current Size of the internal Frame
     */
    private Dimension getInternalFrameSize() {
        return new Dimension(currentSize.width + insets.left + insets.right,
                             currentSize.height + insets.top + insets.bottom);
    }


    /**
     * Calculate the external frame current size taking into account the insets.
     * Used for getBoundsOnScreen / setBOundsOnScreen
     *
     * @return the Size of the external Frame
     */
    private Dimension getExternalFrameSize() {
        return new Dimension(currentSize.width + insets.left + insets.right,
                             currentSize.height + insets.top + insets.bottom + toolbarHeight);
    }

    /**
     * Store the given size, taking insets into account.
     *
     * @param internalSize the size of the internal frame
     */
    private void setInternalFrameSize(Dimension internalSize) {
        // Dimension.setSize(double, double) rounds up, and the result can become negative when the
        // frame is smaller than its insets. Example: a 408x308 frame with insets of 4 stores
        // 400x300.
        currentSize.setSize(internalSize.getWidth() - insets.left - insets.right,
                            internalSize.getHeight() - insets.top - insets.bottom);
    }

    /**
     * Store the given size, taking insets and toolbar height into account.
     *
     * @param externalSize the size of the external frame
     */
    private void setExternalFrameSize(Dimension externalSize) {
        // The toolbar height is also removed because the external frame shows the toolbar.
        // Example: 408x338 with insets of 4 and a toolbar height of 30 stores 400x300.
        currentSize.setSize(externalSize.getWidth() - insets.left - insets.right,
                            externalSize.getHeight() - insets.top - insets.bottom - toolbarHeight);
    }
}
