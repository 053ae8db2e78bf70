/*
 * Abstract Swing action giving Undo its label, tooltip, icon, Alt+U mnemonic and Ctrl+Z
 * accelerator, in the Edit menu and toolbar. The undo behaviour itself comes from the subclass's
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
 * The abstract Undo action.
 */
public abstract class ChmiUndoAction extends AbstractAction {

    private static final long serialVersionUID = -7519275981500961726L;

    /**
     * Constructor
     */
    protected ChmiUndoAction() {
        putValue(Action.SHORT_DESCRIPTION,
                "Undo (Ctrl+Z)");
        putValue(Action.SMALL_ICON,
                ChmiIconManager.getIcon(FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_MENU_UNDO_16_GIF));

        putValue(Action.NAME, "Undo");
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_U));
        // Ctrl+Z here mirrors the "(Ctrl+Z)" in the tooltip, so the two strings must stay in step.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
        
        // These custom entries store the Edit menu and menu-and-toolbar publication for this
        // action.
        putValue(DesktopMenu.KEY, DesktopMenu.EDIT);
        putValue(ActionPublicationDestination.KEY, ActionPublicationDestination.MENU_AND_TOOLBAR);
    }

}
