package selveria.cfmu.chmi.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Top level frame containing CHMI main tab-pane, menus, tool bar, status bar,
 * etc.
 */
public class ChmiDesktopFrame extends JFrame {
  private static final long serialVersionUID = 6804487439473594324L;

  // various GUI elements
  private JMenuBar menuBar;
  private ChmiToolBar toolBarPanel;
  private JPanel contentPanel;
  private MaximizableTabbedPane workspaceTabPane;

  private JPanel statusAndClockPanel;

  private JLabel alertLabel;
  private JLabel clockLabel;
  private JLabel certWarningLabel;
  private JToolBar statusToolbar;

  /**
   * Constructor.
   * 
   * @throws HeadlessException
   */
  ChmiDesktopFrame()
      throws HeadlessException {
    // general settings
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // menu bar
    menuBar = new ChmiMenuBar();
    // tool-bar
    toolBarPanel = new ChmiToolBar();

    // the status bar
    statusToolbar = new JToolBar();
    statusToolbar.setFloatable(false);

    certWarningLabel = new JLabel();

    // Right-aligned with no gaps. The empty 10-pixel right border separates the status items from
    // the clock.
    JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    statusBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    statusBar.add(certWarningLabel);
    statusBar.add(statusToolbar);

    // content panel
    workspaceTabPane = new MaximizableTabbedPane();
    contentPanel = new JPanel(new BorderLayout());
    contentPanel.add(workspaceTabPane, BorderLayout.CENTER);

    // alert and clock labels
    alertLabel = new JLabel();
    alertLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    // A null name gives the default font family, here bold at 16 points.
    alertLabel.setFont(new Font(null, Font.BOLD, 16));
    clockLabel = new JLabel();

    // assemble the components
    JPanel toolAndAlertPanel = new JPanel(new BorderLayout());
    toolAndAlertPanel.add(toolBarPanel, BorderLayout.CENTER);
    toolAndAlertPanel.add(alertLabel, BorderLayout.EAST);

    statusAndClockPanel = new JPanel(new BorderLayout());
    statusAndClockPanel.add(statusBar, BorderLayout.CENTER);
    statusAndClockPanel.add(clockLabel, BorderLayout.EAST);
    // In the SOUTH position the width is stretched to the frame anyway. Only the 17-pixel height
    // takes effect, which keeps the bar one row high.
    statusAndClockPanel.setPreferredSize(new Dimension(Integer.MAX_VALUE, 17));

    // adding components to the frame
    setJMenuBar(menuBar);
    getContentPane().setLayout(new BorderLayout());
    // Toolbar and alert label go on top, tabs in the centre, and status and clock at the bottom.
    getContentPane().add(toolAndAlertPanel, BorderLayout.NORTH);
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    getContentPane().add(statusAndClockPanel, BorderLayout.SOUTH);
  }

  /**
   * @return alertLabel
   */
  public JLabel getAlertLabel() {
    return alertLabel;
  }

  /**
   * @return clockLabel
   */
  JLabel getClockLabel() {
    return clockLabel;
  }

  /**
   * @return statusToolbar
   */
  JToolBar getStatusToolbar() {
    return statusToolbar;
  }

  /**
   * @return certWarningLabel
   */
  JLabel getCertWarningLabel() {
    return certWarningLabel;
  }
  
  /**
   * @return the bottom bar
   * (containing the status toolbar, certWarningLabel and clockLabel) 
   */
  JPanel getBottomBar() {
    return statusAndClockPanel;
  }

  /**
   * @return the toolbar
   */
  ChmiToolBar getToolBarPanel() {
    return toolBarPanel;
  }

  /**
   * @return the maximizable tabbed pane
   */
  MaximizableTabbedPane getWorkspaceTabPane() {
    return workspaceTabPane;
  }

  /**
   * @return the content panel
   */
  JPanel getContentPanel() {
    return contentPanel;
  }
  
  /**
   * @return the main tabbed pane.
   */
  JTabbedPane getTabbedPane() {
    return workspaceTabPane.getTabPane();
  }

  @Override
  public void dispose() {
    // Native resources are released first. Children are then detached and the fields cleared, so
    // the getters for cleared fields return null afterwards.
    super.dispose();
    setJMenuBar(null);
    getContentPane().removeAll();
    remove(getRootPane());
    menuBar = null;
    toolBarPanel = null;
    contentPanel = null;
    workspaceTabPane = null;
    statusAndClockPanel = null;
    alertLabel = null;
    clockLabel = null;
    statusToolbar = null;
  }
}
