package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.ChmiDataRelease;
import selveria.cfmu.chmi.model.IProcedureStatusListener;
import selveria.cfmu.chmi.model.ProcedureStatus;

/** 
 * This is the interface that flags controllers to indicate that they are able to switch from a given data release to another one.
 */
public interface IDRDependentController {

    /**
     * Takes the current and target data releases plus a listener for the ProcedureStatus of the
     * preparation.
     */
    public void prepareDRChange(ChmiDataRelease someOldDR, ChmiDataRelease someNewDR, IProcedureStatusListener someProcedureStatusListener);


    public void notifyDRChangePreparationStatus(ProcedureStatus someStatus);


    /**
     * Receives the previous and the new data release.
     */
    public void dataReleaseChanged(ChmiDataRelease someOldDataRelease, ChmiDataRelease someDataRelease);

}
