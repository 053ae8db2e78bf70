/*
 * Lays out a dialog in one column: a header, a separator, a content component, a second separator
 * and a button bar. The layout is built once, on the first call to setVisible or buildUI, so
 * subclasses must set the main panel and button bar before then; after that, the setters for these
 * two are ignored. The icon and text setters pass their values to the DialogHeader and fire
 * property change events. If no button bar is set, a centred bar with one Close button that
 * disposes the dialog is used.
 */
package selveria.cfmu.chmi.view;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class StandardDialog
    extends JDialog
{
    private static final long serialVersionUID = -8188501429249300288L;

    private DialogHeader header;
    private JPanel buttonBar;
    private JComponent mainPanel;
    /**
     * Becomes true when buildUI has laid out the dialog, and is never reset.
     */
    private boolean build;
    
    public StandardDialog()
    {
        // Dialogs start non-modal; subclasses can call setModal.
        super((Frame)null, "", false);
        header = new DialogHeader();
        build = false;
    }
    
    public StandardDialog(Frame owner)
    {
        super(owner, "", false);
        header = new DialogHeader();
        build = false;
    }

    public StandardDialog(Dialog owner)
    {
        super(owner, "", false);
        header = new DialogHeader();
        build = false;
    }

    /* (non-Javadoc)
     * @see java.awt.Window#setVisible(boolean)
     */
    public final void setVisible(boolean visible)
    {
        // Runs on every call, including hiding, but buildUI returns at once after the first build.
        buildUI();
        
        super.setVisible(visible);
    }

    /**
     * Lays out header, content panel and button bar; only done once.
     */
    public final void buildUI()
    {
        if (isBuild())
        {
            return;
        }
        
        final JPanel containerPanel = new JPanel();
        containerPanel.setOpaque(false);
        containerPanel.setLayout(new GridBagLayout());
        
        // Every row fills the width, but only the content row has a vertical weight, so it takes
        // all extra height when the dialog is resized.
        containerPanel.add(header, new GridBagConstraints
                           (0, 0, 1, 1, 1.0, 0.0, 
                            GridBagConstraints.WEST, 
                            GridBagConstraints.HORIZONTAL, 
                            new Insets(0, 0, 0, 0), 0, 0));

        // The 20-pixel bottom inset sets the gap between the header and the content.
        containerPanel.add(new JSeparator(), new GridBagConstraints
                           (0, 1, 1, 1, 1.0, 0.0, 
                            GridBagConstraints.WEST, 
                            GridBagConstraints.HORIZONTAL, 
                            new Insets(0, 0, 20, 0), 0, 0));

        // The createContentPanel hook lets subclasses supply a different component; by default it
        // returns the main panel, or an empty JPanel if none was set.
        containerPanel.add(createContentPanel(), new GridBagConstraints
                           (0, 2, 1, 1, 1.0, 1.0, 
                            GridBagConstraints.WEST, 
                            GridBagConstraints.BOTH, 
                            new Insets(10, 10, 10, 10), 0, 0));
        
        containerPanel.add(new JSeparator(), new GridBagConstraints
                           (0, 3, 1, 1, 1.0, 0.0, 
                            GridBagConstraints.WEST, 
                            GridBagConstraints.HORIZONTAL, 
                            new Insets(0, 0, 10, 0), 0, 0));

        // If no bar was set, getButtonBar creates the default one with a Close button at this
        // point.
        containerPanel.add(getButtonBar(), new GridBagConstraints
                           (0, 4, 1, 1, 1.0, 0.0, 
                            GridBagConstraints.WEST, 
                            GridBagConstraints.HORIZONTAL, 
                            new Insets(10, 0, 10, 10), 0, 0));

        // A GridLayout with its default single cell makes the container panel fill the whole
        // content pane.
        getContentPane().setLayout(new GridLayout());
        getContentPane().add(containerPanel);
        
        build = true;
    }
    
    /**
     * This method allows to overload the {@link JDialog} content pane without
     * modifying the standard layout.
     * @return The container to use as the dialog content pane
     */
    protected JComponent createContentPanel()
    {
        return getMainPanel();
    }

    /**
     * @return the buttonBar
     */
    public final JPanel getButtonBar()
    {
        // Created only when needed, so a bar set through setButtonBar before the build is never
        // replaced.
        if (buttonBar == null)
        {
            this.buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
            buttonBar.add(new JButton(new CloseAction()));
        }
        return buttonBar;
    }

    /**
     * @param buttonBar the buttonBar to set
     */
    public final void setButtonBar(JPanel buttonBar)
    {
        // After the build the container already holds the old bar, so a new one would never be
        // shown.
        if (isBuild())
        {
            return;
        }
        this.buttonBar = buttonBar;
    }

    /**
     * @return the mainPanel
     */
    public final JComponent getMainPanel()
    {
        if (this.mainPanel == null)
        {
            this.mainPanel = new JPanel();
        }
        return mainPanel;
    }
    
    /**
     * @param mainPanel the mainPanel to set
     */
    public final void setMainPanel(JComponent mainPanel)
    {
        if (isBuild())
        {
            return;
        }
        this.mainPanel = mainPanel;
    }

    public final Icon getFeedbackIcon()
    {
        return header.getFeedbackIcon();
    }

    public final void setFeedbackIcon(Icon feedbackIcon)
    {
        header.setFeedbackIcon(feedbackIcon);
    }

    /**
     * @return the icon
     */
    public final Icon getIcon()
    {
        return header.getIcon();
    }

    /**
     * @param icon the icon to set
     */
    public final void setIcon(Icon icon)
    {
        // The old value is read before the header changes so that listeners receive both the old
        // and the new icon.
        Icon oldIcon = getIcon();
        header.setIcon(icon);
        firePropertyChange("icon", oldIcon, icon);
    }

    /**
     * @return the primaryText
     */
    public final String getPrimaryText()
    {
        return header.getPrimaryText();
    }

    /**
     * @param primaryText the primaryText to set
     */
    public final void setPrimaryText(String primaryText)
    {
        final String oldPrimaryText = getPrimaryText();
        header.setPrimaryText(primaryText);
        firePropertyChange("primaryText", oldPrimaryText, primaryText);
    }

    /**
     * @return the secondaryText
     */
    public final String getSecondaryText()
    {
        return header.getSecondaryText();
    }

    /**
     * @param secondaryText the secondaryText to set
     */
    public final void setSecondaryText(String secondaryText)
    {
        final String oldSecondaryText = getSecondaryText();
        header.setSecondaryText(secondaryText);
        firePropertyChange("secondaryText", oldSecondaryText, secondaryText);
    }

    /**
     * @return the build
     */
    protected final boolean isBuild()
    {
        return build;
    }

    /**
     * Default {@link javax.swing.Action} for closing the dialog.
     */
    protected class CloseAction
        extends AbstractAction
    {
        private static final long serialVersionUID = 4249143581984668171L;

        /**
         * Constructor
         */
        public CloseAction()
        {
            // Sets the button text to "Close" and its action command to "OK".
            putValue(Action.NAME, "Close");
            putValue(Action.ACTION_COMMAND_KEY, "OK");
        }
        
        public void actionPerformed(ActionEvent event)
        {
            // Disposing the window frees its resources, whereas RoleDomainSelectionDialog only
            // hides itself.
            dispose();
        }
    }
}
