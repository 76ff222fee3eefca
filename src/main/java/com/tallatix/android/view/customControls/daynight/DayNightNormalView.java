/*
 * A plain View whose background colour is the whole effect. setDayMode sets the colour at once.
 * toggle fades between DAY_COLOR and NIGHT_COLOR over 300 ms with an ArgbEvaluator. release
 * cancels a fade still running. isDayMode holds the mode being moved to, not the colour showing
 * mid-fade.
 */
package com.tallatix.android.view.customControls.daynight;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.view.BaseActivity;

/**
 * Full-screen layer laid over a screen's content: clear by day, darkening by night. It takes no
 * touches, so the content under it stays usable.
 */
public class DayNightNormalView extends View implements DayNightView {
    private static final int DURATION = 300;

    private boolean isDayMode;
    private ValueAnimator animator;

    public DayNightNormalView(Context context) {
        super(context);
        // Gives the layer a fixed id that the code can find it by.
        setId(BaseActivity.DAY_NIGHT_VIEW_ID);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(false);
        setFocusable(false);
        setDayMode(!PrefUtil.isNightMode());
    }

    @Override
    public void toggle() {
        // from and to are read before isDayMode flips. The fade starts from the old mode's colour,
        // not from where a running fade has got to, so a toggle mid-fade jumps.
        int from = isDayMode ? DAY_COLOR : NIGHT_COLOR;
        int to = isDayMode ? NIGHT_COLOR : DAY_COLOR;
        isDayMode = !isDayMode;
        // Cancels the previous fade so that two animators never set the background at once.
        release();
        animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    public void setDayMode(boolean isDay) {
        release();
        isDayMode = isDay;
        setBackgroundColor(isDay ? DAY_COLOR : NIGHT_COLOR);
    }

    @Override
    public void release() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
