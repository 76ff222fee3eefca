package com.tallatix.android.view.customControls.daynight

/**
 * A view that follows the day/night mode.
 */
interface IDayNightView {
    fun attachView(isDay: Boolean)

    fun detachView()

    fun day()

    fun night()

    fun setDayNight(isDay: Boolean)

    fun toggle()
}
