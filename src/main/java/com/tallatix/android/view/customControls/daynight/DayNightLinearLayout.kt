/*
 * Tints a LinearLayout's drawn content with dayColor or nightColor, read from
 * PrefUtil.isNightMode() on every draw. initView gives the paint its blend mode and creates the
 * rect; dispatchDraw sizes the rect to the view and fills it over the children.
 */
package com.tallatix.android.view.customControls.daynight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout
import com.tallatix.android.common.util.PrefUtil

class DayNightLinearLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr),
    IDayNightOption {
    private var layoutRect: RectF? = null
    private val paint = object : Paint(neutralColor) {
        init {
            style = Paint.Style.FILL
        }
    }

    /**
     * 初始化相关方法
     */
    private fun initView() {
        // SRC_ATOP keeps the view's alpha, so only already drawn pixels are tinted.
        val xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        paint.xfermode = xfermode
        layoutRect = RectF()
    }

    /**
     * 重新绘画
     */
    override fun dispatchDraw(canvas: Canvas) {
        // Drawing children first puts the tint on top of them.
        super.dispatchDraw(canvas)
        val isDay = !PrefUtil.isNightMode()
        paint.color = if (isDay) dayColor else nightColor
        // The rect matches the measured size, e.g. 320x48 gives (0, 0, 320, 48).
        layoutRect!!.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
        canvas.drawRect(layoutRect!!, paint)
    }

    /**
     * 初始化画笔
     */
    init {
        // This init block runs after both property initializers, so paint and layoutRect exist
        // when initView uses them.
        initView()
    }
}
