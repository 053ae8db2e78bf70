package selveria.cfmu.chmi.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * White header panel. The bold primary text sits on the top row and the secondary text below it,
 * with the feedback icon to its left. A large icon on the right spans the rows. Each setter fires
 * a bound property change.
 */
public final class DialogHeader extends JPanel {

	public static final String PROPERTYNAME_FEEDBACK_ICON = "feedbackIcon";
	public static final String PROPERTYNAME_ICON = "icon";
	public static final String PROPERTYNAME_PRIMARY_TEXT = "primaryText";
	public static final String PROPERTYNAME_SECONDARY_TEXT = "secondaryText";
	
	private static final long serialVersionUID = 4028735568228324232L;
	
	private static final int INSETS_UNIT = 3;

	/**
	 * The feedback icon, or null if none
	 */
	private Icon feedbackIcon;
	
	private Icon icon;

	/**
	 * The dialog primary text
	 */
	private JLabel lblPrimaryText;
	
	/**
	 * The dialog secondary text
	 */
	private JTextArea txtSecondaryText;
	
	private JLabel lblIcon;
	
	private JLabel lblFeedbackIcon;
	
	/**
	 * The dialog instance.
	 */
	public DialogHeader() {
		build();
	}
	
	private void build() {
		// Top and left insets are doubled, giving 6, 6, 3, 3 pixels.
		Insets labelInsets = new Insets(2 * INSETS_UNIT, 2 * INSETS_UNIT, INSETS_UNIT, INSETS_UNIT);

		JPanel containerPanel = new JPanel();
		containerPanel.setOpaque(false);
		lblPrimaryText = new JLabel();
		lblPrimaryText.setFont(lblPrimaryText.getFont().deriveFont(Font.BOLD));
		// A read-only, non-focusable, transparent text area that wraps at word boundaries. Long
		// messages read like a multi-line label and cannot be tabbed into.
		txtSecondaryText = new JTextArea();
		txtSecondaryText.setEditable(false);
		txtSecondaryText.setWrapStyleWord(true);
		txtSecondaryText.setLineWrap(true);
		txtSecondaryText.setFocusable(false);
		txtSecondaryText.setOpaque(false);
		// Derived from the bold primary font back to plain, so both texts share family and size.
		txtSecondaryText.setFont(lblPrimaryText.getFont().deriveFont(Font.PLAIN));
		txtSecondaryText.setBackground(Color.WHITE);
		lblIcon = new JLabel();
		lblFeedbackIcon = new JLabel();
		
		setBackground(Color.WHITE);
		containerPanel.setLayout(new GridBagLayout());
		containerPanel.add(
				lblPrimaryText,
				new GridBagConstraints(
						0,
						0,
						3,
						1,
						1.0,
						0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL,
						labelInsets,
						0,
						0));
		// Starts at column 1 and is indented 10 units (30 pixels) to leave column 0 for the
		// feedback icon.
		containerPanel.add(
				txtSecondaryText,
				new GridBagConstraints(
						1,
						1,
						2,
						1,
						1.0,
						0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL,
						new Insets(
								INSETS_UNIT,
								10 * INSETS_UNIT,
								INSETS_UNIT,
								INSETS_UNIT),
						0,
						0));
		containerPanel.add(
				lblFeedbackIcon,
				new GridBagConstraints(
						0,
						1,
						1,
						1,
						1.0,
						0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		// A gridheight of 3 keeps the icon beside both text rows. The 60-pixel left inset
		// separates it from the text.
		containerPanel.add(
				lblIcon,
				new GridBagConstraints(
						3,
						0,
						1,
						3,
						0.0,
						0.0,
						GridBagConstraints.EAST,
						GridBagConstraints.NONE,
						new Insets(
								INSETS_UNIT,
								20 * INSETS_UNIT,
								INSETS_UNIT,
								INSETS_UNIT),
						0,
						0));

		setLayout(new BorderLayout());
		add(containerPanel, BorderLayout.NORTH);
	}
	
	/**
	 * Get the feedback icon for this dialog.
	 * @return The feedback icon, or null if no icon is defined.
	 */
	public final Icon getFeedbackIcon () {
		return feedbackIcon;
	}
	
	/**
	 * Set the feedback icon for this dialog.
	 * @param icon The feedback icon.
	 */
	public final void setFeedbackIcon (Icon icon) {
		// The old value is read before the field is assigned, so listeners receive the previous
		// icon.
		lblFeedbackIcon.setIcon(icon);
		lblFeedbackIcon.setText(null);
		final Icon oldValue = getFeedbackIcon();
		this.feedbackIcon = icon;
		firePropertyChange(
				DialogHeader.PROPERTYNAME_FEEDBACK_ICON,
				oldValue,
				icon);
	}

	public final Icon getIcon() {
		return icon;
	}
	
	public final void setIcon(Icon icon) {
		lblIcon.setIcon(icon);
		lblIcon.setText(null);
		final Icon oldValue = getIcon();
		this.icon = icon;
		firePropertyChange(
				DialogHeader.PROPERTYNAME_ICON,
				oldValue,
				icon);
	}

	/**
	 * Get the primary text for this dialog.
	 * @return The primary text, or null if no text is defined.
	 */
	public final String getPrimaryText () {
		return lblPrimaryText.getText();
	}
	
	/**
	 * Set the primary text for this dialog.<BR>
	 * This added to the title text produces a "Label look".
	 * @param text The primary text, or null to remove the current text.
	 */
	public final void setPrimaryText (String text) {
		// The old value is taken from the label before it changes. firePropertyChange sends
		// nothing when the old and new values are equal.
		final String oldValue = getPrimaryText();
		lblPrimaryText.setText(text);
		firePropertyChange(
				DialogHeader.PROPERTYNAME_PRIMARY_TEXT,
				oldValue,
				text);
	}
	
	/**
	 * Get the secondary text for this dialog.
	 * @return The secondary text.
	 */
	public final String getSecondaryText () {
		return txtSecondaryText.getText();
	}
	
	/**
	 * Set the secondary text for this dialog.<BR>
	 * This added to the primary text produces a "Label look".
	 * @param text The secondary text, or null to remove the current text.
	 */
	public final void setSecondaryText (String text) {
		final String oldValue = getSecondaryText();
		this.txtSecondaryText.setText(text);
		firePropertyChange(
				DialogHeader.PROPERTYNAME_SECONDARY_TEXT,
				oldValue,
				text);
	}

}
