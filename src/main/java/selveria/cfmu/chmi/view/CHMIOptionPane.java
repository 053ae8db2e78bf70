package selveria.cfmu.chmi.view;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Option pane showing a primary text in bold over a secondary text.
 */
public final class CHMIOptionPane {

	private CHMIOptionPane() {
	}

	/**
	 * Shows a modal confirmation dialog.
	 * 
	 * @param parent the parent component, may be null
	 * @param primaryText the text shown in bold, one label a line
	 * @param secondaryText the text shown below, may be null or empty
	 * @param title the dialog title
	 * @param optionType a JOptionPane option type (DEFAULT_OPTION, YES_NO_OPTION, ...)
	 * @param messageType a JOptionPane message type (ERROR_MESSAGE, QUESTION_MESSAGE, ...)
	 * @return the JOptionPane choice (YES_OPTION, NO_OPTION, CLOSED_OPTION, ...)
	 */
	public static int showConfirmDialog(Component parent, String primaryText, String secondaryText, String title,
			int optionType, int messageType) {
		List<Object> message = new ArrayList<Object>();
		for (String line : String.valueOf(primaryText).split("\n")) {
			JLabel label = new JLabel(line);
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			message.add(label);
		}
		if (secondaryText != null && secondaryText.length() > 0) {
			// JOptionPane shows a string line by line
			message.add(" ");
			message.add(secondaryText);
		}
		return JOptionPane.showConfirmDialog(parent, message.toArray(), title, optionType, messageType);
	}
}
