package selveria.cfmu.chmi.model;

/**
 * Listener of the completion of an asynchronous procedure.
 */
public interface IProcedureStatusListener {

  void procedureCompleted(ProcedureStatus status);
}
