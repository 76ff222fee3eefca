/*
 * An image view that holds a checked flag, flips it on each click, and exposes it as the android
 * state_checked drawable state so selector drawables can show it. Every change goes through
 * setChecked(checked, noOp). It ignores repeated values, refreshes the drawable state, and
 * notifies the single listener unless noOp is true.
 */
package com.tallatix.android.view.customControls

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

class TDCheckableImageView : AppCompatImageView, Checkable {

    private var checked: Boolean = false
    private var onCheckedChangeListener: OnCheckedChangeListener? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        // A later setOnClickListener call from outside replaces this listener, so clicks stop
        // toggling the view.
        this.setOnClickListener { isChecked = !checked }
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun setChecked(checked: Boolean) {
        setChecked(checked, false)
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Requests one extra slot so mergeDrawableStates has room to append state_checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    fun setChecked(checked: Boolean, noOp: Boolean) {
        // Setting the same value again neither redraws the view nor calls the listener.
        if (checked != this.checked) {
            this.checked = checked
            refreshDrawableState()
            // With noOp true, the state changes silently and the listener is not called.
            if (!noOp) {
                val listener = onCheckedChangeListener
                listener?.onCheckedChanged(this, this.checked)
            }
        }
    }

    /**
     * Only one listener is kept, so a new one replaces the old.
     */
    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        onCheckedChangeListener = listener
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(checkableView: View, isChecked: Boolean)
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
