package com.tallatix.android.view.account;

import android.os.Bundle;

import com.tallatix.android.view.browser.PopBrowserActivity;

/**
 * 充值页：在弹出浏览器中打开充值方式页面。调用方传入的 callbackkey 由 BaseActivity 读取，
 * 页面关闭时回调。
 */
public class RechargeMainActivity extends PopBrowserActivity {
    public static final String RECHARGE_PATH = "/android/recharge_type/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Callers start this screen without an address, so the recharge page is filled in before
        // the browser reads its arguments.
        if (getIntent().getStringExtra(KEY_URL) == null) {
            getIntent().putExtra(KEY_URL, RECHARGE_PATH);
        }
        super.onCreate(savedInstanceState);
    }
}
