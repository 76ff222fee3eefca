/*
 * Shows a full-view day or night background color and can fade between the two. A
 * TransitionDrawable holds dayColor as layer 0 and nightColor as layer 1. init, day and night show
 * a plain color and move that drawable to the matching layer at once. toggle installs the drawable
 * and animates it, so it always starts from the layer set earlier.
 */
package com.tallatix.android.view.customControls.daynight

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.View
import com.tallatix.android.common.util.PrefUtil

class DayNightTransitionView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr),
    IDayNightOption,
    IDayNightView {
    private var transitionDrawable: TransitionDrawable? = null
    private var isDayModel = false
    override fun attachView(isDay: Boolean) {
    }

    override fun detachView() {
    }

    /**
     * 初始化
     */
    private fun init() {
        // Layer 0 is shown before a transition and layer 1 after startTransition completes.
        transitionDrawable = TransitionDrawable(
            arrayOf<Drawable>(
                ColorDrawable(dayColor),
                ColorDrawable(nightColor)
            )
        )
        isDayModel = !PrefUtil.isNightMode()
        setBackgroundColor(if (isDayModel) dayColor else nightColor)
        // In night mode this jumps the drawable to layer 1 at once, so a later toggle fades from
        // night to day.
        if (!isDayModel) {
            transitionDrawable?.startTransition(0)
        }
    }

    /**
     * 日间
     */
    override fun day() {
        // setBackgroundColor replaces the background with a plain color; toggle brings back the
        // transition drawable.
        transitionDrawable?.reverseTransition(0)
        setBackgroundColor(dayColor)
    }

    /**
     * 夜间
     */
    override fun night() {
        transitionDrawable?.startTransition(0)
        setBackgroundColor(nightColor)
    }

    // Stores the flag first so a later toggle flips from the new state.
    override fun setDayNight(isDay: Boolean) {
        isDayModel = isDay
        if (isDayModel) {
            day()
        } else {
            night()
        }
    }

    /**
     * 切换
     */
    override fun toggle() {
        // Reinstalls the drawable after day, night or init replaced it with a plain color.
        if (background !is TransitionDrawable) {
            setBackgroundDrawable(transitionDrawable)
        }
        isDayModel = !isDayModel
        if (isDayModel) {
            // Fades back to layer 0 (day) over DURATION, 300 ms; startTransition fades to layer 1
            // (night).
            transitionDrawable?.reverseTransition(DURATION)
        } else {
            transitionDrawable?.startTransition(DURATION)
        }
    }

    /**
     * 初始化
     */
    init {
        init()
    }

    companion object {
        /**
         * 时间
         */
        private const val DURATION = 300
    }
}
