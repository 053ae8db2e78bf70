/*
 * Base for top-level application controllers: it runs child controllers through the composed
 * lifecycle, shows prompts through the desktop without a parent, drops short messages and its own
 * state changes, and turns failed tasks into error dialogs.
 */
package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.RestorableState;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.TaskStatus;

public abstract class AbstractApplicationController<S extends ApplicationControllerStub> extends
		AbstractComposedController<S, AbstractController<?>> implements ApplicationController {

	protected AbstractApplicationController() {
		super();
	}

	@Override
	protected PromptChoices doNotifyMessage(MessageLevel level, String title, String primaryText, String secondaryText,
			PromptOptions choices) {
		// No parent for controllers on this level (still part of the application though)
		return DesktopManager.notifyMessage(null, level, title, primaryText, secondaryText, choices);
	}

	@Override
	protected void doShowMessage(String msg) {
		// NOOP
	}

	/**
	 * Returns null by default, so nothing is restored unless a subclass overrides this.
	 */
	public Controller restoreWorkspaceComponent(Enum<?> type, RestorableState parameters,
			BoundsAndStates boundsAndStates) {
		return null;
	}

	public boolean isArchive(RestorableState parameters) {
		return false;
	}

	@Override
	protected void stateChanged(ControllerState previousState, ControllerState newState) {
		// Do nothing on this top level controller
	}

	@Override
	public void taskStatusChanged(long id, TaskStatus taskStatus, String description) {
		// A dialog appears only for FINISHED_ERROR while the state is neither NEW nor
		// WAITING_FOR_DISPOSAL; for example, FINISHED_ERROR while NEW falls through to the
		// superclass like any other status.
		if (taskStatus == TaskStatus.FINISHED_ERROR && getState() != ControllerState.NEW
				&& getState() != ControllerState.WAITING_FOR_DISPOSAL) {
			// The task description becomes the primary text, and only an OK choice is offered.
			notifyMessage(MessageLevel.ERROR, getName() + " - Error", description, "", PromptOptions.OK);
		} else {
			// Send the task status change for other cases
			super.taskStatusChanged(id, taskStatus, description);
		}
	}

}
