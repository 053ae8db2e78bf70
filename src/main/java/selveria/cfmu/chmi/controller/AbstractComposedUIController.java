package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.ChmiDataRelease;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.IProcedureStatusListener;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.UIControllerState;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

public abstract class AbstractComposedUIController<S extends UIControllerStub, T extends AbstractUIController<?>>
		extends AbstractUIController<S> implements IMessageListener, IUIControllerListener<T> {

	private final List<T> childControllers = new ArrayList<T>();

	protected AbstractComposedUIController() {
		super();
	}

	@Override
	public void fillPopup(Component invoker, Point location, JPopupMenu menu) {

		// Fill in the menu with the popup items created by the children
		int prevSize = menu.getComponentCount();
		for (T ctrl : getChildsControllers()) {
			ctrl.fillPopup(invoker, location, menu);
			if (prevSize != menu.getComponentCount()) {
				// Add a separator if user entries were added
				menu.addSeparator();
			}
			// Set the size marker for next iteration
			prevSize = menu.getComponentCount();
		}
		// Add the default menu at the end
		super.fillPopup(invoker, location, menu);
	}

	@Override
	public PromptChoices notifyParentOfMessage(MessageLevel level, String title, String primaryText,
			String secondaryText, PromptOptions choices) {
		// Messages from children registered as message listeners are passed on through this
		// controller's own notifyMessage.
		return notifyMessage(level, title, primaryText, secondaryText, choices);
	}

	@Override
	public void showMessageInParent(String msg) {
		showMessage(msg);
	}

	protected void processChildControllerStateChange(T controller, UIControllerState previousUIState,
			UIControllerState newUIState, ControllerState previousState, ControllerState newState) {
		// Nothing by default
	}

	@Override
	public final void stateChanged(T controller, UIControllerState previousUIState, UIControllerState newUIState,
			ControllerState previousState, ControllerState newState) {
		// In case of child controller disposal, remove from the local list to allow garbage collection
		if (previousState != ControllerState.DISPOSED && newState == ControllerState.DISPOSED) {
			// The child is removed only on the transition into DISPOSED.
			childControllers.remove(controller);
		}
		// If the UI state of this child changes, calculate the new state for this controller
		if (previousUIState != newUIState) {
			// This controller takes on the UI state of the child that changed, so the most recent
			// child change wins.
			setUIState(controller.getUIState());
		}
		// Process subclasses specific state change actions
		processChildControllerStateChange(controller, previousUIState, newUIState, previousState, newState);
	}

	/**
	 * Only NEW children are accepted. When registerChildMessageListener is true, the child's
	 * messages and prompts go through this controller.
	 */
	protected final void registerChildController(T child, boolean registerChildMessageListener) {
		if (child.getState() != ControllerState.NEW) {
			throw new IllegalArgumentException("Child controller is in status " + child.getState().name()
					+ ", should be NEW");
		}
		childControllers.add(child);
		if (registerChildMessageListener) {
			child.setMessageListener(this);
		}
		child.setParentControllerListener(this);
	}

	protected final void registerFirstChildController(T child, boolean registerChildMessageListener) {
		if (child.getState() != ControllerState.NEW) {
			throw new IllegalArgumentException("Child controller is in status " + child.getState().name()
					+ ", should be NEW");
		}
		// Inserted at index 0, so this child starts first, comes first in the popup, and is shut
		// down last.
		childControllers.add(0, child);
		if (registerChildMessageListener) {
			child.setMessageListener(this);
		}
		child.setParentControllerListener(this);
	}

	protected final List<T> getChildsControllers() {
		return new ArrayList<T>(childControllers);
	}

	@Override
	protected final void doPrepareShutdown() {
		List<T> toBePrepared = new ArrayList<T>();
		// Reversed copy: the last registered child is prepared first. The chain empties this list
		// as it goes.
		for (int i = childControllers.size() - 1; i >= 0; i--) {
			toBePrepared.add(childControllers.get(i));
		}
		prepareShutdownNextController(toBePrepared);
	}

	private void prepareShutdownNextController(final List<T> remainingControllers) {
		T nextController = null;
		// Children that are neither NEW nor RUNNING are skipped.
		while (nextController == null && !remainingControllers.isEmpty()) {
			T ctrl = remainingControllers.remove(0);
			switch (ctrl.getState()) {
			case NEW:
			case RUNNING:
				nextController = ctrl;
				break;
			default:
				break;
			}
		}

		if (nextController == null) {
			doPrepareSelfShutdown();
		} else {
			// The next child is prepared only after SUCCESS. Any other status is reported at once,
			// and the remaining children and doPrepareSelfShutdown are skipped.
			nextController.prepareShutdown(new IProcedureStatusListener() {

				@Override
				public void procedureCompleted(ProcedureStatus status) {
					switch (status) {
					case SUCCESS:
						prepareShutdownNextController(remainingControllers);
						break;
					default:
						notifyShutdownStatus(status);
						break;
					}
				}
			});
		}
	}

	/**
	 * Performs the specific controller preparation for its own shutdown. Default implementation preserves the
	 * controller bounds & State (if any) and returns success immediately.
	 */
	protected void doPrepareSelfShutdown() {
		// Bounds and states are saved only after every eligible child has prepared successfully,
		// and before success is reported.
		saveBoundsAndStates(getBoundsAndStatePreferenceKey(), true);
		notifyShutdownStatus(ProcedureStatus.SUCCESS);
	}

	@Override
	protected final void doShutdown() {
		List<T> toShutdown = new ArrayList<T>();
		// Copy, because a disposed child removes itself from childControllers during this loop.
		for (int i = childControllers.size() - 1; i >= 0; i--) {
			toShutdown.add(childControllers.get(i));
		}
		for (T child : toShutdown) {
			child.shutdown();
		}
		// Perform the user interface shutdown
		super.doShutdown();
		// Nothing more to do, children registry will be cleaned when they get status change to disposed
		doSelfShutdown();
	}

	protected void doSelfShutdown() {
	}

	@Override
	protected final void doPrepareDRChange(final ChmiDataRelease currentDr, final ChmiDataRelease nextDr) {
		// Registration order. The chain stops at the first non-SUCCESS status.
		final List<T> toBePrepared = new ArrayList<T>(childControllers);
		prepareDRChangeNextController(toBePrepared, currentDr, nextDr);
	}

	private void prepareDRChangeNextController(final List<T> remainingControllers, final ChmiDataRelease currentDr,
			final ChmiDataRelease nextDr) {
		if (remainingControllers.isEmpty()) {
			doPrepareSelfDRChange(currentDr, nextDr);
		} else {
			remainingControllers.remove(0).prepareDRChange(currentDr, nextDr, new IProcedureStatusListener() {

				@Override
				public void procedureCompleted(ProcedureStatus status) {
					switch (status) {
					case SUCCESS:
						prepareDRChangeNextController(remainingControllers, currentDr, nextDr);
						break;
					default:
						notifyDRChangePreparationStatus(status);
						break;
					}
				}
			});
		}
	}

	protected void doPrepareSelfDRChange(final ChmiDataRelease currentDR, final ChmiDataRelease nextDR) {
		notifyDRChangePreparationStatus(ProcedureStatus.SUCCESS);
	}

	@Override
	public final void dataReleaseChanged(final ChmiDataRelease previousDr, final ChmiDataRelease newDr) {
		// Send the data release change message to any known sub controllers
		for (T child : new ArrayList<T>(childControllers)) {
			child.dataReleaseChanged(previousDr, newDr);
		}
		// Children see the new data release before this controller does.
		doSelfDRChange(previousDr, newDr);
	}

	protected void doSelfDRChange(final ChmiDataRelease previousDr, final ChmiDataRelease newDr) {
		// Nothing to do by default
	}

	@Override
	protected final void doStart() {
		List<T> toBeStarted = new ArrayList<T>(childControllers);
		prepareStartupNextController(toBeStarted, false);
	}

	@Override
	protected final void resume() {
		List<T> toBeStarted = new ArrayList<T>(childControllers);
		prepareStartupNextController(toBeStarted, true);
	}

	/**
	 * Start and resume share this chain. isRestart only chooses the final self step.
	 */
	private void prepareStartupNextController(final List<T> remainingControllers, final boolean isRestart) {
		if (remainingControllers.isEmpty()) {

			// If no more controller to start, we are done, trigger the result to callback
			if (isRestart) {
				doSelfResume();
			} else {
				doSelfStart();
			}
		} else {
			final T controllerToStart = remainingControllers.remove(0);
			controllerToStart.start(new IProcedureStatusListener() {
				@Override
				public void procedureCompleted(ProcedureStatus status) {
					switch (status) {
					case SUCCESS:
						prepareStartupNextController(remainingControllers, isRestart);
						break;
					default:
						// The default override returns false. The failing status is then reported
						// and the remaining children are not started.
						if (continueStartupFollowingFailure(controllerToStart, status)) {
							// Continue with the other components nevertheless. Otherwise stop and return the false
							// status downstream
							prepareStartupNextController(remainingControllers, isRestart);
						} else {
							notifyStartProcedureStatus(status);
						}
						break;
					}
				}
			});
		}
	}

	/**
	 * Can be overridden to allow the controller to continue starting up after one of the child controller started has
	 * failed. Default implementation is to stop start procedure in that cases.
	 *
	 * @param controllerThatFailed
	 *            the controller that failed to start
	 * @param status
	 *            the status of failure
	 * @return true if the controller should proceed, false if it should stop.
	 */
	protected boolean continueStartupFollowingFailure(Controller controllerThatFailed, ProcedureStatus status) {
		return false;
	}

	protected void doSelfStart() {
		notifyStartProcedureStatus(ProcedureStatus.SUCCESS);
	}

	protected void doSelfResume() {
		notifyStartProcedureStatus(ProcedureStatus.SUCCESS);
	}

	/**
	 * Forwards a child controller state change to the UI aware variant, using the child's current UI state as both
	 * previous and new UI state.
	 *
	 * @param controller
	 *            the controller that changed its state
	 * @param previousState
	 *            the previous controller state
	 * @param newState
	 *            the new controller state
	 */
	@Override
	public final void stateChanged(T controller, ControllerState previousState, ControllerState newState) {
		// Passing the same UI state twice makes previousUIState equal newUIState, so no UI state
		// is recalculated. Only the disposal removal and the subclass hook run.
		stateChanged(controller, controller.getUIState(), controller.getUIState(), previousState, newState);
	}

	@Override
	public final void propertyChanged(T controller) {
		processChildControllerPropertyChange(controller);
	}

	protected void processChildControllerPropertyChange(T controller) {
		// Nothing by default
	}

	@Override
	protected final void stateChanged(UIControllerState previousUIState, UIControllerState newUIState,
			ControllerState previousState, ControllerState newState) {
		// If need to change state of child view controllers
		if (previousUIState != newUIState) {
			// Propagate the new UI state to each child controller
			for (AbstractUIController<?> uiController : getChildsControllers()) {
				// Iterates over a copy, so a child changing the registry during setUIState does
				// not disturb the loop.
				uiController.setUIState(newUIState);
			}
		}

		doStateChanged(previousUIState, newUIState, previousState, newState);
	}

	protected abstract void doStateChanged(UIControllerState previousUIState, UIControllerState newUIState,
			ControllerState previousState, ControllerState newState);

}
