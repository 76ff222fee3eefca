/*
 * Draws a segmented outline around a RadioGroup: a rounded border split into equal-width columns
 * by vertical lines, with the checked button's column outlined again in the checked color. addView
 * records each button's id with its column in checkedIndexArray, and onDraw looks up the checked
 * id there to place the highlight, while radii rounds only the outer corners of that column. The
 * listener installed in init, or the wrapper from setOnCheckedChangeListener, invalidates on each
 * check change so the highlight is redrawn. Columns are always equal width, whatever the buttons'
 * own widths.
 */
package com.tallatix.android.view.customControls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import com.tallatix.android.common.util.AppUtils
import com.tallatix.xiangcunread.R

class TDOptionRadioGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :RadioGroup(context,attrs){
    companion object {
        private const val PAINT_FLAGS = Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG
    }

    private val paint = Paint(PAINT_FLAGS)
    private val borderRect = RectF()
    private val borderPath = Path()
    private val checkedRect = RectF()
    private val checkedPath = Path()

    /**
     * Maps a button's view id to its zero-based column; SparseIntArray.get returns 0 for an
     * unknown id, so a missing entry reads as the first column.
     */
    private val checkedIndexArray = SparseIntArray()

    private var drawPadding = AppUtils.dpToPx(1f).toFloat()
    private var strokeWidth = AppUtils.dpToPx(1f).toFloat()
    /**
     * Both hold color resource ids, resolved with ContextCompat.getColor on each draw.
     */
    private var checkedColor = R.color.setting_radio_button_border_checked
    private var uncheckedColor = R.color.setting_radio_button_border_unchecked
    private var radius = AppUtils.dpToPx(2f).toFloat()

    /**
     * With no button checked the id is -1 and this yields 0, which is why onDraw checks the id
     * before drawing the highlight.
     */
    private val checkedIndex get() = checkedIndexArray.get(checkedRadioButtonId)
    private val isFirstButtonChecked get() = checkedIndex == 0
    private val isLastButtonChecked get() = checkedIndex == childCount - 1

    private val radii: FloatArray
        get() {
            val tl = if (isFirstButtonChecked) radius else 0f
            val tr = if (isFirstButtonChecked) radius else 0f
            val bl = if (!isFirstButtonChecked && isLastButtonChecked) radius else 0f
            val br = if (!isFirstButtonChecked && isLastButtonChecked) radius else 0f

            // Path.addRoundRect reads x,y pairs as top-left, top-right, bottom-right, bottom-left,
            // so this rounds the left corners when the first column is checked and the right
            // corners when the last is; middle columns stay square, and with a single child only
            // the left side is rounded because the first-column case wins.
            return floatArrayOf(tl, tl, bl, bl, br, br, tr, tr)
        }

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        // ViewGroup skips onDraw by default, so without this the outline would never be drawn.
        setWillNotDraw(false)
        // The highlight follows the check even when no listener is set.
        super.setOnCheckedChangeListener { _, _ -> invalidate() }
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // The recorded slot is childCount before insertion, so a button's segment is its arrival
        // order, not the index argument. It is recorded after super.addView, which gives a
        // button without an id its generated one.
        super.addView(child, index, params)
        checkedIndexArray.put(child.id, childCount - 1)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val childCount = childCount
        // Float division because drawPadding is a float; e.g. width 300, padding 3 and 3 children
        // give 98, with dividers at x 101 and 199. With no children this is infinite but unused,
        // since the block below is skipped.
        val verticalLineInterval = ((measuredWidth - 2 * drawPadding) / childCount)

        if (childCount > 0) {
            // 画边框和竖线
            paint.color = ContextCompat.getColor(context, uncheckedColor)

            borderRect.set(drawPadding, drawPadding, measuredWidth - drawPadding, measuredHeight - drawPadding)
            borderPath.rewind()
            borderPath.addRoundRect(borderRect, radius, radius, Path.Direction.CW)
            canvas.drawPath(borderPath, paint)

            // Only interior dividers are drawn: n columns need n-1 lines, and the outer edges come
            // from the border.
            for (i in 1 until childCount) {
                val topX = verticalLineInterval * i + drawPadding
                val startY = drawPadding
                val stopX = verticalLineInterval * i + drawPadding
                val stopY = measuredHeight - drawPadding
                canvas.drawLine(topX, startY, stopX, stopY, paint)
            }

            if (checkedRadioButtonId != -1) {
                paint.color = ContextCompat.getColor(context, checkedColor)
                // The highlighted column starts at padding plus checkedIndex intervals and is one
                // interval wide, e.g. index 1 in the example above spans x 101 to 199.
                checkedRect.set(verticalLineInterval * checkedIndex + drawPadding, drawPadding,
                        verticalLineInterval * checkedIndex + verticalLineInterval + drawPadding,
                        measuredHeight - drawPadding)
                checkedPath.rewind()
                checkedPath.addRoundRect(checkedRect, radii, Path.Direction.CW)
                canvas.drawPath(checkedPath, paint)
            }
        }
    }

    override fun setOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        // This replaces the listener set in init, so it redraws the highlight too.
        super.setOnCheckedChangeListener { group, checkedId ->
            listener.onCheckedChanged(group, checkedId)
            invalidate()
        }
    }

}
