/*
 * Builds a modal Swing dialog that shows the containers held by PreferenceService as a tree, with
 * the selected preference's description and formatted value on the right, and writes edits back
 * through PreferenceService. Selecting a tree leaf calls showPreference, which stores the
 * preference in the shared field selected and turns the value field and the Apply and Reset
 * buttons on only for editable ones. Apply, Reset, Reset all and Import each change values through
 * PreferenceService and then call showPreference again to refresh the view. The static show method
 * builds the dialog, selects a preference, packs it and blocks until Close hides it.
 */
package selveria.cfmu.chmi.preference;

import selveria.cfmu.chmi.preference.format.PreferenceFormatHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Enumeration;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The preferences dialog: the tree of the registered containers with their visible preferences; the selected
 * preference is shown with its description and its value, which can be edited (parsed with the preference's format)
 * or reset. All preferences can be reset, exported to and imported from a file.
 */
public class PreferenceDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JTree tree;

    private final JLabel titleLabel = new JLabel(" ");

    private final JTextArea descriptionArea = new JTextArea(3, 30);

    private final JTextField valueField = new JTextField(30);

    private final JLabel noteLabel = new JLabel(" ");

    private final JButton applyButton = new JButton("Apply");

    private final JButton resetButton = new JButton("Reset");

    /**
     * The preference shown on the right, or null when a container or nothing is selected; the
     * Apply and Reset listeners read it and depend on their buttons being disabled while it is
     * null.
     */
    private Preference<?> selected;

    /**
     * Shows the preferences dialog, modal, with the preference of the given key selected.
     *
     * @param parent the component the dialog is shown over, or null
     * @param key the key of the preference to select, or null
     */
    public static void show(Component parent, PreferenceKey<?> key) {
        // A Window parent becomes the owner itself, any other component lends its window ancestor,
        // and a null parent gives a dialog with no owner.
        Window owner = (parent instanceof Window) ? (Window) parent
                : (parent == null) ? null : SwingUtilities.getWindowAncestor(parent);
        PreferenceDialog dialog = new PreferenceDialog(owner);
        // Selecting fires the tree listener, which fills the fields before pack, so the dialog is
        // sized around the selected preference's text.
        dialog.select(key);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // With APPLICATION_MODAL this call blocks until Close hides the dialog; dispose then
        // releases it, so every call to show builds a fresh dialog and a fresh tree.
        dialog.setVisible(true);
        dialog.dispose();
    }

    private PreferenceDialog(Window owner) {
        super(owner, "Preferences", ModalityType.APPLICATION_MODAL);
        // createNode returns null when no container holds a visible preference, and the root check
        // in select copes with that case.
        tree = new JTree(createNode(PreferenceService.getRootContainer()));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // getRowCount grows as rows expand, so later passes also reach nested containers:
        // expanding the root at row 0 adds child A at row 1, which the next pass expands in turn.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // A cleared selection (null lead path) and a container node both lead to
                // showPreference(null), which empties and disables the right side.
                Object node = (e.getNewLeadSelectionPath() == null) ? null
                        : ((DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent()).getUserObject();
                showPreference((node instanceof Preference) ? (Preference<?>) node : null);
            }
        });

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        descriptionArea.setEditable(false);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        ActionListener applyListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Enter in the value field fires this same listener, and the check stops it from
                // applying while the button is disabled, that is, while nothing editable is
                // selected.
                if (applyButton.isEnabled()) {
                    apply();
                }
            }
        };
        applyButton.addActionListener(applyListener);
        valueField.addActionListener(applyListener);
        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reset is enabled only for an editable preference, so selected is non-null here;
                // showing it again displays the restored default.
                PreferenceService.reset(selected.getKey());
                showPreference(selected);
            }
        });

        JPanel valuePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        valuePanel.add(valueField);
        valuePanel.add(applyButton);
        valuePanel.add(resetButton);
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(valuePanel, BorderLayout.CENTER);
        southPanel.add(noteLabel, BorderLayout.SOUTH);
        JPanel preferencePanel = new JPanel(new BorderLayout(5, 5));
        preferencePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        preferencePanel.add(titleLabel, BorderLayout.NORTH);
        preferencePanel.add(new JScrollPane(descriptionArea), BorderLayout.CENTER);
        preferencePanel.add(southPanel, BorderLayout.SOUTH);

        JButton resetAllButton = new JButton("Reset all");
        resetAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                resetAll();
            }
        });
        JButton importButton = new JButton("Import...");
        importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importPreferences();
            }
        });
        JButton exportButton = new JButton("Export...");
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportPreferences();
            }
        });
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(resetAllButton);
        buttonPanel.add(importButton);
        buttonPanel.add(exportButton);
        buttonPanel.add(closeButton);

        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), preferencePanel),
                BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // The dialog opens with an empty right side and disabled controls until a preference is
        // selected.
        showPreference(null);
    }

    /** The node of a container with its visible preferences, or null when it shows none. */
    private static DefaultMutableTreeNode createNode(PreferenceContainer container) {
        // Recurses depth-first, adding child containers before the container's preferences, which
        // become leaves that allow no children. A subtree with nothing visible returns null and
        // its parent drops it: container A with only hidden preferences and no child containers
        // yields null and never appears in the tree.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(container);
        for (PreferenceContainer child : container.getContainerChilds()) {
            DefaultMutableTreeNode childNode = createNode(child);
            if (childNode != null) {
                node.add(childNode);
            }
        }
        for (Preference<?> preference : container.getPreferenceChilds()) {
            if (preference.isVisible()) {
                node.add(new DefaultMutableTreeNode(preference, false));
            }
        }
        return (node.getChildCount() == 0) ? null : node;
    }

    private void select(PreferenceKey<?> key) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        if (key == null || root == null) {
            return;
        }
        // The walk is breadth-first and stops at the first leaf whose key is equal; PreferenceKey
        // compares ids only. An unknown key leaves the tree with no selection.
        Enumeration<?> nodes = root.breadthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if ((node.getUserObject() instanceof Preference)
                    && ((Preference<?>) node.getUserObject()).getKey().equals(key)) {
                TreePath path = new TreePath(node.getPath());
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
                return;
            }
        }
    }

    private void showPreference(Preference<?> pref) {
        selected = pref;
        boolean editable = (pref != null) && pref.isEditable();
        titleLabel.setText((pref == null) ? " " : pref.getDisplayLabel());
        descriptionArea.setText((pref == null) ? "" : pref.getDescription());
        // A null value is shown as NOT_DEFINED; any other value is formatted with the same
        // per-preference format that apply parses with, so the text shown can be applied back
        // unchanged.
        valueField.setText((pref == null) ? "" : (pref.getValue() == null) ? PreferenceFormatHelper.NOT_DEFINED
                : PreferenceFormatHelper.getFormat(pref).format(pref.getValue()));
        valueField.setEditable(editable);
        applyButton.setEnabled(editable);
        resetButton.setEnabled(editable);
        // No selection gives a blank note, a read-only preference gives the cannot-be-changed
        // note, and an editable one needing a restart gives the log-on note. The single space
        // keeps the label's height so the layout does not jump.
        noteLabel.setText((pref == null) ? " " : !editable ? "This preference cannot be changed."
                : pref.isRestartNeeded() ? "A change takes effect at the next log-on." : " ");
    }

    @SuppressWarnings("unchecked")
    private void apply() {
        try {
            // A ParseException, or an IllegalArgumentException from parsing or from setValue, goes
            // to an error box and leaves the typed text for correction; other exceptions
            // propagate. The unchecked cast relies on the format returning a value of the key's
            // class.
            Object value = PreferenceFormatHelper.getFormat(selected).parseObject(valueField.getText());
            PreferenceService.setValue((PreferenceKey<Object>) selected.getKey(), value);
            showPreference(selected);
        } catch (ParseException | IllegalArgumentException e) {
            error("Invalid value for " + selected.getDisplayLabel() + ": " + e.getMessage());
        }
    }

    private void resetAll() {
        if (JOptionPane.showConfirmDialog(this, "Reset all preferences to their default values?", getTitle(),
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            PreferenceService.resetAll();
            // Only the shown preference needs refreshing, since any other preference is read
            // afresh when it is selected.
            showPreference(selected);
        }
    }

    private void importPreferences() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Try-with-resources closes the file on both success and failure, and showPreference
            // runs in both cases so the field matches the value held after the attempt.
            try (InputStream is = new FileInputStream(chooser.getSelectedFile())) {
                PreferenceService.importPreferences(is);
            } catch (Exception e) {
                error("Import failed: " + e.getMessage());
            }
            showPreference(selected);
        }
    }

    private void exportPreferences() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // FileOutputStream truncates an existing file, and a failure while opening or writing
            // is reported in an error box.
            try (OutputStream os = new FileOutputStream(chooser.getSelectedFile())) {
                PreferenceService.exportPreferences(os);
            } catch (Exception e) {
                error("Export failed: " + e.getMessage());
            }
        }
    }

    /**
     * The error box takes the dialog's title and is modal over the dialog.
     */
    private void error(String message) {
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
    }
}
