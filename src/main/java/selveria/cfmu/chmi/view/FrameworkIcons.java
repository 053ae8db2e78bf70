package selveria.cfmu.chmi.view;

/**
 * Icons
 */
public class FrameworkIcons {
	
	/**
	 * <BR>Resource name of the selveria_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_SELVERIA_16_GIF =
		"/selveria/cfmu/chmi/view/icon/selveria_16.gif";
	
	/**
	 * <BR>Resource name of the button_print_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_BUTTON_PRINT_16_GIF =
		"/selveria/cfmu/chmi/view/icon/button_print_16.gif";
	
	/**
	 * <BR>Resource name of the button_print_special_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_BUTTON_PRINT_SPECIAL_16_GIF =
		"/selveria/cfmu/chmi/view/icon/button_print_special_16.gif";
	
	/**
	 * <BR>Resource name of the env.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_ENV_GIF =
		"/selveria/cfmu/chmi/view/icon/env.gif";
	
	/**
	 * <BR>Resource name of the flight.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_FLIGHT_JPG =
		"/selveria/cfmu/chmi/view/icon/flight.jpg";
	
	/**
	 * <BR>Resource name of the frame_in.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_FRAME_IN_GIF =
		"/selveria/cfmu/chmi/view/icon/frame_in.gif";

	/**
	 * <BR>Resource name of the frame_out.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_FRAME_OUT_GIF =
		"/selveria/cfmu/chmi/view/icon/frame_out.gif";
	
	/**
	 * <BR>Resource name of the login.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_LOGIN_GIF =
		"/selveria/cfmu/chmi/view/icon/login.gif";
	
	/**
	 * <BR>Resource name of the map.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MAP_GIF =
		"/selveria/cfmu/chmi/view/icon/map.gif";
	
	/**
	 * <BR>Resource name of the menu_close_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MENU_CLOSE_16_GIF =
		"/selveria/cfmu/chmi/view/icon/menu_close_16.gif";
	
	/**
	 * <BR>Resource name of the menu_copy_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MENU_COPY_16_GIF =
		"/selveria/cfmu/chmi/view/icon/menu_copy_16.gif";
	
	/**
	 * <BR>Resource name of the menu_cut_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MENU_CUT_16_GIF =
		"/selveria/cfmu/chmi/view/icon/menu_cut_16.gif";
	
	/**
	 * <BR>Resource name of the menu_paste_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MENU_PASTE_16_GIF =
		"/selveria/cfmu/chmi/view/icon/menu_paste_16.gif";
	
	/**
	 * <BR>Resource name of the menu_preference_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MENU_PREFERENCE_16_GIF =
		"/selveria/cfmu/chmi/view/icon/menu_preference_16.gif";
	
	/**
	 * Each path starts with a slash, so Class.getResource resolves it from the classpath root
	 * rather than relative to this package. ChmiIconManager.getIcon throws RuntimeException if the
	 * file is not packaged at that path.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MENU_PREVIEW_16_GIF = 
		"/selveria/cfmu/chmi/view/icon/menu_preview_16.gif";
	
	/**
	 * <BR>Resource name of the menu_redo_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MENU_REDO_16_GIF =
		"/selveria/cfmu/chmi/view/icon/menu_redo_16.gif";
	
	/**
	 * <BR>Resource name of the menu_undo_16.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MENU_UNDO_16_GIF =
		"/selveria/cfmu/chmi/view/icon/menu_undo_16.gif";
	
	/**
	 * <BR>Resource name of the sort_ascending.
	 * <BR>Value of the constant : {@value}.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_SORT_ASCENDING_GIF =
		"/selveria/cfmu/chmi/view/icon/sort_ascending.gif";
	
	/**
	 * Moving or renaming an image in the icon directory requires changing its constant to match.
	 * Nothing checks these paths at compile time; the failure only shows at the first getIcon call
	 * for that name.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_MENU_SAVE_16_GIF = 
		"/selveria/cfmu/chmi/view/icon/menu_save_16.gif";
	
	/**
	 * This is the only PNG entry. ImageIcon reads GIF, JPEG and PNG alike, so the extension only
	 * has to match the packaged file.
	 */
	public static final String SELVERIA_CFMU_RESOURCES_IMAGES_FULLSCREEN_PRINT_PREVIEW = 
		"/selveria/cfmu/chmi/view/icon/fullscreen_print_preview.png";
}
