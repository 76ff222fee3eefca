/*
 * A button whose background is a TDButtonDrawable built from its XML attributes, with a text
 * colour that can follow that drawable. The constructor builds the drawable, installs it without
 * losing the padding already set, and copies the drawable's auto text-colour flag. Both
 * changeStyle methods later restyle that same drawable in place, then refresh drawable state and
 * text colour. They cast the background to TDButtonDrawable, so setting a background of another
 * type makes them throw ClassCastException.
 */
package com.tallatix.android.view.customControls

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import com.tallatix.xiangcunread.R

/**
 * TDButton 会根据type的不同，绘制不同的默认背景
 *
 * @tip 目前仅支持xml布局的属性：`<TDButton .../>`
 */
class TDButton @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
: AppCompatButton(context, attrs, defStyleAttr) {

    // When false, changeTextColor leaves the text colour as it is.
    private var autoChangeTextColor = false

    // Setting this does not recolour the text at once. It only takes effect the next time a
    // changeStyle method runs.
    var isAutoChangeTextColor: Boolean
        get() = autoChangeTextColor
        set(value) {
            this.autoChangeTextColor = value
        }

    init {

        // Requires non-null attrs, which XML inflation supplies. Creating the button from code
        // without attributes throws NullPointerException here.
        val drawable = TDButtonDrawable.fromAttributeSet(context, attrs!!, defStyleAttr)

        // 背景保持padding
        setBackgroundKeepingPadding(this, drawable)

        // 仍然有必要将内容居中
        gravity = Gravity.CENTER

        // Must be copied before changeTextColor, which reads this field.
        autoChangeTextColor = drawable.isAutoChangeTextColor
        changeTextColor(drawable)

    }

    /**
     * change the text color
     */
    private fun changeTextColor(drawable: TDButtonDrawable) {
        if (autoChangeTextColor) {
            // Border style takes its text color from the drawable's color list; filled style uses
            // white text.
            if (drawable.isBorderModel && drawable.colorStateList != null)
                setTextColor(drawable.colorStateList)
            else
                setTextColor(ActivityCompat.getColor(context, R.color.comm_white))
        }
    }

    /**
     * 背景设置时，保持padding不变
     */
    private fun setBackgroundKeepingPadding(view: View, drawable: Drawable) {
        // Padding is captured first because installing a background can replace the view's padding
        // with the drawable's own padding. It is restored after the swap.
        val paddings = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        // The background property setter exists only from API 16, so older versions use the
        // deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = drawable
        } else {
            @Suppress("DEPRECATION")
            view.setBackgroundDrawable(drawable)
        }
        view.setPadding(paddings[0], paddings[1], paddings[2], paddings[3])
    }


    /**
     * description 使用 TDButton 特定的两套颜色的资源进行更新
     */
    @JvmOverloads
    fun changeStyleWithRes(resId: Int, isBorderModel: Boolean = false) {
        // Restyles the drawable already installed by the constructor instead of creating a new
        // one.
        val background = background as TDButtonDrawable
        background.setBackgroundWithRes(context, resId, isBorderModel)

        // Reapplies the view's current state, such as pressed or enabled, to the restyled drawable
        // so it updates straight away.
        drawableStateChanged()

        changeTextColor(background)

    }


    /**
     * 使其父类的RectDrawable 作用的背景类型, 其中就需要表明这个类型的属性TYPE
     *
     * @see com.tallatix.android.view.customControls.TDButton.STYLE_1
     * @see com.tallatix.android.view.customControls.TDButton.STYLE_2
     * @see com.tallatix.android.view.customControls.TDButton.STYLE_3
     * @see com.tallatix.android.view.customControls.TDButton.STYLE_4
     */
    @JvmOverloads
    fun changeStyleWithType(type: Int, isBorderModel: Boolean = false) {
        val background = background as TDButtonDrawable
        background.setBackgroundWithType(context, type, isBorderModel)

        drawableStateChanged()

        changeTextColor(background)
    }

    companion object {

        /**
         * Type codes accepted by changeStyleWithType.
         */
        const val STYLE_1 = 1
        const val STYLE_2 = 2
        const val STYLE_3 = 3
        const val STYLE_4 = 4
    }
}
