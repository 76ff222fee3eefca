/*
 * Holds the build's fixed values: channel name and code, a platform flag, a set of numbered SDK
 * code strings, third-party keys and ids, the package name, build type and version. Every field is
 * static final with a constant initializer, so the compiler copies each value into the classes
 * that read it, and a change here reaches those classes only when they are recompiled too.
 * Permissions builds its push permission names from PACKAGE_NAME, and WXPayEntryActivity passes
 * WX_APP_ID when it creates the WeChat API.
 */
package com.tallatix.xiangcunread;

public final class AppConstants {
	public static final String CHANNEL_NAME = "xiangcun";
	/**
	 * An int, unlike CHANNEL_NAME and PLATFORM_FLAG, which are Strings.
	 */
	public static final int CHANNEL_CODE = 12;
	public static final String PLATFORM_FLAG = "1";

	/**
	 * These codes are Strings, so comparisons need equals rather than ==, and their source order
	 * is not numeric order.
	 */
	public static final String SDK_CODE_76 = "76";
	public static final String SDK_CODE_66 = "66";
	public static final String SDK_CODE_67 = "67";
	public static final String SDK_CODE_71 = "71";
	public static final String SDK_CODE_73 = "73";
	public static final String SDK_CODE_72 = "72";
	public static final String SDK_CODE_74 = "74";
	public static final String SDK_CODE_77 = "77";

	public static final String SDK_CODE_70 = "70";
	public static final String SDK_CODE_69 = "69";
	public static final String SDK_CODE_68 = "68";
	public static final String SDK_CODE_75 = "75";
	public static final String SDK_CODE_65 = "65";

	public static final String ENABLED_FLAG = "1";
	public static final String EMPTY_TEXT_R = "";
	public static final String EMPTY_TEXT_S = "";

	public static final String APP_KEY_T = "YOUR_APP_KEY_T";
	public static final String APP_KEY_U = "YOUR_APP_KEY_U";
	public static final String APP_ID_V = "YOUR_APP_ID_V";
	public static final String APP_KEY_W = "YOUR_APP_KEY_W";
	public static final String APP_ID_X = "YOUR_APP_ID_X";
	public static final String APP_SECRET_Y = "YOUR_APP_SECRET_Y";
	public static final String APP_ID_Z = "YOUR_APP_ID_Z";
	/**
	 * Because it is a constant false, any if (AppConstants.DEBUG_MODE) block in code that reads it
	 * is left out at compile time.
	 */
	public static final boolean DEBUG_MODE = false;
	public static final String APP_KEY_AA = "YOUR_APP_KEY_AA";
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	public static final String APP_KEY_AC = "YOUR_APP_KEY_AC";
	public static final String EMPTY_TEXT_AD = "";

	public static final String APP_ID_AE = "YOUR_APP_ID_AE";
	public static final String APP_ID_AF = "YOUR_APP_ID_AF";
	public static final String APP_ID_AG = "YOUR_APP_ID_AG";
	public static final String APP_KEY_AH = "YOUR_APP_KEY_AH";
	public static final String APP_KEY_AI = "YOUR_APP_KEY_AI";
	public static final String APP_KEY_AJ = "YOUR_APP_KEY_AJ";
	public static final String APP_KEY_AK = "YOUR_APP_KEY_AK";
	public static final String APP_ID_AL = "YOUR_APP_ID_AL";
	public static final String APP_UUID_AM = "YOUR_APP_UUID_AM";

	public static final String PUSH_APP_ID_AN = "YOUR_PUSH_APP_ID_AN";
	public static final String PUSH_APP_KEY_AO = "YOUR_PUSH_APP_KEY_AO";
	/**
	 * Changing this changes all four permission names in Permissions.PushPermissions, which are
	 * built by appending suffixes to it.
	 */
	public static final String PACKAGE_NAME = "com.tallatix.xiangcunread";
	public static final String BUILD_TYPE = "release";
	public static final String EMPTY_TEXT_D = "";
	/**
	 * VERSION_CODE is an int and VERSION_NAME a String, and nothing here ties one to the other, so
	 * each must be edited on its own.
	 */
	public static final int VERSION_CODE = 1160;
	public static final String VERSION_NAME = "5.75";
	public static final String EMPTY_TEXT_G = "";
	public static final String APP_ID_H = "YOUR_APP_ID_H";
	public static final String APP_ID_I = "YOUR_APP_ID_I";
	public static final String APP_ID_J = "YOUR_APP_ID_J";
	public static final String APP_ID_K = "YOUR_APP_ID_K";

	public static final String APP_ID_L = "YOUR_APP_ID_L";
	public static final String APP_ID_M = "YOUR_APP_ID_M";
	public static final String APP_ID_N = "YOUR_APP_ID_N";
	public static final String APP_ID_O = "YOUR_APP_ID_O";
	public static final String APP_ID_P = "YOUR_APP_ID_P";
	public static final String APP_ID_Q = "YOUR_APP_ID_Q";
	public static final String APP_ID_R = "YOUR_APP_ID_R";
	public static final String EMPTY_TEXT_LOWER_S = "";
	public static final String APP_ID_T = "YOUR_APP_ID_M";
	public static final String APP_ID_U = "YOUR_APP_ID_Q";
	public static final String APP_ID_V2 = "YOUR_APP_ID_V2";
	public static final String APP_ID_W2 = "YOUR_APP_ID_V2";
	public static final String APP_ID_X2 = "YOUR_APP_ID_X2";
	public static final String APP_ID_Y2 = "YOUR_APP_ID_Y2";
	public static final String EMPTY_TEXT_Z = "";

}
