package selveria.cfmu.chmi.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A tool bar button with an arrow next to it opening a menu. The button itself runs the menu item named by the
 * "default" value of its action, or opens the menu when that value names no enabled item.
 */
public class DropDownButton extends JPanel {

	private static final long serialVersionUID = 7409325522467211470L;

	private final JButton mainButton;

	private final JPopupMenu menu = new JPopupMenu();

	/**
	 * Constructor.
	 * 
	 * @param mainButton the button, whose action may name the default menu item in its "default" value
	 */
	public DropDownButton(JButton mainButton) {
		super(new BorderLayout());
		this.mainButton = mainButton;
		JButton arrowButton = new BasicArrowButton(SwingConstants.SOUTH);
		arrowButton.setPreferredSize(new Dimension(12, mainButton.getPreferredSize().height));
		arrowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showMenu();
			}
		});
		mainButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runDefault();
			}
		});
		add(mainButton, BorderLayout.CENTER);
		add(arrowButton, BorderLayout.EAST);
		setOpaque(false);
	}

	public JPopupMenu getMenu() {
		return menu;
	}

	@Override
	public Dimension getMaximumSize() {
		// do not stretch in a tool bar
		return getPreferredSize();
	}

	private void runDefault() {
		Action action = mainButton.getAction();
		Object defaultName = action != null ? action.getValue("default") : null;
		for (Component c : menu.getComponents()) {
			if (c instanceof JMenuItem && c.isEnabled() && defaultName != null && defaultName.equals(((JMenuItem) c).getText())) {
				((JMenuItem) c).doClick(0);
				return;
			}
		}
		showMenu();
	}

	private void showMenu() {
		menu.show(this, 0, getHeight());
	}
}
