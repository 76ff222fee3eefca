/*
 * A ProgressBar that fakes part of its progress. Setting 0 starts a 1.5 s animation that pushes
 * the bar forward toward 80 by itself. Real values only move it forward up to 80 and are applied
 * freely above 80. onDraw draws a loading bitmap whose position and width depend on screen width
 * and progress.
 */
package com.tallatix.android.view.browser.customControls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.xiangcunread.R;

/**
 * 浏览器页面加载ProgressBar
 */
public class TDBrowserProgressBar extends ProgressBar {

    /**
     * Read once. Drawing uses the screen width, not the view's measured width.
     */
    private int screenWidth;

    private Bitmap loadingBitmap;

    private RectF drawRect = new RectF();
    private ValueAnimator animator;

    public TDBrowserProgressBar(Context context) {
        super(context);
        init();
    }

    public TDBrowserProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        // 初始化屏幕宽度
        this.screenWidth = AppUtils.getScreenWidth();
        // 取得加载图片
        loadingBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.browser_loading);
    }

    private void startAnimation(){
        if (animator == null) {

            // Animated values above 70 are compressed by 8, so the end value 150 maps to (80/8)+70
            // = 80.
            animator = ValueAnimator.ofInt(0, 150);
            animator.setDuration(1500);
            animator.setInterpolator(new DecelerateInterpolator(0.5f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = Integer.parseInt(animation.getAnimatedValue().toString());
                    // The animation only raises the bar and never lowers progress that a real
                    // update has already set. For example, the value 110 maps to (40/8)+70 = 75.
                    if ((animatedValue <= 70 ? animatedValue : ((animatedValue - 70) / 8) + 70)
                            >= TDBrowserProgressBar.super.getProgress()){
                        if (animatedValue <= 70) {
                            TDBrowserProgressBar.super.setProgress(animatedValue);
                        } else {
                            TDBrowserProgressBar.super.setProgress(((animatedValue - 70) / 8) + 70);
                        }
                    }
                }
            });
        } else {
            // The existing animator is cancelled and restarted from 0.
            animator.cancel();
        }
        animator.start();
    }

    @Override
    public void setProgress(int progress) {
        // 100 and values above 80 are always applied, and 0 restarts the creeping animation.
        // Values from 1 to 80 are applied only if they raise the bar, and negative values are
        // dropped.
        if (progress == 100) {
            super.setProgress(100);
        }
        else if (progress == 0) {
            super.setProgress(0);
            startAnimation();
        }
        else if (progress <= 80 && progress > getProgress()){
            super.setProgress(progress);
        }
        else if (progress > 80) {
            super.setProgress(progress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(loadingBitmap != null){
            int progress = getProgress();
            // Example with a 1080 px screen, max 100 and progress 50: maxwidth is 540 and
            // loadedWidth is 270. A 100 px bitmap fits, so it is drawn from 270 to 370. At
            // progress 10, 54+100 exceeds 108, so the bitmap is squeezed into 54..108.
            int maxwidth = (this.screenWidth * progress / getMax());
            float loadedWidth = (this.screenWidth / 2.0f * progress) / 100;
            if (loadedWidth + loadingBitmap.getWidth() <= maxwidth){
                drawRect.set(loadedWidth, 0, loadedWidth + loadingBitmap.getWidth(), getHeight());
            } else {
                drawRect.set(loadedWidth, 0, maxwidth, getHeight());
            }
            canvas.drawBitmap(loadingBitmap, null, drawRect, null);
        }
    }
}
