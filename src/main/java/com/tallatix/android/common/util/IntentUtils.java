/*
 * Asks the package manager from the ApplicationData instance whether any installed activity can
 * handle the given intent; it returns true only when one can.
 */
package com.tallatix.android.common.util;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.tallatix.android.common.application.ApplicationData;

public class IntentUtils {

    /**
     * 是否有应用能处理该 Intent
     */
    public static boolean isResolvable(Intent intent) {
        PackageManager pm = ApplicationData.instance.getPackageManager();
        return intent.resolveActivity(pm) != null;
    }
}
