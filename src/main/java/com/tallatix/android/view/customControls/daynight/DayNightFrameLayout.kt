/*
 * Tints a FrameLayout's drawn content with dayColor or nightColor, picked on each draw from
 * PrefUtil.isNightMode(). The paint gets its SRC_ATOP mode once in init, and dispatchDraw recolors
 * it and fills the full measured area over the children.
 */
package com.tallatix.android.view.customControls.daynight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.tallatix.android.common.util.PrefUtil

class DayNightFrameLayout
/**
 * 带参构造函数.
 *
 * @param context 上下文
 * @param attrs 属性
 * @param defStyleAttr 默认样式
 */
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr),
    IDayNightOption {
    private val paint = object : Paint(neutralColor) {
        init {
            style = Paint.Style.FILL
        }
    }
    private var layoutRect: RectF? = null

    /**
     * 初始化画笔和矩形
     */
    init {
        // SRC_ATOP puts the tint only where pixels were already drawn, so transparent areas stay
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        layoutRect = RectF()
    }

    /**
     * 重新绘画
     */
    override fun dispatchDraw(canvas: Canvas) {
        // Children must draw first; otherwise the tint has no pixels to cover.
        super.dispatchDraw(canvas)
        val isDay = !PrefUtil.isNightMode()
        paint.color = if (isDay) dayColor else nightColor
        // Indexed assignment maps to RectF.set(left, top, right, bottom), e.g. a 200x80 view gives
        // (0, 0, 200, 80).
        layoutRect!![0f, 0f, measuredWidth.toFloat()] = measuredHeight.toFloat()
        canvas.drawRect(layoutRect!!, paint)
    }
}
