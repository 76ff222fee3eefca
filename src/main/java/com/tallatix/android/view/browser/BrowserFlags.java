package com.tallatix.android.view.browser;

/**
 * 浏览器类型 browser_type 的位标记：2 退出时关闭书籍，4 隐藏标题栏，8 显示菜单，16 新用户页，32 禁止下拉刷新。
 */
public class BrowserFlags {

    public static boolean hasFlag(int browserType, int flag) {
        return (browserType & flag) == flag;
    }
}
