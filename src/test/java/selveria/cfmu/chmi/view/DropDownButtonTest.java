/*
 * Wraps a plain button in a DropDownButton whose menu holds two actions that record their names,
 * shows it in a frame, and checks that a click on the button opens the menu without running any
 * item.
 */
package selveria.cfmu.chmi.view;

import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DropDownButtonTest {

	/**
	 * Names of the menu actions that ran; it stays empty unless an item fires.
	 */
	private final List<String> run = new ArrayList<String>();

	/**
	 * The wrapped button's own action, which does nothing.
	 */
	private final AbstractAction printSpecial = new AbstractAction("Print Special") {
		public void actionPerformed(ActionEvent e) {
		}
	};

	private JButton button;

	private DropDownButton dropDown;

	private JFrame frame;

	@Before
	public void setUp() {
		button = new JButton(printSpecial);
		dropDown = new DropDownButton(button);
		for (String name : new String[] { "Container", "Workspace" }) {
			dropDown.getMenu().add(new AbstractAction(name) {
				public void actionPerformed(ActionEvent e) {
					run.add((String) getValue(NAME));
				}
			});
		}
		frame = new JFrame();
		frame.add(dropDown);
		frame.pack();
		// The frame is shown because a Swing popup menu needs its invoker on screen.
		frame.setVisible(true);
	}

	@After
	public void tearDown() {
		frame.dispose();
	}

	@Test
	public void buttonOpensTheMenuWithoutDefault() {
		// A press time of 0 fires the click at once.
		button.doClick(0);
		assertTrue(run.isEmpty());
		assertTrue(dropDown.getMenu().isVisible());
	}
}
