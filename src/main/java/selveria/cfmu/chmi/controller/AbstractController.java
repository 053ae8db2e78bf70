package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.ChmiDataRelease;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.IProcedureStatusListener;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.task.AbstractTask;
import selveria.cfmu.chmi.task.TaskController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An abstract base class for controllers which provides support for:
 * <ul>
 * <li>starting</li>
 * <li>shutting down (with resume)</li>
 * <li>state management</li>
 * <li>parent listener notification</li>
 * <li>message display and notification</li>
 * <li>observer management</li>
 * </ul>
 */
public abstract class AbstractController<S extends ControllerStub> implements Controller {

	/**
	 * The current controller state
	 */
	private ControllerState state = null;
	
	/**
	 * A listener for shutdown procedure status
	 */
    private IProcedureStatusListener shutdownListener = null;
    
    /**
	 * A listener for start procedure status
	 */
    private IProcedureStatusListener startupListener = null;
    
    /**
	 * A listener for data release change
	 */
    private IProcedureStatusListener drChangeListener = null;
    
    /**
	 * The parent controller listener
	 */
    private IControllerStateListener parentListener = null;
    
    /**
	 * The parent controller message listener
	 */
    private IMessageListener messageListener = null;
    
    /**
     * The state listeners
     */
    private final List<IControllerStateListener<Controller>> stateListeners;
    
    /**
     * The controller stub.
     */
    private S stub; 
    
    /**
     * Constructor.
     */
    protected AbstractController() {
    	state = ControllerState.NEW;
    	
    	stateListeners = Collections.synchronizedList(new ArrayList<IControllerStateListener<Controller>>());
    }
    
    /**
     * Sets the controller stub.
     * 
     * @param stub The stub
     */
	public final void setControllerStub(S stub) {
		// The stub can be set only once and never to null.
		if (this.stub == null) {
			if (stub == null) {
				throw new IllegalStateException("Stub cannot be null");
			}
			this.stub = stub;
		} else {
			throw new IllegalStateException("Stub already set");
		}
	}
    
    @Override
	public final S getControllerStub() {
		if (this.stub == null) {
			throw new IllegalStateException("Stub not set");
		}
		return this.stub;
	}
    
    /**
     * Launches a background task at the controller level.
     * @param task the task
     * @return the task id, or -1 if the task was not launched
     */
	protected final long launch(AbstractTask<S> task) {
		long id = -1;
		// Tasks can be launched before start and during pending disposal, not only while running.
		// The id stays -1 only for a state not listed here.
		switch(getState()) {
		case DISPOSED:
			throw new IllegalStateException("Controller is disposed");
		case NEW:
		case WAITING_FOR_DISPOSAL:
		case RUNNING:
			if (stub == null) {
				throw new IllegalStateException("Stub not set");
			}
			id = TaskController.getInstance().launch(task, stub);
			break;
		}
		return id;
	}
    
	/**
	 * Sets the state to the new value and notifies the listeners about the state change.
	 * This is final to prevent wrong implementations that don't notify the listeners properly.
	 * @param newState the state to set
	 */
	final void setState(ControllerState newState) {
		if (newState != state) {
			ControllerState oldState = state;
			state = newState;
			// The subclass hook runs before any listener, so listeners observe the subclass's
			// reaction to the change. Setting the same state again does nothing.
			stateChanged(oldState, newState);
			fireStateChanged(oldState, newState);
			
			// Listeners are dropped only after they have been told about DISPOSED, so every
			// listener sees the final transition.
			if (state == ControllerState.DISPOSED) { // clean up listeners
				parentListener = null;
				messageListener = null;
				synchronized(stateListeners) {
					stateListeners.clear();
				}
			}
		}
	}
	
	/**
	 * Gets the controller state listeners
     * @return a list (not null) containing the current state listeners
     */
    final List<IControllerStateListener<? extends Controller>> getStateListeners() {
    	// The copy lets callers iterate without holding the list lock.
    	return new ArrayList<IControllerStateListener<? extends Controller>>(stateListeners);
    }
    
