/*
 * Tool bar that lays its children out left to right and moves any that do not fit into a popup
 * menu. The popup opens from an extra button appended to the bar. Each layout pass clears the
 * popup, hides trailing components (never the first or last) until the rest fit, and mirrors their
 * actions as menu items; nested tool bars are flattened item by item. getPreferredSize removes the
 * popup button and makes every child visible again, so the bar is always measured as if nothing
 * had overflowed.
 */
package selveria.cfmu.chmi.desktop;

import selveria.cfmu.chmi.util.SwingUtils;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Extension of tool-bar for being able to show extensions content in a popup (or truncate from the end of the popup,
 * if this displays too many elements)
 */
public class ChmiToolBar extends JToolBar {
  
  private static final long serialVersionUID = 4142629722058224947L;
  
  private JPopupMenu popupMenu = new JPopupMenu();
  /**
   * The overflow button sits in its own non-floatable tool bar, which is added as the last child
   * only when the components overflow.
   */
  private JButton popupButton = new JButton(new PopupAction());
  private JToolBar popupToolBar = new JToolBar(JToolBar.HORIZONTAL);
  
  /**
   * Controllers that tie check-box items to toggle actions; the list is rebuilt in each layout
   * pass and disposed in disposePopup.
   */
  private List<ToggleActionController> toggleActionControllers;
  
  /**
   * Size of the trailing block of popup items copied from nested tool bars. New items are inserted
   * just before that block, so bars hidden later, which sit earlier in the bar, come first: hiding
   * T2 (c, d) and then T1 (a, b) gives a, b, c, d.
   */
  private int lastToolBarSize;
  
  /**
   * Gap added after every component, both when placing it and when counting the space used.
   */
  private static int SPACE_BETWEEN_TOOLBARS = 2;
  
  /**
   * Constructor.
   */
  public ChmiToolBar() {
    super("Toolbar extension popup", JToolBar.HORIZONTAL);
    setFloatable(false);
    popupToolBar.setFloatable(false);
    popupToolBar.add(popupButton);
  }
  
  @Override
  public void doLayout() {
    // The popup and its toggle controllers are rebuilt on every layout.
    disposePopup();
    if (isVisible()) {
      Insets insets = getInsets();
      int x = insets.left;
      int y = insets.top;
      
      int spaceUsed = insets.right + insets.left;
      
      for (Component c : getComponents()) {
        c.setSize(c.getPreferredSize());
        c.setLocation(x, y);
        int componentWidth = c.getPreferredSize().width;
        x += componentWidth + SPACE_BETWEEN_TOOLBARS;
        spaceUsed += componentWidth + SPACE_BETWEEN_TOOLBARS;
      }
      
      int mainToolBarWidth = this.getSize().width;
      
      // Overflow is decided before any component is hidden, because it determines whether the
      // popup button is added.
      boolean addPopup = spaceUsed > mainToolBarWidth;
      
      // Incremented before use, so the first candidate is index count-2 and the last component
      // stays visible. For example, with 5 components the loop hides indices 3, 2 and 1, then
      // stops at 0.
      int firstVisibleButtonIndex = 1;
      
      toggleActionControllers = new ArrayList<ToggleActionController>();
      
      // hide components from the end (keeping the last one) until the rest fits, moving them into the popup
      lastToolBarSize = 0;
      while (spaceUsed > mainToolBarWidth) {
        firstVisibleButtonIndex++; // to make last button visible as a space
        int first = this.getComponentCount() - firstVisibleButtonIndex;
        if (first <= 0) {
          break;
        }
        Component component = this.getComponent(first);
        component.setVisible(false);
        // The width set from the preferred size above is freed, together with its gap.
        spaceUsed -= component.getSize().width + SPACE_BETWEEN_TOOLBARS;
        
        addComponentToPopup(component);
      }
      
      if (addPopup) {
        this.add(popupToolBar);
      }
    }
    super.doLayout();
  }
  
  private void addComponentToPopup(Component component) {
    if (component instanceof JButton) {
      Action action = ((JButton) component).getAction();
      if (action != null) {
        JMenuItem menuItem = new JMenuItem(action);
        menuItem.setText("");
        menuItem.setAccelerator(null);
        // The text and accelerator are blanked, so the item keeps only the action itself.
        popupMenu.insert(menuItem, popupMenu.getComponentCount() - lastToolBarSize);
      }
    } else if (component instanceof JToggleButton) {
      Action action = ((JToggleButton) component).getAction();
      if (action != null) {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
        // The selected state is read from the action; a missing value counts as not selected.
        boolean toggleActionSelected = action.getValue(DesktopManager.ACTION_KEY_SELECTED) != null
            ? ((Boolean) action.getValue(DesktopManager.ACTION_KEY_SELECTED)).booleanValue()
            : false;
        ToggleActionController ctrl = new ToggleActionController(menuItem, action, toggleActionSelected);
        // Registered so that disposePopup can release this controller before the next rebuild.
        toggleActionControllers.add(ctrl);
        menuItem.setAction(action);
        menuItem.setText("");
        menuItem.setAccelerator(null);
        
        popupMenu.insert(menuItem, popupMenu.getComponentCount() - lastToolBarSize);
      }
    } else if (component instanceof JToolBar) {
      // the items that are not from tool bars: separators and buttons without action are not in the popup
      int otherItems = popupMenu.getComponentCount() - lastToolBarSize;
      for (Component c : ((JToolBar) component).getComponents()) {
        addComponentToPopup(c);
      }
      // The block now counts every tool-bar item added so far, which is all items minus the
      // non-tool-bar ones counted above.
      lastToolBarSize = popupMenu.getComponentCount() - otherItems;
    }
  }
  
  @Override
  public Dimension getPreferredSize() {
    // Removing the popup bar and re-showing each child undoes the previous layout's overflow
    // handling. The width is the sum of preferred widths without gaps, and the height is the
    // tallest child plus the insets.
    remove(popupToolBar);
    Dimension d = new Dimension();
    d.width += getInsets().right + getInsets().left;
    for (Component c : getComponents()) {
      c.setVisible(true);
      d.width += c.getPreferredSize().width;
      d.height = Math.max(d.height, c.getPreferredSize().height);
    }
    d.height += getInsets().top + getInsets().bottom;
    return d;
  }
  
  private void disposePopup() {
    repaint();
    if (toggleActionControllers != null) {
      for (ToggleActionController c : toggleActionControllers) {
        // Each toggle controller from the previous layout is disposed before its menu items are
        // removed.
        c.dispose();
      }
    }
    popupMenu.removeAll();
  }
  
  /**
   * Action of the overflow button: an icon with no text.
   */
  protected class PopupAction extends AbstractAction {
    private static final long serialVersionUID = -7324514117753579233L;

    /**
     * Constructor.
     */
    public PopupAction() {
      super("", ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_SORT_ASCENDING_GIF));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      JComponent component = (JComponent) e.getSource();
      
      // no tooltips under windows
      SwingUtils.clearTooltips(popupMenu);
      // The popup opens just below the button that was clicked.
      popupMenu.show(component, 0, component.getHeight());
    }
  }
  
}
