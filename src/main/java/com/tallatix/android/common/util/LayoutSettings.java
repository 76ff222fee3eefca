package com.tallatix.android.common.util;

/**
 * 阅读页排版设置（阅读器中尚未使用）
 */
public class LayoutSettings {
}
