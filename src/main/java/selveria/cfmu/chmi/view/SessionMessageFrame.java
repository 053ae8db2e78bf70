package selveria.cfmu.chmi.view;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A small frame showing one message to the user while no desktop is there yet (log-on progress).
 */
public class SessionMessageFrame extends JFrame {

	private static final long serialVersionUID = -1865233826451781452L;

	private final JLabel label;

	/**
	 * Constructor.
	 * 
	 * @param text the message shown
	 */
	public SessionMessageFrame(String text) {
		super("CHMI");
		label = new JLabel(text, SwingConstants.CENTER);
		getContentPane().add(label, BorderLayout.CENTER);
		setSize(250, 100);
		setLocationRelativeTo(null);
	}

	public void setText(String text) {
		label.setText(text);
	}
}
