/*
 * Carries a chapter-load result over EventBus: 0 for success, 1 for failure.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

public class LoadEvent {
    public int status;

    public LoadEvent(int loadStatus) {
        status = loadStatus;
    }
}
