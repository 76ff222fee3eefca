package com.tallatix.android.view.customControls.daynight;

import android.graphics.Color;

/**
 * The layer a screen lays over its content to darken it in night mode.
 */
public interface DayNightView {
    /**
     * Day mode leaves the content as it is.
     */
    int DAY_COLOR = Color.TRANSPARENT;
    /**
     * Night mode lays half-transparent black over the content.
     */
    int NIGHT_COLOR = 0x80000000;

    /**
     * Switches to the other mode, with a short fade.
     */
    void toggle();

    /**
     * Shows the given mode at once.
     */
    void setDayMode(boolean isDay);

    /**
     * Stops what is still running, before the screen goes away.
     */
    void release();
}
