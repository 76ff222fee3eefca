/*
 * Starts the WXCallbackActivity parent after choosing an orientation, and closes itself if the
 * parent's onCreate throws.
 */
package com.tallatix.xiangcunread.wxapi;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.tallatix.android.common.util.ActivityUtils;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On Android 8.0 the system rejects a fixed orientation on a translucent or floating
        // activity, so orientation stays unspecified there and is portrait elsewhere.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                && ActivityUtils.isTranslucentOrFloating(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

}
