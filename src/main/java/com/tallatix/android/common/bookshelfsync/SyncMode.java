package com.tallatix.android.common.bookshelfsync;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 同步模式
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SyncMode {
}
