// Stand-in for the FBReader engine's UIMessageUtil: shows the error's key in a short toast (the engine's message texts are not here).
package org.geometerplus.android.util;

import android.content.Context;
import android.widget.Toast;

public final class UIMessageUtil {

    private UIMessageUtil() {
    }

    public static void showErrorMessage(Context context, String resourceKey) {
        Toast.makeText(context, resourceKey, Toast.LENGTH_SHORT).show();
    }
}
