/*
 * Empty interface with no methods; implementing it only marks a type.
 */
package com.tallatix.android.common.util;

public interface RequestObserver {
}
