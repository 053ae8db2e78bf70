package selveria.cfmu.chmi.desktop;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

/**
 * The workspace tabs of the desktop. When maximized, the selected workspace is shown alone, without the tab strip; its
 * tab keeps its place and title in the tabbed pane, holding an empty placeholder meanwhile.
 */
public class MaximizableTabbedPane extends JPanel {

  private static final long serialVersionUID = -3318563815482379185L;

  private final JTabbedPane tabPane = new JTabbedPane();

  private final JPanel placeholder = new JPanel();

  private boolean maximized;

  /** The workspace shown alone while maximized, null otherwise */
  private Component shownAlone;

  /**
   * Constructor.
   */
  public MaximizableTabbedPane() {
    super(new BorderLayout());
    add(tabPane, BorderLayout.CENTER);
  }

  public JTabbedPane getTabPane() {
    return tabPane;
  }

  public void addChangeListener(ChangeListener l) {
    tabPane.addChangeListener(l);
  }

  public void removeChangeListener(ChangeListener l) {
    tabPane.removeChangeListener(l);
  }

  public boolean isMaximized() {
    return maximized;
  }

  /**
   * Shows the selected workspace alone (true) or the tabs again (false).
   */
  public void setMaximized(boolean maximized) {
    this.maximized = maximized;
    if (shownAlone != null) {
      remove(shownAlone);
      tabPane.setComponentAt(tabPane.indexOfComponent(placeholder), shownAlone);
      add(tabPane, BorderLayout.CENTER);
      shownAlone = null;
    }
    if (maximized && tabPane.getSelectedIndex() >= 0) {
      shownAlone = tabPane.getSelectedComponent();
      tabPane.setComponentAt(tabPane.getSelectedIndex(), placeholder);
      remove(tabPane);
      add(shownAlone, BorderLayout.CENTER);
    }
    revalidate();
    repaint();
  }

  public void addTab(String title, Component c) {
    boolean wasMaximized = maximized;
    setMaximized(false);
    tabPane.addTab(title, c);
    setMaximized(wasMaximized);
  }

  public void removeComponent(Component c) {
    boolean wasMaximized = maximized;
    setMaximized(false);
    tabPane.remove(c);
    setMaximized(wasMaximized);
  }

  public void setSelectedComponent(Component c) {
    boolean wasMaximized = maximized;
    setMaximized(false);
    tabPane.setSelectedComponent(c);
    setMaximized(wasMaximized);
  }

  /**
   * @return the title of the selected workspace, null if there is none
   */
  public String getSelectedTitle() {
    int index = tabPane.getSelectedIndex();
    return index >= 0 ? tabPane.getTitleAt(index) : null;
  }

  public int indexOfTab(String title) {
    return tabPane.indexOfTab(title);
  }

  public void setTitleAt(int index, String title) {
    tabPane.setTitleAt(index, title);
  }
}
