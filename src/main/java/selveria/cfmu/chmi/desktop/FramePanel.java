package selveria.cfmu.chmi.desktop;

import selveria.cfmu.chmi.util.SwingUtils;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The panel of a desktop frame (internal or external): the content in the default layer, between the frame tool bar
 * (shown when the frame is external) and a status line holding the DMR label, the message area, the progress bar and
 * the externalize button. Like {@link DialogPanel}, it displays a popup menu, filled by the {@link FramePopupListener},
 * upon right click anywhere over the content; membership is checked through an AWTEventListener.
 */
public class FramePanel extends JLayeredPane {

  private static final long serialVersionUID = 4723075113565227069L;

  private final JPanel mainPanel;

  private final JToolBar toolBar;

  private final JButton externalizeButton;

  private final JLabel dmrLabel;

  private final JLabel messageArea;

  private final JProgressBar progressBar;

  private final JPopupMenu popup;

  /**
   * Not final because dispose clears it; showPopup checks for null because a deferred popup may
   * run after dispose.
   */
  private FramePopupListener popupListener;

  private final AWTEventListener mouseListener;

  /**
   * Constructor.
   *
   * @param contentPanel the content of the frame
   * @param popupListener the listener filling the popup menu
   */
  public FramePanel(JPanel contentPanel, FramePopupListener popupListener) {
    this.popupListener = popupListener;
    popup = new JPopupMenu();

    toolBar = new JToolBar();
    toolBar.setFloatable(false);

    dmrLabel = new JLabel();
    messageArea = new JLabel();
    progressBar = new JProgressBar();
    progressBar.setPreferredSize(new Dimension(60, 12));
    externalizeButton = new JButton();
    externalizeButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

    final JPanel statusPanel = new JPanel(new BorderLayout(4, 0));
    statusPanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 1));
    statusPanel.add(dmrLabel, BorderLayout.WEST);
    statusPanel.add(messageArea, BorderLayout.CENTER);
    final JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
    rightPanel.add(progressBar);
    rightPanel.add(externalizeButton);
    statusPanel.add(rightPanel, BorderLayout.EAST);

    mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(toolBar, BorderLayout.NORTH);
    mainPanel.add(contentPanel, BorderLayout.CENTER);
    mainPanel.add(statusPanel, BorderLayout.SOUTH);
    // JLayeredPane has no layout manager, so mainPanel is sized by hand in componentResized.
    add(mainPanel, DEFAULT_LAYER);

    // Starts internal, with the tool bar hidden.
    setExternalized(false);

    mouseListener = new AWTEventListener() {
      @Override
      public void eventDispatched(AWTEvent event) {
        // The cast holds because the listener is registered with MOUSE_EVENT_MASK only.
        final MouseEvent me = (MouseEvent) event;
        // only events over this panel, and only popup triggers
        if (me.isPopupTrigger() && SwingUtilities.isDescendingFrom(me.getComponent(), FramePanel.this)) {
          handlePopupTriggerMouseEvent(me);
        }
      }
    };
    // The toolkit gets mouse events from every window and holds this listener until dispose
    // removes it.
    Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_EVENT_MASK);

    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // Without this, mainPanel would keep a zero size inside the layered pane.
        mainPanel.setSize(FramePanel.this.getSize());
        FramePanel.this.revalidate();
      }
    });
  }

  /**
   * Updates the externalize button (and the tool bar visibility) to the frame state.
   *
   * @param externalized true if the frame is external
   */
  public void setExternalized(boolean externalized) {
    externalizeButton.setIcon(ChmiIconManager.getIcon(externalized ? FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_FRAME_IN_GIF
        : FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_FRAME_OUT_GIF));
    externalizeButton.setToolTipText(externalized ? "Internalize" : "Externalize");
    toolBar.setVisible(externalized);
  }

  public JToolBar getToolBar() {
    return toolBar;
  }

  public JButton getExternalizeButton() {
    return externalizeButton;
  }

  public JLabel getDmrLabel() {
    return dmrLabel;
  }

  public JLabel getMessageArea() {
    return messageArea;
  }

  public JProgressBar getProgressBar() {
    return progressBar;
  }

  /**
   * Stops listening to mouse events.
   */
  public void dispose() {
    // Must be called when the frame goes away, or the toolkit keeps the listener and this panel
    // alive.
    Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
    popup.setVisible(false);
    popup.removeAll();
    popupListener = null;
  }

  private void handlePopupTriggerMouseEvent(final MouseEvent e) {
    // A second popup trigger while the popup is shown closes it instead of opening it again.
    if (popup.isVisible()) {
      popup.setVisible(false);
    } else {
      // shown once the press is handled: the press that activates the frame would close it
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          showPopup(e);
        }
      });
    }
  }

  private void showPopup(MouseEvent e) {
    if (popupListener != null) {
      // The popup is rebuilt by the listener each time; if nothing is added, it is not shown.
      popup.removeAll();
      popupListener.popupToBeShown(null, e.getComponent(), e.getPoint(), popup);
      if (popup.getComponentCount() > 0) {
        // no tooltips under windows
        SwingUtils.clearTooltips(popup);
        popup.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }
}
