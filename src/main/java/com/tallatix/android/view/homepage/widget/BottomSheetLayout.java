/*
 * A bottom panel that slides up over a dimming mask and slides back down when hidden. attach must
 * run first: it stores the parent container and inserts a translucent mask into it, and a tap on
 * the mask requests a hide. animateShow and animateHide move the panel by bottomHeight pixels
 * while fading the mask, and the animating flag blocks a new animation while one runs. A finished
 * hide makes both this view and the parent container GONE.
 */
package com.tallatix.android.view.homepage.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.tallatix.xiangcunread.R;

/**
 * 书架添加分类弹窗
 */
public class BottomSheetLayout extends RelativeLayout {

    /**
     * Set true when an animation starts and false when it ends or is cancelled. Both animate
     * methods return early while it is set.
     */
    private boolean animating;

    /**
     * The slide distance in pixels, read from a dimension resource in each constructor. The hidden
     * panel sits this far below its resting place.
     */
    private int bottomHeight;

    private BottomSheetCallback listener;

    private ViewGroup parentView;

    private View mask;

    /**
     * Length in milliseconds of both the show and hide animations.
     */
    public static final long animationDuration = 300;

    public BottomSheetLayout(Context context) {
        super(context);
        bottomHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_add_class_dialog_bottom_height);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        bottomHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_add_class_dialog_bottom_height);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void attach(final ViewGroup parentView) {
        this.parentView = parentView;

        mask = new View(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mask.setBackgroundColor(Color.parseColor("#99000000"));
        // Index 0 puts the mask beneath every child the parent already has, so the panel draws
        // above it.
        parentView.addView(mask, 0, lp);

        mask.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                animateHide();
            }
        });
    }

    public void animateHide() {
        // If the panel is already hidden or mid-animation, nothing happens, so repeated mask taps
        // cannot stack hide animations.
        if (getVisibility() == GONE || animating) {
            return;
        }
        // 只有设置了回调且允许隐藏时才执行动画
        if (listener == null || !listener.canHide()) {
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // The panel slides from its resting place down by bottomHeight while the mask fades from
        // opaque to clear.
        animatorSet.playTogether(ObjectAnimator.ofFloat(this, "translationY", 0, bottomHeight)
                , ObjectAnimator.ofFloat(mask, "alpha", 1, 0f));
        animatorSet.setDuration(animationDuration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);

                animating = false;
                // A cancelled hide still ends fully hidden, so the panel is not left partway down.
                hideImmediately();
            }

            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                animating = false;

                hideImmediately();
            }

            @Override public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                animating = true;
            }
        });
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();

    }

    public void animateShow() {
        if (getVisibility() == VISIBLE || animating) {
            return;
        }
        // The panel is made visible before the slide-up so the motion can be seen. The parent
        // container is made visible when the animation starts.
        setVisibility(VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(this, "translationY", bottomHeight, 0)
                , ObjectAnimator.ofFloat(mask, "alpha", 0, 1f));

        animatorSet.setDuration(animationDuration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                parentView.setVisibility(View.VISIBLE);
                animating = true;
            }

            @Override public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override public void onAnimationCancel(Animator animation) {
                animating = false;
            }
        });
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Requires attach to have run first, because it also hides and clears parentView.
     */
    public void hideImmediately() {
        setVisibility(GONE);
        parentView.setVisibility(GONE);
        parentView.clearAnimation();
        clearAnimation();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setListener(BottomSheetCallback listener) {
        this.listener = listener;
    }

    public interface BottomSheetCallback {

        boolean canHide();

        void onHide();

    }
}
