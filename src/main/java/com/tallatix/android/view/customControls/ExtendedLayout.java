package com.tallatix.android.view.customControls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A panel that folds open and shut: its height runs between 0 and the height of its content. It
 * starts shut. The listener gets the open fraction, from 0 (shut) to 1 (open), as it moves.
 */
public class ExtendedLayout extends FrameLayout {
    private static final long DURATION = 250;

    private float fraction;
    private float target;
    private ValueAnimator animator;
    private OnExpandChangeListener onExpandChangeListener;

    public ExtendedLayout(Context context) {
        super(context);
    }

    public ExtendedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnExpandChangeListener(OnExpandChangeListener listener) {
        onExpandChangeListener = listener;
    }

    public boolean isExpanded() {
        return fraction == 1f;
    }

    public boolean isCollapsed() {
        return fraction == 0f;
    }

    public void toggle() {
        // While it moves, a toggle turns it back the other way.
        animateTo(target == 1f ? 0f : 1f);
    }

    public void collapse() {
        animateTo(0f);
    }

    private void animateTo(float target) {
        this.target = target;
        if (animator != null) {
            animator.cancel();
        }
        if (fraction == target) {
            return;
        }
        animator = ValueAnimator.ofFloat(fraction, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFraction((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setFraction(float value) {
        fraction = value;
        requestLayout();
        if (onExpandChangeListener != null) {
            onExpandChangeListener.onExpandChange(value);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is measured at its natural height, and the panel shows that share of it.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int contentHeight = getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), Math.round(contentHeight * fraction));
    }

    public interface OnExpandChangeListener {
        void onExpandChange(float fraction);
    }
}