    /**
	 * Gets the parent listener
     * @return the parent listener (or null if missing)
     */
    final IControllerStateListener<? extends Controller> getParentListener() {
    	return parentListener;
    }
	
	/**
	 * Callback when the controller has changed state.
	 * @param previousState the previous state
	 * @param newState the new controller state
	 */
	protected abstract void stateChanged(ControllerState previousState, ControllerState newState);
	
    /**
	 * Fires a controller state change to all the listeners.
	 * @param previousState the previous state
	 * @param newState the new state
	 */
	private void fireStateChanged(ControllerState previousState, ControllerState newState) {
		// notify the parent listener
		if (parentListener != null) {
			parentListener.stateChanged(this, previousState, newState);
		}
		
		// notify all the other listeners
		synchronized(stateListeners) {
			for (IControllerStateListener<Controller> listener : stateListeners) {
				listener.stateChanged(this, previousState, newState);
			}
		}
	}
    
    /**
	 * {@inheritDoc}
	 */
    @Override
    public void addStateListener(IControllerStateListener<Controller> listener) {
    	// Null and already registered listeners are ignored.
    	if ((listener != null) && (!stateListeners.contains(listener))) {
    		synchronized(stateListeners) {
    			stateListeners.add(listener);
    		}
    	}
    }
    
    /**
	 * {@inheritDoc}
	 */
    @Override
    public void removeStateListener(IControllerStateListener<? extends Controller> listener) {
    	if ((listener != null) && stateListeners.contains(listener)) {
    		synchronized(stateListeners) {
    			stateListeners.remove(listener);
    		}
    	}
    }
	
