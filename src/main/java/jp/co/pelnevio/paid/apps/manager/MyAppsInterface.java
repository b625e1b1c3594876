/*
 * Holds shared constants: string keys named PREF_* together with the string values used with them,
 * and colors for three themes. Each theme defines the same set of names: menu text and
 * backgrounds, header text and background, text, hint and background. Code that implements or
 * imports the interface can use the constants without qualifying them.
 */
package jp.co.pelnevio.paid.apps.manager;

public interface MyAppsInterface {
	
	// カラーテーマ
	public static final String PREF_COLOR_THEMES = "color";
	public static final String COLOR_THEMES_MONOCHROME			= "monochrome";	// 白黒
	public static final String COLOR_THEMES_SPRING				= "spring";		// 春
	public static final String COLOR_THEMES_AUTUMN				= "autumn";		// 秋
	
	// 白黒カラーテーマ定義
	public static final int MONOCHROME_MENU_TEXT				= 0xffdddddd;
	
	/**
	 * Colors are packed as 0xAARRGGBB. The menu backgrounds have top bytes c0 (192 of 255) and b0
	 * (176), so they are partly see-through, while the other colors use ff and are opaque.
	 */
	public static final int MONOCHROME_MENU_TITLE_BACK			= 0xc0dddddd;
	public static final int MONOCHROME_MENU_BACK				= 0xb0222222;
	
	public static final int MONOCHROME_HEADER_TEXT				= 0xff444444;
	public static final int MONOCHROME_HEADER_BACK				= 0xffbbbbbb;
	
	public static final int MONOCHROME_TEXT_COLOR				= 0xffcccccc;
	
	public static final int MONOCHROME_COLOR_HINT				= 0xff333333;
	public static final int MONOCHROME_BACKGROUND				= 0xFF000000;
	
	// 春カラーテーマ定義
	public static final int SPRING_MENU_TEXT					= 0xffdddddd;
	
	public static final int SPRING_MENU_TITLE_BACK				= 0xc0599b34;
	public static final int SPRING_MENU_BACK					= 0xb0365d1f;
	
	public static final int SPRING_HEADER_TEXT					= 0xffffffff;
	public static final int SPRING_HEADER_BACK					= 0xff76ae00;
	
	public static final int SPRING_TEXT_COLOR					= 0xff552e01;
	
	public static final int SPRING_COLOR_HINT					= 0xffdbd8c9;
	public static final int SPRING_BACKGROUND					= 0xffe6e7d9;
	
	// 秋カラーテーマ定義
	public static final int AUTUMN_MENU_TEXT					= 0xffdddddd;
	
	public static final int AUTUMN_MENU_TITLE_BACK				= 0xc0e69600;
	public static final int AUTUMN_MENU_BACK					= 0xb0563800;
	
	public static final int AUTUMN_HEADER_TEXT					= 0xffdddddd;
	public static final int AUTUMN_HEADER_BACK					= 0xffbd5500;
	
	public static final int AUTUMN_TEXT_COLOR					= 0xff552e01;
	
	public static final int AUTUMN_COLOR_HINT					= 0xffdbd8c9;
	public static final int AUTUMN_BACKGROUND					= 0xffd2cebb;
	
	
	// 表示タブID
	public static final String PREF_START_TAB = "view";
	public static final String START_TAB_INSTALLED	= "install";	//インストール済み
	public static final String START_TAB_UNINSTALLED = "uninstall";	//アンインストール済み
	public static final String START_TAB_BOOKMARK = "bookmark";		//ブックマーク
	
	// タブ毎のソートキー
	public static final String PREF_TAB1_SORT_KEY = "sort1";	//インストール済みタブ
	/**
	 * These key strings do not follow the tab numbers: tab 2 uses "Sorted3" and tab 3 uses
	 * "Sorted2". Changing a key string means values already saved under the old key are no longer
	 * read through it.
	 */
	public static final String PREF_TAB2_SORT_KEY = "Sorted3";	//アンインストール済みタブ
	public static final String PREF_TAB3_SORT_KEY = "Sorted2";	//ブックマークタブ
	
	// グリットの列数
	public static final String PREF_GRID_COLUMNS = "grid";
	/**
	 * The grid column count is stored as a word, not as a number.
	 */
	public static final String GRID_COLUMNS_4	= "four";	//4列
	public static final String GRID_COLUMNS_5	= "five";	//5列
	
	//インポートに関して
	public static final String PREF_FILE_PATH = "path";
	public static final String PREF_IMPORT = "import";
	
	//エクスポートに関して
	public static final String PREF_EXPORT = "export";
	/**
	 * Name of the export file and of the folder that holds it.
	 */
	public static final String EXPORT_FILE_NAME = "Export.db";
	public static final String EXPORT_DIRECTORY = "MyApps";
	
	//通知見る？
	public static final String PREF_NOTIFICATION = "icon";
	//バックアップ取ってくれる？
	public static final String PREF_BACKUP = "backup";
	
	public static final String GET_APP_TITLE = "title";
	/**
	 * Same string as PREF_NOTIFICATION, so the two constants compare equal.
	 */
	public static final String GET_ICON_URL = "icon";
	
}
