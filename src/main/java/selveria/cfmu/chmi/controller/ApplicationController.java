package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.desktop.RestorableState;
import selveria.cfmu.chmi.model.BoundsAndStates;

/**
 * The top level controller of an application, which restores its workspace components.
 */
public interface ApplicationController extends Controller, ApplicationControllerStub {

  Controller restoreWorkspaceComponent(Enum<?> type, RestorableState parameters, BoundsAndStates boundsAndStates);

  boolean isArchive(RestorableState parameters);
}
