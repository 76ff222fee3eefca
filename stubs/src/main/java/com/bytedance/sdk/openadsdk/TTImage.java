// Stand-in for the Pangle ad SDK's TTImage: an image of a loaded ad; the stand-in SDK never loads one.
package com.bytedance.sdk.openadsdk;

public interface TTImage {
    String getImageUrl();

    boolean isValid();
}
