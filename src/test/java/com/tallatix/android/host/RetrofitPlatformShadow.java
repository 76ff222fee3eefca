package com.tallatix.android.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

/**
 * Retrofit takes its Android platform (answers to enqueued calls delivered on the main thread) only when the VM
 * is Dalvik; under Robolectric it would take the plain JVM one and answer on OkHttp's threads. Here it takes
 * the Android one, as on a device.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class RetrofitPlatformShadow {

    @Implementation
    protected static Object findPlatform() throws Exception {
        Constructor<?> android = Class.forName("retrofit2.Platform$Android", true,
                RetrofitPlatformShadow.class.getClassLoader()).getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }
}
