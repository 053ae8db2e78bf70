package selveria.cfmu.chmi.desktop;

import selveria.cfmu.chmi.util.SwingUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A panel containing a dialog as its single content component. It will display a popup menu over the dialog windows
 * upon right click. In order to ignore the native window focus behaviour of the system (focus is given to native
 * window even during right click), membership verification is done using an AWTEventListener.
 */
public class DialogPanel extends JLayeredPane {
  
  private static final long serialVersionUID = -7380693070349671515L;
  
  /**
   * GlassPane implementating the AWTEventListener interface
   * for listening mouse events over all components of the main frame
   */
  private GlassPane glassPane;
  
  private JPopupMenu popup;
  
  private DialogPopupListener popupListener;
  
  private JComponent content;
  
  private JPanel mainPanel;
  
  /**
   * Constructor.
   * 
   * @param content the content component for this panel
   * @param popupListener the {@link DialogPopupListener} implementation
   */
  public DialogPanel(JComponent content, DialogPopupListener popupListener) {
    
    this.popupListener = popupListener;
    this.content = content;
    
    popup = new JPopupMenu();
    
    mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(content, BorderLayout.CENTER);
    // JLayeredPane has no layout manager, so children are sized by the resize listener below.
    add(mainPanel, DEFAULT_LAYER);
    
    this.glassPane = new GlassPane();
    
    // (DEFAULT_LAYER + PALETTE_LAYER) / 2 = (0 + 100) / 2 = 50. This puts the glass pane above the
    // content and below palette components.
    add(glassPane, new Integer((DEFAULT_LAYER + PALETTE_LAYER) / 2));
    
    this.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        mainPanel.setSize(DialogPanel.this.getSize());
        glassPane.setSize(DialogPanel.this.getSize());
        DialogPanel.this.revalidate();
      }
    });
    
  }
  
  @Override
  public void addNotify() {
    super.addNotify();
    // listening for mouse events at the toolkit level (required on some platforms for correctly setting focus)
    Toolkit.getDefaultToolkit().addAWTEventListener(glassPane, AWTEvent.MOUSE_EVENT_MASK);
  }
  
  @Override
  public void removeNotify() {
    // no longer displayable (its dialog is disposed): the toolkit lets the panel go
    Toolkit.getDefaultToolkit().removeAWTEventListener(glassPane);
    super.removeNotify();
  }
  
  public JComponent getContent() {
    return content;
  }
  
  private void handlePopupTriggerMouseEvent(MouseEvent e) {
    // A second popup trigger while the popup is open only closes it.
    if (popup.isVisible()) {
      popup.setVisible(false);
    } else {
      
      // The listener refills the popup on every trigger, with no dialog passed. If nothing is
      // added, no popup appears.
      popup.removeAll();
      
      popupListener.popupToBeShown(null, e.getComponent(), e.getPoint(), popup);
      
      if (popup.getComponentCount() > 0) {
        // no tooltips under windows
        SwingUtils.clearTooltips(popup);
        popup.show(e.getComponent(), e.getX(), e.getY());
        
      }
    }
  }
  
  /**
   * A transparent glass pane listening for popup trigger mouse events within this panel.
   */
  private final class GlassPane extends JPanel implements AWTEventListener {
    
    private static final long serialVersionUID = 2080086177073429061L;
    
    @Override
    protected void paintComponent(Graphics g) {
      // NOP avoid content rendering
    }
    
    public GlassPane() {
      // No layout manager; the size is set from the enclosing panel on resize.
      super(null);
      this.setOpaque(false);
    }
    
    @Override
    public void eventDispatched(AWTEvent event) {
      
      if (event instanceof MouseEvent) {
        MouseEvent me = (MouseEvent) event;
        // check that the component causing the event is within this panel
        if (!SwingUtilities.isDescendingFrom(me.getComponent(), getParent())) {
          // not our case : do nothing, avoid consuming event
          return;
        }
        if (me.isPopupTrigger()) {
          handlePopupTriggerMouseEvent(me);
        }
      }
      
    }
    
    /**
     * With no mouse listeners and the default cursor, the pane never captures mouse events, so the
     * content underneath receives them. Popup triggers reach it only through the toolkit listener.
     */
    @Override
    public boolean contains(int x, int y) {
      // If we have no interested listener, don't respond.
      if (getMouseListeners().length == 0 && getMouseMotionListeners().length == 0 && getMouseWheelListeners().length == 0
          && getCursor() == Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)) {
        return false;
      }
      // If we've passed the previous test, just let the super do its thing.
      return super.contains(x, y);
    }
    
  }
  
}
