/*
 * Draws a translucent black overlay with a transparent circle cut out of its centre. Each frame is
 * painted into an offscreen bitmap held in a field and then copied to the view. This lets the
 * CLEAR-mode paint erase only the overlay's own pixels, leaving whatever the view's canvas holds
 * beneath untouched.
 */
package com.tallatix.android.view.customControls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

/**
 * 半透明遮罩，中间挖空一个圆形区域
 */
class ClipImageBorderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {


    /**
     * Inset in pixels from the left and right edges. The circle radius is measuredWidth / 2 -
     * horizontalPadding, so a width of 600 with padding 50 gives a radius of 250. Setting this
     * does not redraw the view, so the change shows on the next draw.
     */
    var horizontalPadding: Int = 0

    private val mCirclePaint: Paint
    private var mTempBitmap: Bitmap? = null
    private var mTempCanvas: Canvas? = null

    init {
        mCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        //此处必须
        mCirclePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    override fun onDraw(canvas: Canvas) {
        // Built at the current size and rebuilt when the size changes; width and height must be above zero by then.
        if (mTempBitmap == null || mTempBitmap!!.width != width || mTempBitmap!!.height != height) {
            mTempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            mTempCanvas = Canvas(mTempBitmap!!)
        }

        // Wipes the previous frame first, so the translucent fill does not build up darker on
        // every draw.
        mTempCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
        // Black at alpha 120 out of 255, roughly half opaque.
        mTempCanvas?.drawARGB(120, 0, 0, 0)
        mTempCanvas?.drawCircle(measuredWidth / 2f, measuredHeight / 2f, measuredWidth / 2f - horizontalPadding, mCirclePaint
        )
        canvas.drawBitmap(mTempBitmap!!, 0f, 0f, null)
    }
}
