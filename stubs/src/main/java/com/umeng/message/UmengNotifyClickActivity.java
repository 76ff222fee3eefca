// Stand-in for the Umeng push SDK's UmengNotifyClickActivity: a plain Activity; with no push service no message ever reaches onMessage.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;

public class UmengNotifyClickActivity extends Activity {

    public void onMessage(Intent intent) {
    }
}
