package com.tallatix.android.host;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * The host's part of Retrofit: on a device Retrofit sees Dalvik and hands each enqueued call's answer to the main
 * thread; on the JVM it would answer on OkHttp's thread, where the app's callbacks may not touch views.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class RetrofitPlatformShadow {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