    /**
	 * {@inheritDoc}
	 */
	@Override
	public final ControllerState getState() {
		return state;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void notifyShutdownStatus(ProcedureStatus status) {
		// if nothing was done, we need to resume. This is used when the shutdown was cancelled.
		switch(status) {
		case CANCELLED:
		case FAILURE:
			// Cancelled or failed shutdown resumes through start(null), which replaces any pending
			// startup listener with null. From WAITING_FOR_DISPOSAL this runs resume() and
			// normally returns the controller to RUNNING.
			start(null);
			break;
		}
		
		// if a shutdown procedure was ongoing, notify the listener of the completion status
		if (shutdownListener != null) {
			// With a listener, SUCCESS only reports back and leaves the state at
			// WAITING_FOR_DISPOSAL, so the listener's owner must call shutdown() itself. The
			// listener is cleared so it is told only once.
			shutdownListener.procedureCompleted(status);
			shutdownListener = null;
		} else if ((status == ProcedureStatus.SUCCESS) && (getState() == ControllerState.WAITING_FOR_DISPOSAL)) {
			// if no shutdown procedure, shutdown now
			shutdown();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void notifyStartProcedureStatus(ProcedureStatus status) {
		switch(status) {
		case SUCCESS:
			// Any status other than SUCCESS, including CANCELLED, disposes the controller.
			setState(ControllerState.RUNNING);
			break;
		default:
			// the start has failed, so dispose the controller
			setState(ControllerState.DISPOSED);
			break;
		}
		
		// The listener is called after the state change, so it sees RUNNING or DISPOSED.
		if (startupListener != null) {
			startupListener.procedureCompleted(status);
			startupListener = null;
		}
	}
    
    /**
     * Callback used to determine if the controller can be shutdowned.
     * This method is called during the prepare-shutdown procedure to see if it
     * should proceed, or if the shutdown request should be cancelled.
     * @return true if the shutdown procedure can proceed, false to abort the shutdown
     * @see #prepareShutdown(IProcedureStatusListener)
     */
    protected boolean canAttemptShutdown() {
    	return true;
    }
	
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	public final void prepareShutdown(IProcedureStatusListener listener) {
    	switch(getState()) {
    	case DISPOSED:
    		shutdownListener = null;
			throw new IllegalStateException("Controller is disposed");
		case WAITING_FOR_DISPOSAL:
			// the pending shutdown keeps its own listener
			throw new IllegalStateException("Controller is already waiting for disposal");
		default:
			// The listener is stored before the state changes so that every later
			// notifyShutdownStatus call in this method, or in doPrepareShutdown, can reach it.
			shutdownListener = listener;
			// enter the new state
			setState(ControllerState.WAITING_FOR_DISPOSAL);
			
			// check if prepare shutdown should proceed
			if (!canAttemptShutdown()) {
				// The state is already WAITING_FOR_DISPOSAL here, so CANCELLED makes start(null)
				// take the resume() path.
				notifyShutdownStatus(ProcedureStatus.CANCELLED);
				break;
			}
			
			// are there any not forgettable tasks running? get them
			List<AbstractTask<?>> unforgettableTasks = TaskController.getInstance().getNotForgettableTasksInProgress(stub);
			int total = unforgettableTasks.size();
			if (total > 0) {
				boolean allCancelled = true;
				StringBuffer notCancelledNames = new StringBuffer();
				// Every task gets a cancel attempt, even after one fails, so the prompt can list
				// all tasks that are still running.
				for (AbstractTask<?> task : unforgettableTasks) {
					if (!TaskController.getInstance().cancel(task.getId())) {
						allCancelled = false;
						notCancelledNames.append("    - ").append(task.getName()).append("\n");
					}
				}
				
				if (allCancelled) {
					// all the tasks were cancelled
					doPrepareShutdown();
				} else {
					// ask the user whether to close anyway
					if (PromptChoices.OK == notifyMessage(MessageLevel.ERROR,
							"Error",
							"Cannot close while the following tasks are in progress:\n" + notCancelledNames.toString(),
							"\nClosing while these tasks are in progress may leave the\napplication in an unstable state.\n Close anyway?",
							PromptOptions.YES_NO)) {
						doPrepareShutdown();
					} else {
						notifyShutdownStatus(ProcedureStatus.FAILURE);
					}
				}
			} else {
				// no not forgettable tasks running
				doPrepareShutdown();
			}
			break;
    	}
    }
	
	/**
	 * Callback used to perform custom pre-shutdown work.
	 * @see #prepareShutdown(IProcedureStatusListener)
	 */
	protected void doPrepareShutdown() {
		// Overrides must eventually call notifyShutdownStatus. Otherwise the controller stays in
		// WAITING_FOR_DISPOSAL and the shutdown listener is never called.
		notifyShutdownStatus(ProcedureStatus.SUCCESS);
	}
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void shutdown() {
		doShutdown();
		setState(ControllerState.DISPOSED);
	}

	/**
	 * Callback used to perform custom shutdown work.
	 * @see #shutdown()
	 */
	protected void doShutdown() {
		// do nothing
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void start(IProcedureStatusListener listener) {
		// The listener is stored before the switch because doStart(), resume() and the RUNNING
		// branch all report through notifyStartProcedureStatus, which calls it and then clears it.
		startupListener = listener;
		
    	switch(getState()) {
    	case DISPOSED:
    		startupListener = null;
			throw new IllegalStateException("Already disposed");
		case NEW:
			doStart();
			break;
		case WAITING_FOR_DISPOSAL:
			resume();
			break;
		case RUNNING:
			// Starting an already running controller just reports success again.
			notifyStartProcedureStatus(ProcedureStatus.SUCCESS);
			break;
		}
    }
    
    /**
	 * Callback used to perform initialization work when this controller is started for the first time.
	 * @see #start(IProcedureStatusListener)
	 */
    protected void doStart() {
    	notifyStartProcedureStatus(ProcedureStatus.SUCCESS);
    }
    
    /**
	 * Callback used to resume normal operation in case that a close operation was initialized
	 * but then cancelled.
	 * Implementors must call {@link #notifyStartProcedureStatus};
	 */
    protected void resume() {
    	// Overrides must call notifyStartProcedureStatus. Otherwise the controller stays in
    	// WAITING_FOR_DISPOSAL.
    	notifyStartProcedureStatus(ProcedureStatus.SUCCESS);
    }
    
    /**
	 * Sets the parent controller listener.
	 * @param listener the listener
	 */
	final void setParentControllerListener(IControllerStateListener<? extends Controller> listener) {
    	parentListener = listener;
    }
	
	/**
	 * Sets the parent controller message listener.
	 * @param listener the listener
	 */
	final void setMessageListener(IMessageListener listener) {
    	messageListener = listener;
    }
    
    /**
     * Fires the property changed event.
     */
    protected final void firePropertyChanged() {
    	if (parentListener != null) {
    		parentListener.propertyChanged(this);
    	}
    }
    
    /**
	 * {@inheritDoc}
	 */
    @Override
	public final PromptChoices notifyMessage(MessageLevel level, String title, String primaryText, String secondaryText, PromptOptions choices) {
    	// After disposal the message listener is null, so messages are shown at this level.
    	if (messageListener != null) {
    		// there is a parent listener
    		return messageListener.notifyParentOfMessage(level, title, primaryText, secondaryText, choices);
    	}
    	
    	// there is no parent listener, so show the message at this level.
    	return doNotifyMessage(level, title, primaryText, secondaryText, choices);
    }
    
    /**
     * Shows a message at this level with the given choices.
     * @param level
     * @param title
     * @param primaryText
     * @param secondaryText
     * @param choices
     * @return the choice made
     */
    protected abstract PromptChoices doNotifyMessage(MessageLevel level, String title, String primaryText, String secondaryText, PromptOptions choices);
    
    /**
     * Shows a message at this level.
     */
    protected abstract void doShowMessage(String msg);
    
    /**
	 * {@inheritDoc}
	 */
    @Override
    public final void showMessage(String msg) {
    	if (messageListener != null) {
    		// there is a parent listener
    		messageListener.showMessageInParent(msg);
    	} else {
    		doShowMessage(msg);
    	}
    }
    
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void dataReleaseChanged(ChmiDataRelease previousDr, ChmiDataRelease newDr) {
    	// do nothing by default
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void notifyDRChangePreparationStatus(ProcedureStatus status) {
    	if (drChangeListener != null) {
	    	drChangeListener.procedureCompleted(status);
	    	drChangeListener = null;
    	}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void prepareDRChange(ChmiDataRelease currentDr, ChmiDataRelease nextDr, IProcedureStatusListener listener) {
    	// set the listener
    	drChangeListener = listener;
    	
    	switch(getState()) {
    	case DISPOSED:
    		drChangeListener = null;
			throw new IllegalStateException("Controller is disposed");
    	// A data release change is accepted in every state except DISPOSED.
    	default:
    		// ask the controller to prepare for data release change
    		doPrepareDRChange(currentDr, nextDr);
    		break;
    	}
    }
    
    /**
     * Callback used to perform custom work before a data release change.
     */
    protected void doPrepareDRChange(ChmiDataRelease currentDr, ChmiDataRelease nextDr) {
    	// by default accept any data release change
    	notifyDRChangePreparationStatus(ProcedureStatus.SUCCESS);
    }
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	public void taskStatusChanged(long taskId, TaskStatus status, String message) {
		// Only FINISHED_ERROR matters, and only while shutting down or not yet started. Every
		// other status or state is ignored.
		if ((status == TaskStatus.FINISHED_ERROR) && (getState() == ControllerState.WAITING_FOR_DISPOSAL)) {
			message = (message != null? message : "Task failed");
			notifyMessage(MessageLevel.ERROR,
					"Failed to stop " + getName(),
					message, "",
					PromptOptions.OK);
			notifyShutdownStatus(ProcedureStatus.FAILURE);
		} else if ((status == TaskStatus.FINISHED_ERROR) && (getState() == ControllerState.NEW)) {
			message = (message != null? message : "Task failed");
			notifyMessage(MessageLevel.ERROR,
					"Failed to initialize",
					getName() + " initialization failed",
					message,
					PromptOptions.OK);
			// A failed initialization task disposes the controller through the start failure path.
			notifyStartProcedureStatus(ProcedureStatus.FAILURE);
		}
	}
	
}
