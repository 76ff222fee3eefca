/*
 * Holds the integer ids that Action subclasses return from createId, one per kind of action; each
 * is nonzero, since Action rejects zero.
 */
package com.tallatix.android.component.action

/**
 * The values rise in steps of 0x1000, so 0x10000 (65536) follows 0x9000 (36864) instead of 0xA000.
 */
object ActionIds {
    /**
     * app寨根根据网络情况提示下载
     */
    const val ACTION_APK_GUIDE = 0x1000

    /**
     * 书籍栏 引导(侧滑出现<<、>>符号)
     */
    const val ACTION_BOOK_BAR_GUIDE = 0x2000
    /**
     * 书架 引导
     */
    const val ACTION_BOOK_SHELF_GUIDE = 0x3000
    /**
     * 发现 引导
     */
    const val ACTION_BOOK_STORE_GUIDE = 0x4000

    /**
     * 标记用户登录或注册引导弹窗
     */
    const val ACTION_LOGIN_TIP = 0x5000

    /**
     * 新用户礼包领取结果弹出
     */
    const val ACTION_NEW_USER_PRIVILEGE_RESULT = 0x6000
    /**
     * tips弹框
     */
    const val ACTION_POP_MASSAGE = 0x7000


    /**
     * 外部传递过来的某个fragment索引
     */
    const val ACTION_SELECT_HOME_PAGE = 0x8000

    /**
     * 设置推送动作
     */
    const val ACTION_SETTING_PUSH = 0x9000

    /**
     * 用户升级
     */
    const val ACTION_USER_LEVEL_UP = 0x10000
}
