package selveria.cfmu.chmi.model;

/**
 * The result of an asynchronous procedure (start, shutdown, data release change, printing).
 */
public enum ProcedureStatus {
  SUCCESS, FAILURE, CANCELLED;
}
