/*
 * Abstract Swing action giving Redo its label, tooltip, icon, Alt+R mnemonic and Ctrl+Y
 * accelerator, in the Edit menu and toolbar. What redo actually does comes from the subclass's
 * actionPerformed.
 */
package selveria.cfmu.chmi.desktop.action;

import selveria.cfmu.chmi.desktop.ActionPublicationDestination;
import selveria.cfmu.chmi.desktop.DesktopMenu;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.FrameworkIcons;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * The Redo action.
 */
public abstract class ChmiRedoAction extends AbstractAction {

    private static final long serialVersionUID = -2515729940069945851L;

    /**
     * Constructor
     */
    protected ChmiRedoAction() {
        putValue(Action.SHORT_DESCRIPTION,
                "Redo (Ctrl+Y)");
        putValue(Action.SMALL_ICON,
                ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MENU_REDO_16_GIF));

        putValue(Action.NAME, "Redo");
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
        // The accelerator Ctrl+Y matches the text shown in the tooltip set above; changing one
        // means changing the other.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y, ActionEvent.CTRL_MASK));
        
        // These custom keys store the Edit menu as the home and menu plus toolbar as the
        // publication targets.
        putValue(DesktopMenu.KEY, DesktopMenu.EDIT);
        putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU_AND_TOOLBAR);
    }

}
