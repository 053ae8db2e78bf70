package selveria.cfmu.chmi.desktop;

/**
 * This enumeration is used as a key {@link String} value
 * for the {@link ActionDefinition},
 * in order to know in which desktop manager component (toolbar, menu, both, etc.)
 * a given {@link AbstractEiCoreAction} is published.
 */
public enum ActionPublicationDestination {
  MENU,
  TOOLBAR,
  MENU_AND_TOOLBAR,
  STATUS_BAR;

  /**
   * The key under which an action definition stores its publication destination.
   */
  public static final String KEY = "Action Publication Destination";
}
