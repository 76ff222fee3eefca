/*
 * Plain mutable holder with public fields and no validation; every field defaults to zero.
 */
package com.tallatix.android.component.ad.sdk.model;

/**
 * 广点通广告标识的位置与大小，交给 bindAdToView
 */
public class TDNativeParams {
    public int width;
    public int height;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int gravity;
}
