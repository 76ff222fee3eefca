/*
 * Builds and recolors a button background that paints either its fill or its stroke from a
 * ColorStateList. fromAttributeSet reads the styled attributes, falls back to a preset of
 * disabled, pressed and default colors, and picks the corner style; setBackgroundWithType and
 * setBackgroundWithRes recolor the drawable later. setBackgroundData and setStrokeData store the
 * list in colorStateList, which onStateChange and isStateful read so that each state change
 * recolors the active part, chosen by isBorderModel. On API 21 and up the list goes straight to
 * GradientDrawable; below that only the color for the current state is applied. With
 * mRadiusAdjustBounds set, onBoundsChange recomputes the corner radius whenever the bounds change.
 */
package com.tallatix.android.view.customControls

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.support.annotation.ColorRes
import android.support.v4.app.ActivityCompat
import android.util.AttributeSet
import com.tallatix.android.common.util.AppUtils
import com.tallatix.xiangcunread.R

/**
 * description ：通用按钮Drawable
 */

class TDButtonDrawable : GradientDrawable() {
    companion object {
        private const val STROKE_WIDTH = 1f

        /**
         * 根据atts配置生成按钮Drawable
         */
        fun fromAttributeSet(context: Context, attrs: AttributeSet, defStyleAttr: Int): TDButtonDrawable {
            // Attributes are read by position in the styleable array, so each index below must
            // match the order of that array's entries.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.am, defStyleAttr, 0)

            // 背景色
            var colorStateList = typedArray.getColorStateList(0)

            // 描边宽度
            val strokeWidth = typedArray.getDimensionPixelSize(1,
                    AppUtils.dpToPx(STROKE_WIDTH))
            // 圆角模式 (圆角半径自适应高度或宽度)
            val radiusAdjustBounds = typedArray.getBoolean(4, false)
            // 描边模式
            val borderModel = typedArray.getBoolean(3, false)
            // 选择器自动修改字体颜色
            val autoChangeTextColor = typedArray.getBoolean(2, true)
            // 圆角半径
            val radius = typedArray.getDimensionPixelSize(5, AppUtils.dpToPx(6f))
            // 圆角 四角单独设置半径
            val cornerRadiusTopLeft = typedArray.getDimensionPixelSize(8, 0)
            val cornerRadiusTopRight = typedArray.getDimensionPixelSize(9, 0)
            val cornerRadiusBottomLeft = typedArray.getDimensionPixelSize(6, 0)
            val cornerRadiusBottomRight = typedArray.getDimensionPixelSize(7, 0)

            // 内置背景模式
            val drawableType = typedArray.getInt(10, 0)

            // Every value has been copied out above, so the TypedArray can be recycled before the
            // drawable is built.
            typedArray.recycle()

            val drawable = TDButtonDrawable()

            // 背景色
            if (colorStateList == null) { // 使用内置默认颜色
                // With no color attribute, drawableType picks a preset; its default 0 falls to the
                // else branch of getColorStateListByType, the style1 colors.
                colorStateList = getColorStateListByType(context, drawableType)
            }
            // 是否自动改变字体颜色
            drawable.isAutoChangeTextColor = autoChangeTextColor

            // Set here because onStateChange uses it to decide whether state changes recolor the
            // stroke or the fill.
            drawable.isBorderModel = borderModel
            if (borderModel) {
                // Border mode puts the list on the stroke only; the fill is not set here.
                drawable.setStrokeData(strokeWidth, colorStateList)
            } else {
                drawable.setBackgroundData(colorStateList)
            }

            // 圆角相关设置
            if (radiusAdjustBounds) {
                // Takes priority over both radius attributes; the radius itself is applied only
                // once onBoundsChange receives the bounds.
                drawable.mRadiusAdjustBounds = true
            } else if (cornerRadiusTopLeft > 0 || cornerRadiusTopRight > 0 ||
                    cornerRadiusBottomLeft > 0 || cornerRadiusBottomRight > 0) {

                // GradientDrawable reads cornerRadii as x,y pairs for top-left, top-right,
                // bottom-right, bottom-left; e.g. only cornerRadiusTopLeft = 8 gives
                // [8,8,0,0,0,0,0,0], so unset corners stay square instead of falling back to
                // radius.
                drawable.cornerRadii = floatArrayOf(cornerRadiusTopLeft.toFloat(), cornerRadiusTopLeft.toFloat(),
                        cornerRadiusTopRight.toFloat(), cornerRadiusTopRight.toFloat(),
                        cornerRadiusBottomRight.toFloat(), cornerRadiusBottomRight.toFloat(),
                        cornerRadiusBottomLeft.toFloat(), cornerRadiusBottomLeft.toFloat())
            } else {
                // Uniform radius, 6dp unless the attribute gives another.
                drawable.cornerRadius = radius.toFloat()
            }

            return drawable
        }

        /**
         * 根据预设的样式类型获取用于按钮的ColorStateList
         */
        private fun getColorStateListByType(context: Context, type: Int): ColorStateList {

            // Each preset lists its colors in the same order as the states array below: disabled,
            // pressed, default.
            val colors = when (type) {
                2 -> {
                    intArrayOf(ActivityCompat.getColor(context, R.color.comm_button_style2_disable),
                            ActivityCompat.getColor(context, R.color.comm_button_style2_press),
                            ActivityCompat.getColor(context, R.color.comm_button_style2_default))
                }
                3 -> {
                    intArrayOf(ActivityCompat.getColor(context, R.color.comm_button_style3_disable),
                            ActivityCompat.getColor(context, R.color.comm_button_style3_press),
                            ActivityCompat.getColor(context, R.color.comm_button_style3_default))
                }
                // Type 4 pairs a white disabled color with the style1 pressed and default colors.
                4 -> {
                    intArrayOf(ActivityCompat.getColor(context, R.color.comm_button_white_disable),
                            ActivityCompat.getColor(context, R.color.comm_button_style1_press),
                            ActivityCompat.getColor(context, R.color.comm_button_style1_default))
                }
                else -> { // 默认
                    // Types 0, 1 and any unknown value use the style1 colors.
                    intArrayOf(ActivityCompat.getColor(context, R.color.comm_button_style1_disable),
                            ActivityCompat.getColor(context, R.color.comm_button_style1_press),
                            ActivityCompat.getColor(context, R.color.comm_button_style1_default))
                }
            }

            // ColorStateList returns the color of the first spec that matches, so disabled comes
            // first and a disabled button never shows the pressed color; the empty spec matches
            // any state and must stay last as the fallback.
            val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), // 禁用
                    intArrayOf(android.R.attr.state_pressed), // 按下
                    intArrayOf()) // 普通

