/*
 * Checks that a maximized MaximizableTabbedPane keeps only the selected workspace as its single
 * shown child: selecting another tab swaps that child in, and removing the shown workspace puts
 * the remaining one back while the tab pane drops its tab.
 */
package selveria.cfmu.chmi.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.swing.JDesktopPane;

import org.junit.Test;

public class MaximizableTabbedPaneTest {

  private final MaximizableTabbedPane pane = new MaximizableTabbedPane();

  private final JDesktopPane first = new JDesktopPane();

  private final JDesktopPane second = new JDesktopPane();

  @Test
  public void selectingOrRemovingWhileMaximizedKeepsTheSelectedWorkspaceAlone() {
    pane.addTab("One", first);
    pane.addTab("Two", second);
    pane.setSelectedComponent(first);
    pane.setMaximized(true);

    // Once maximized, getComponent(0) is the workspace shown alone, so a selection change must
    // replace it there.
    pane.setSelectedComponent(second);
    assertSame(second, pane.getComponent(0));
    assertEquals("Two", pane.getSelectedTitle());

    // The removed workspace was the one shown, so the pane falls back to the only workspace left.
    pane.removeComponent(second);
    assertSame(first, pane.getComponent(0));
    assertEquals(1, pane.getTabPane().getTabCount());
    assertFalse(pane.isAncestorOf(second));
  }
}
