package com.tallatix.android.view.customControls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 点赞动画: the layout around a comment's like icon. playZan floats a "+1" up from the given point
 * and fades it out; cancelZan (an unlike) removes any that are still in the air.
 */
public class ZanAnimation extends RelativeLayout {
    private static final long DURATION = 800;
    private final List<AnimatorSet> running = new ArrayList<>();

    public ZanAnimation(Context context) {
        super(context);
    }

    public ZanAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZanAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param x the horizontal centre of the "+1", in this layout's coordinates
     * @param y its top, in this layout's coordinates
     */
    public void playZan(Context context, float x, float y) {
        final TextView plusOne = new TextView(context);
        plusOne.setText("+1");
        plusOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        plusOne.setTextColor(Color.parseColor("#ff7e2d"));
        addView(plusOne, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        plusOne.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        plusOne.setX(x - plusOne.getMeasuredWidth() / 2f);
        plusOne.setY(y);

        float rise = 30 * getResources().getDisplayMetrics().density;
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(plusOne, View.TRANSLATION_Y, y, y - rise),
                ObjectAnimator.ofFloat(plusOne, View.ALPHA, 1f, 0f));
        set.setDuration(DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                running.remove(set);
                removeView(plusOne);
            }
        });
        running.add(set);
        set.start();
    }

    public void cancelZan() {
        for (AnimatorSet set : new ArrayList<>(running)) {
            set.cancel();
        }
        running.clear();
    }
}
