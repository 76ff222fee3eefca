package com.tallatix.android.view.gene;

import android.os.Bundle;

import com.tallatix.android.view.BaseActivity;

/**
 * 阅读偏好引导页. guideFinished is false only while the guide is open, so LoadingActivity does not
 * restart the launch flow underneath it.
 */
public class GuideActivity extends BaseActivity {

    public static boolean guideFinished = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        guideFinished = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        guideFinished = true;
        super.onDestroy();
    }
}
