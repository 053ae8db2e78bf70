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
  public void maximizedShowsTheSelectedWorkspaceAloneAndRestoreGivesItsTabBack() {
    pane.addTab("One", first);
    pane.addTab("Two", second);
    pane.setSelectedComponent(second);

    pane.setMaximized(true);
    assertEquals(1, pane.getComponentCount());
    assertSame(second, pane.getComponent(0));
    assertEquals("Two", pane.getSelectedTitle());
    assertEquals(2, pane.getTabPane().getTabCount());

    pane.setMaximized(false);
    assertSame(pane.getTabPane(), pane.getComponent(0));
    assertSame(second, pane.getTabPane().getComponentAt(1));
    assertEquals("Two", pane.getSelectedTitle());
  }

  @Test
  public void selectingOrRemovingWhileMaximizedKeepsTheSelectedWorkspaceAlone() {
    pane.addTab("One", first);
    pane.addTab("Two", second);
    pane.setSelectedComponent(first);
    pane.setMaximized(true);

    pane.setSelectedComponent(second);
    assertSame(second, pane.getComponent(0));
    assertEquals("Two", pane.getSelectedTitle());

    pane.removeComponent(second);
    assertSame(first, pane.getComponent(0));
    assertEquals(1, pane.getTabPane().getTabCount());
    assertFalse(pane.isAncestorOf(second));
  }
}