            return ColorStateList(states, colors)
        }
    }


    /**
     * 圆角半径自适应高度或宽度
     */
    var mRadiusAdjustBounds = false

    /**
     * 背景或描边使用的颜色
     */
    var colorStateList: ColorStateList? = null
        private set

    /**
     * 边框模式 不会使用setColor，颜色对DrawableState响应依赖于ColorStateList
     * 默认为false 背景模式
     */
    var isBorderModel: Boolean = false
        private set

    /**
     * fromAttributeSet sets this from attribute index 2 with default true, but a drawable created
     * directly keeps false; this class only stores it.
     */
    var isAutoChangeTextColor = false
        private set

    /**
     * 描边宽度
     */
    private var strokeWidth = AppUtils.dpToPx(STROKE_WIDTH)


    /**
     * 背景模式更新颜色使用该方法以支持selector
     */
    private fun setBackgroundData(colors: ColorStateList?) {
        // Stored so onStateChange and isStateful keep tracking the list after this call.
        this.colorStateList = colors
        // GradientDrawable.setColor(ColorStateList) exists only from API 21; older versions get
        // the single color for the current state, and a null list gives 0, fully transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setColor(colors)
        } else {
            this.setColor(colors?.getColorForState(state, 0) ?: 0)
        }
    }

    /**
     * 边框模式更新颜色使用该方法以支持selector
     */
    private fun setStrokeData(width: Int, colors: ColorStateList?) {
        this.colorStateList = colors
        // Kept so onStateChange and the setBackgroundWith methods redraw the stroke at this width.
        strokeWidth = width
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setStroke(width, colors)
        } else {
            this.setStroke(width, colors?.getColorForState(state, 0) ?: 0)
        }
    }


    /**
     * Returning true whenever a list is set makes the drawable redraw on every state change, even
     * when the resolved color stays the same.
     */
    override fun onStateChange(stateSet: IntArray): Boolean {
        val stateChange = super.onStateChange(stateSet)
        // 选择器颜色变化
        return if (colorStateList != null && isBorderModel) {
            // A state with no matching spec resolves to 0; border mode recolors the stroke at the
            // stored width, background mode the fill.
            val colorForState = colorStateList?.getColorForState(stateSet, 0) ?: 0
            setStroke(strokeWidth, colorForState)
            true
        } else if (colorStateList != null) {
            val colorForState = colorStateList?.getColorForState(stateSet, 0) ?: 0
            setColor(colorForState)
            true
        } else {
            // Without a list, the result is whatever GradientDrawable reports.
            stateChange
        }
    }

    override fun isStateful(): Boolean {
        // Elvis binds tighter than ||, so a missing list counts as false before super is asked; a
        // view only forwards state changes to a stateful drawable, which onStateChange depends on.
        return colorStateList?.isStateful ?: false || super.isStateful()
    }

    override fun onBoundsChange(r: Rect) {
        super.onBoundsChange(r)
        if (mRadiusAdjustBounds) {
            // Half the shorter side gives pill ends or a circle; integer division drops the
            // remainder, e.g. 200x61 bounds give 30.
            super.setCornerRadius((Math.min(r.width(), r.height()) / 2).toFloat())
        }
    }

    /**
     * The part not in use is set to transparent so no color from the other mode stays visible, and
     * the stored strokeWidth is reused.
     */
    fun setBackgroundWithType(context: Context, type: Int, isBorderModel: Boolean) {
        this.isBorderModel = isBorderModel
        if (isBorderModel) {
            this.setColor(Color.TRANSPARENT)
            this.setStrokeData(strokeWidth, TDButtonDrawable.getColorStateListByType(context, type))
        } else {
            this.setStroke(strokeWidth, Color.TRANSPARENT)
            this.setBackgroundData(TDButtonDrawable.getColorStateListByType(context, type))
        }
    }

    /**
     * Works like setBackgroundWithType but takes the list from a color resource, which may be a
     * plain color or a selector.
     */
    fun setBackgroundWithRes(context: Context, @ColorRes res: Int, isBorderModel: Boolean) {
        this.isBorderModel = isBorderModel
        if (isBorderModel) {
            this.setColor(Color.TRANSPARENT)
            this.setStrokeData(strokeWidth, context.resources.getColorStateList(res))
        } else {
            this.setStroke(strokeWidth, Color.TRANSPARENT)
            this.setBackgroundData(context.resources.getColorStateList(res))
        }
    }
}
