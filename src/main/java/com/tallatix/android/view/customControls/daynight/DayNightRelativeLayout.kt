/*
 * Tints a RelativeLayout's drawn content with dayColor or nightColor, chosen on each draw from
 * PrefUtil.isNightMode(). initView sets the paint's blend mode and creates the rect; dispatchDraw
 * resizes the rect and fills it after the children draw.
 */
package com.tallatix.android.view.customControls.daynight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.tallatix.android.common.util.PrefUtil

class DayNightRelativeLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr),
    IDayNightOption {
    private val paint = object : Paint(neutralColor) {
        init {
            style = Paint.Style.FILL
        }
    }
    private var layoutRect: RectF? = null

    /**
     * 初始化相关方法
     */
    private fun initView() {
        // SRC_ATOP tints only pixels that are already drawn, so transparent regions stay clear.
        val xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        paint.xfermode = xfermode
        layoutRect = RectF()
    }

    /**
     * 重新绘画
     */
    override fun dispatchDraw(canvas: Canvas) {
        // Children draw before the tint so it lies over them.
        super.dispatchDraw(canvas)
        val isDay = !PrefUtil.isNightMode()
        paint.color = if (isDay) dayColor else nightColor
        // The rect covers the measured size, e.g. 150x150 gives (0, 0, 150, 150).
        layoutRect?.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
        canvas.drawRect(layoutRect!!, paint)
    }

    /**
     * 初始化画笔
     */
    init {
        // Declared after the paint property, so paint is initialized when initView runs.
        initView()
    }
}
