/*
 * Values passed to AdvertBinder subclasses through onStateChanged.
 */
package com.tallatix.android.component.ad.gdt;

/**
 * 横幅广告状态：展示、隐藏、被用户关闭
 */
public enum AdvertState {
    SHOW,
    HIDE,
    CLOSE
}
