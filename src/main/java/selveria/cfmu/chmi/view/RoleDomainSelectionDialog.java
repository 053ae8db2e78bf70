/*
 * Shows a modal dialog in which the user picks one role and one of that role's domain IDs from a
 * map of roles to domain lists. The constructor turns the map into role entries sorted by label,
 * builds the two lists and the Start and Exit actions, then fills the StandardDialog header, main
 * panel and button bar. Picking a role refills the domain list and selects its first domain, and
 * Start is enabled only while both lists have a selection. Start stores a RoleDomain and Exit or
 * closing the window clears it; both then hide the dialog, so a caller reads getSelectedRoleDomain
 * once setVisible(true) returns.
 */
package selveria.cfmu.chmi.view;

import selveria.cfmu.chmi.model.RoleDomain;
import selveria.cfmu.common.iem.UserRole;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog to choose a role and domain ID.
 */
public class RoleDomainSelectionDialog
    extends StandardDialog
    implements ListSelectionListener
{
    private static final long serialVersionUID = 1L;

    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    private JList<Object> jlRoles, jlDomains;
   
    private Action startAction, exitAction;
   
    /**
     * Null until Start is pressed and set back to null by cancel, so a null result means the user
     * made no choice.
     */
    private RoleDomain selectedRoleDomain; 
    
    /** the model is an array of roles with their domain IDs */
    private ChmiRoleDomains[] chmiRoleDomains;
    
    /**
     * Constructor
     */
    public RoleDomainSelectionDialog(final Frame parent,
                                     Map<UserRole, List<String>> domainsForRole)
    {
        super(parent);

        // The order matters: initControls builds jlRoles from chmiRoleDomains, and initUI puts
        // jlRoles and the two actions into panels and buttons, so each step needs the one before
        // it.
        chmiRoleDomains = initModel(domainsForRole);        
        initControls();
        initUI(parent);
    }

    /**
     * Makes one entry per map key, holding the role key, a "name (key)" label, the description and
     * the domains as an array, then sorts the entries by label.
     */
    private ChmiRoleDomains[] initModel(Map<UserRole, List<String>> domainsForRole)
    {
        final Collection<UserRole> roles = domainsForRole.keySet();
        final ChmiRoleDomains[] result = new ChmiRoleDomains[roles.size()];
        
        int i = 0;
        for (UserRole role : roles)
        {
            final List<String> domainsList = domainsForRole.get(role);
            // The shared empty array only tells toArray the element type; for a non-empty list
            // toArray returns a new String[] of the list's size.
            String[] domains = domainsList.toArray(EMPTY_STRING_ARRAY);
            result[i++] = new ChmiRoleDomains(role.getKey(), role.getName(), role.getDescription(), domains);
        }
            
        // Sorting uses ChmiRoleDomains.compareTo, which compares labels, so "Admin (A)" is listed
        // before "Operator (O)".
        Arrays.sort(result);
        return result;
    }
    
    /**
     * Initializes all buttons, fields, etc.
     */
    private void initControls()
    {
        startAction = new AbstractAction("Start")
        {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e)
            {
                setEnabled(false); // prevent multiple concurrent executions
                start();
            }
        };

        exitAction = new AbstractAction("Exit")
        {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        };
        
        jlRoles = new JList<Object>(chmiRoleDomains)
        {
            private static final long serialVersionUID = 1432067082595018203L;

            @Override
            public String getToolTipText(MouseEvent event)
            {
                // Tool tip text depends on which item is below the mouse pointer
                int index = locationToIndex(event.getPoint());
                // locationToIndex returns -1 when the list is empty, and a null tooltip shows
                // nothing.
                if (index < 0)
                {
                    return null;
                }
                ChmiRoleDomains item = (ChmiRoleDomains)getModel().getElementAt(index);
                return item.getDescription();
            }
        };
        
        jlRoles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One listener serves both lists; valueChanged tells them apart by the event source.
        jlRoles.addListSelectionListener(this);

        jlDomains = new JList<>();
        jlDomains.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jlDomains.addListSelectionListener(this);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                cancel();
            }
        });

        // Selecting the first role fires valueChanged, which fills and selects the domains. The
        // explicit domainSelected call covers the cases where no domain event fires, such as an
        // empty map or a first role with no domains, and turns Start off there.
        jlRoles.setSelectedIndex(0);
        domainSelected();
    }

    /**
     * Initializes user interface like layout, etc.
     */
    private void initUI(final Frame parent)
    {
        setTitle("User Configuration");
        setPrimaryText("Configuration Server");
        setSecondaryText("Select a user role and a domain");
        
        final ImageIcon loginIcon = ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_LOGIN_GIF);
        setIcon(loginIcon);
        
        // Build main panel
        JScrollPane spRoles = new JScrollPane(jlRoles);
        spRoles.setBorder(BorderFactory.createTitledBorder("Roles"));
      
        JScrollPane spDomains = new JScrollPane(jlDomains);
        spDomains.setBorder(BorderFactory.createTitledBorder("Domain IDs"));

        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, spRoles, spDomains);
        splitPane.setBorder(null);
        
        // set divider locations
        this.addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent event)
            {
                // A proportional divider location only takes effect once the split pane has a
                // size, so it is set when the window first opens.
                splitPane.setDividerLocation(0.5);
            }
        });
        
        setMainPanel(splitPane);

        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        final JButton startButton = new JButton(startAction);
        buttonPanel.add(startButton);
        buttonPanel.add(new JButton(exitAction));
        setButtonBar(buttonPanel);
        // Pressing Enter runs the Start action.
        getRootPane().setDefaultButton(startButton);

        jlRoles.requestFocusInWindow();
        
        setSize(600, 400);
        setModal(true);
        setLocationRelativeTo(parent);
        // Closing the window only calls the windowClosing listener, which cancels and hides the
        // dialog instead of disposing it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // Events that are part of a selection still in progress are skipped, so the domain list is
        // refilled only once.
        if (!e.getValueIsAdjusting())
        {
            if (e.getSource() == jlRoles)
            {
                final ChmiRoleDomains selectedRole = (ChmiRoleDomains)jlRoles.getSelectedValue();
                // With no role selected the empty array clears the domain list.
                final String[] domains = (selectedRole == null ? EMPTY_STRING_ARRAY : selectedRole.getDomains());
                setDomains(domains);
            }
            else if (e.getSource() == jlDomains)
            {
                domainSelected();
            }
        }
    }
    
    /**
     * Shows the given domain IDs and selects the first one
     */
    private void setDomains(Object[] domains)
    {
        jlDomains.setListData(domains);
        // Selecting the first domain fires a jlDomains event, which enables Start through
        // domainSelected. An empty list gets no selection, so Start stays off.
        if (domains.length > 0)
            jlDomains.setSelectedIndex(0);
    }

    /**
     * A domain ID has been selected
     */
    private void domainSelected()
    {
        // Both lists need a selection. For example, a role with no domain IDs leaves jlDomains
        // unselected, so Start is disabled.
        startAction.setEnabled(jlRoles.getSelectedValue() != null && jlDomains.getSelectedValue() != null);
    }
    
    /**
     * @return the selectedRoleDomain
     */
    public RoleDomain getSelectedRoleDomain()
    {
        return selectedRoleDomain;
    }

    /**
     * Runs only from the Start action, which is enabled only while both lists have a selection, so
     * both selected values are non-null.
     */
    private void start()
    {
        final ChmiRoleDomains role = (ChmiRoleDomains)jlRoles.getSelectedValue();
        final String domain = (String)jlDomains.getSelectedValue();
        selectedRoleDomain = new RoleDomain(role.getKey(), domain);
        
        // Hiding the modal dialog returns control to the code that showed it.
        setVisible(false);
    }
    
    private void cancel()
    {
        selectedRoleDomain = null;
        setVisible(false);
    }
    
    /**
     * A role and the list of possible domain IDs for the role
     */
    private class ChmiRoleDomains
        implements Comparable<ChmiRoleDomains> 
    {
        private String key;
        private String nameAndKey;
        private String description;
        private String[] domains;
        /**
         * Domains are sorted on the first getDomains call, in place in the array passed to the
         * constructor.
         */
        private boolean domainsSorted;
        
        public ChmiRoleDomains(String key, String name, String description, String[] domains)
        {
            this.key = key;
            // For example, name "Operator" and key "OP" give "Operator (OP)", which is both the
            // list text and the sort key.
            this.nameAndKey = name + " (" + key + ")";
            this.description = description;
            this.domains = domains;
        }
        
        public String getKey()
        {
            return key;
        }

        public String getDescription()
        {
            return description;
        }

        public String[] getDomains()
        {
            if (!domainsSorted)
            {
                domainsSorted = true;
                Arrays.sort(domains);
            }
            return domains;
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            return nameAndKey;
        }

        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(ChmiRoleDomains o)
        {
            // Ordering is by label text, so entries with the same name are ordered by their keys.
            return nameAndKey.compareTo(o.nameAndKey);
        }
    }
}
