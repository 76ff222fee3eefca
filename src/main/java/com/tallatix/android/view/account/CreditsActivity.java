package com.tallatix.android.view.account;

import android.os.Bundle;

import com.tallatix.android.view.browser.PopBrowserActivity;

/**
 * 积分页：在弹出浏览器中打开积分页面（积分与礼包兑换）。兑换成功对话框中的“去书架”会关闭本页。
 */
public class CreditsActivity extends PopBrowserActivity {
    public static final String CREDITS_PATH = "/android/credits/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Push actions and page links open this screen without an address.
        if (getIntent().getStringExtra(KEY_URL) == null) {
            getIntent().putExtra(KEY_URL, CREDITS_PATH);
        }
        super.onCreate(savedInstanceState);
    }
}
