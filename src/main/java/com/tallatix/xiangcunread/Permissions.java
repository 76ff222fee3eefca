package com.tallatix.xiangcunread;

public final class Permissions {
	public static final class PushPermissions {
		/**
		 * Each name is PACKAGE_NAME plus a suffix, for example
		 * "com.tallatix.xiangcunread.permission.MIPUSH_RECEIVE". They remain compile-time constants.
		 */
		public static final String MIPUSH_RECEIVE_PERMISSION = AppConstants.PACKAGE_NAME + ".permission.MIPUSH_RECEIVE";
		public static final String PUSH_MESSAGE_PERMISSION = AppConstants.PACKAGE_NAME + ".push.permission.MESSAGE";
		public static final String C2D_MESSAGE_PERMISSION = AppConstants.PACKAGE_NAME + ".permission.C2D_MESSAGE";
		public static final String JPUSH_MESSAGE_PERMISSION = AppConstants.PACKAGE_NAME + ".permission.JPUSH_MESSAGE";
	}
}
