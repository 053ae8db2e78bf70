package selveria.cfmu.chmi.desktop;

/**
 * Where a new component is placed in its workspace.
 */
public enum WorkspacePosition {
  /**
   * DEFAULT is declared first, so its ordinal is zero.
   */
  DEFAULT, CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
}
