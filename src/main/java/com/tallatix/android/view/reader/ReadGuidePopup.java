/*
 * Shows a full-screen guide that demonstrates tapping the reading page. Once shown, the hand image
 * slides to the centre of the normal icon; when that ends, the click-button layout appears and the
 * three wave images start pulsing, the second and third started later through waveHandler.
 * Touching the middle view stops the waves, dismisses the popup and, when opened from the book
 * screen, opens BookActivity's menu.
 */
package com.tallatix.android.view.reader;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.tallatix.xiangcunread.R;

/**
 * 阅读点击屏幕操作指南
 */
public class ReadGuidePopup extends PopupWindow {

    /**
     * Starts the delayed waves; the case values 2 and 3 must match MSG_WAVE2 and MSG_WAVE3. It
     * uses the looper of the thread that builds the popup, so the animations start there.
     */
    private Handler waveHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    wave2View.startAnimation(wave2Animation);
                    break;
                case 3:
                    wave3View.startAnimation(wave3Animation);
                    break;
            }
        }
    };

    private ImageView normalIcon;
    private ImageView wave1View, wave2View, wave3View;
    private AnimationSet wave1Animation, wave2Animation, wave3Animation;
    private ImageView handView;
    private RelativeLayout clickButtonLayout;

    private ImageView middleView;

    /**
     * 阅读页操作引导
     */
    public ReadGuidePopup(final Context context, final boolean fromBookActivity) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_read_guide_animation, null);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setContentView(contentView);
        this.setFocusable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        // On platform versions below 24, update() applies the size, focus and background set
        // above.
        if (Build.VERSION.SDK_INT < 24) {
            this.update();
        }

        normalIcon = (ImageView) contentView.findViewById(R.id.normal);
        wave1View = (ImageView) contentView.findViewById(R.id.wave1);
        wave2View = (ImageView) contentView.findViewById(R.id.wave2);
        wave3View = (ImageView) contentView.findViewById(R.id.wave3);
        handView = (ImageView) contentView.findViewById(R.id.read_guide_hand);
        clickButtonLayout = (RelativeLayout) contentView.findViewById(R.id.clickbtn_rl);

        middleView = (ImageView) contentView.findViewById(R.id.read_guide_middle);

        // Each wave view gets its own set so the three can start at different times.
        wave1Animation = createWaveAnimation();
        wave2Animation = createWaveAnimation();
        wave3Animation = createWaveAnimation();
        middleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on the first touch event of any kind, so the guide closes as soon as the
                // middle view is pressed.
                clearWaveAnimations();
                dismissGuide();
                if (fromBookActivity) {
                    BookActivity.getInstance().openMenu();
                }
                return true;
            }
        });


    }

    private static final int WAVE_DELAY_MS = 600;
    private static final int HAND_MOVE_DURATION_MS = 1000;


    /**
     * Each pass scales the image from 1x to 2x about its centre while fading alpha from 1.0 to 0.1
     * over 1800 ms, repeating until the view's animation is cleared.
     */
    private AnimationSet createWaveAnimation() {
        AnimationSet wave1Animation = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1800);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        alphaAnimation.setDuration(1800);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        wave1Animation.addAnimation(scaleAnimation);
        wave1Animation.addAnimation(alphaAnimation);
        return wave1Animation;
    }

    private static final int MSG_WAVE2 = 2;
    private static final int MSG_WAVE3 = 3;

    private void startWaveAnimations() {
        wave1View.startAnimation(wave1Animation);
        // With a 600 ms delay the waves start at 0, 600 and 1200 ms, a third of the 1800 ms cycle
        // apart, so they stay evenly staggered.
        waveHandler.sendEmptyMessageDelayed(MSG_WAVE2, WAVE_DELAY_MS);
        waveHandler.sendEmptyMessageDelayed(MSG_WAVE3, WAVE_DELAY_MS * 2);
    }

    private void playHandMoveAnimation() {
        int positionX = 0, positionY = 0;
        int[] location = new int[2];
        int[] location2 = new int[2];
        normalIcon.getLocationOnScreen(location);
        handView.getLocationOnScreen(location2);
        positionX = location[0] + normalIcon.getWidth() / 2;
        positionY = location[1] + normalIcon.getHeight() / 2;
        // The hand's top-left ends 7 px left of and 5 px above the icon centre. E.g. an icon at
        // (100, 200) sized 40 by 40 has centre (120, 220); a hand at (300, 500) gives moveX 187
        // and moveY 285, so it ends at (113, 215).
        int moveX = location2[0] - positionX + 7, moveY = location2[1] - positionY + 5;
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(handView, "translationY", -moveY)
                        .setDuration(HAND_MOVE_DURATION_MS),
                ObjectAnimator.ofFloat(handView, "translationX", -moveX).setDuration(HAND_MOVE_DURATION_MS));
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                clickButtonLayout.setVisibility(View.VISIBLE);
                startWaveAnimations();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    private void clearWaveAnimations() {
        // Passing null drops every pending wave message, so a wave cannot restart after being
        // cleared.
        waveHandler.removeCallbacksAndMessages(null);
        wave1View.clearAnimation();
        wave2View.clearAnimation();
        wave3View.clearAnimation();

    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The hand movement starts 100 ms after showing, giving the popup's views time to be
        // placed before their screen locations are read.
        wave2View.postDelayed(new Runnable() {
            @Override
            public void run() {
                playHandMoveAnimation();
            }
        }, 100);
    }

    private void dismissGuide() {
        this.dismiss();
    }
}
