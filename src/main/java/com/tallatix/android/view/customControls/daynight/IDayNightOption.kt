package com.tallatix.android.view.customControls.daynight

import android.graphics.Color

/**
 * Colours of the day/night views: day leaves the content as it is, night darkens it.
 */
interface IDayNightOption {
    val dayColor: Int
        get() = DayNightView.DAY_COLOR

    val nightColor: Int
        get() = DayNightView.NIGHT_COLOR

    /**
     * Neither mode: nothing drawn.
     */
    val neutralColor: Int
        get() = Color.TRANSPARENT
}
