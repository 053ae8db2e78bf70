package selveria.cfmu.chmi.desktop;

/**
 * The applications that own workspace components.
 */
public enum WorkspaceComponentOwner {
  ATFCM, DATA_RELEASE, CIAM, ENV, ENV_LOGGING, ENV_PROCESS, IFPS, IFPUV, RCAT, RPL, MAP;
}
