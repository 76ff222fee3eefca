// Stand-in for the Umeng share SDK's UMImage: an image to share, which the stand-in never sends.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resourceId) {
    }

    public UMImage(Context context, String url) {
    }
}
