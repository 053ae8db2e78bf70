package selveria.cfmu.chmi.desktop;

/**
 * This enumeration defines the {@link String} keys
 * for the CHMI standard {@link JMenu}'s and lists their corresponding mnemonic characters.
 */
public enum DesktopMenu {
  FILE("File",'F'),
  EDIT("Edit",'E'),
  VIEW("View", 'V'),
  /**
   * Mnemonics are distinct across menus. Workspace uses 'O' because 'W' is taken by Window.
   */
  WORKSPACE("Workspace", 'O'),
  APPLICATION("Application",'A'),
  ACTION("Action",'C'),
  WINDOW("Window", 'W'),
  HELP("Help",'H');

  /**
   * The key under which the menu name is stored with an action definition.
   */
  public static final String KEY = "Desktop Menu";
  private final String description;
  private final char shortcut;

  DesktopMenu(String description, char shortcut) {
    this.description = description;
    this.shortcut = shortcut;
  }

  String getDescription() {
    return description;
  }

  char getShortcut() {
    return shortcut;
  }
}
