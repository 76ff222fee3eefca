/*
 * Callback with a single no-argument onUpdate notification.
 */
package com.tallatix.android.view.reader.view;

public interface PageUpdateListener {
	public void onUpdate();
}
