package com.tallatix.android.view.dialog;

import android.app.Activity;
import android.view.View;

import com.tallatix.android.view.BaseActivity;

/**
 * 用户协议与隐私政策: each button opens its page in the app's browser.
 */
public class AgreementDialog extends MessageDialog {
    private static final String USER_AGREEMENT_URL = "/android/protocol/user";
    private static final String PRIVACY_POLICY_URL = "/android/protocol/privacy";

    public AgreementDialog(final Activity activity) {
        super(activity);
        setCanceledOnTouchOutside(true);
        setTitle("用户协议与隐私政策");
        setMessage("登录即表示您已阅读并同意《用户协议》和《隐私政策》，请点击下方按钮查看全文。");
        setNegativeButton("用户协议", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                open(activity, USER_AGREEMENT_URL);
            }
        });
        setPositiveButton("隐私政策", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                open(activity, PRIVACY_POLICY_URL);
            }
        });
    }

    private static void open(Activity activity, String url) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).openPopBrowser(url);
        }
    }
}
