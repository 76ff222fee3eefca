/*
 * Shows a full-screen popup at the bottom of the parent whose items slide up one after another,
 * then slide back down before it closes. show() inflates the layout, wires the clicks, starts
 * animateItemsIn() and displays the window. adjustSize() is separate from show() and only sets the
 * window to the screen's width and height. Item clicks dismiss the popup and call back into the
 * owning YuTangActivity. The background and cancel views run animateItemsOut(), whose animation
 * end calls dismiss(). All delayed steps go through one Handler, and dismiss() clears its queue.
 */
package com.tallatix.android.view.bookstore.yutang;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.xiangcunread.R;

public class YuTangPopupWindow extends PopupWindow implements View.OnClickListener{

    RelativeLayout bgImageLayout;
    YuTangActivity activity;
    /**
     * Created with the popup, so its posted runnables run on the thread that built it; dismiss()
     * empties it.
     */
    Handler handler = new Handler();

    public YuTangPopupWindow(YuTangActivity activity) {
        this.activity = activity;
    }
    public void adjustSize(){
        this.setWidth(AppUtils.getScreenWidth());
        this.setHeight(AppUtils.getScreenHeightFromContext(activity));
    }
    public void show(View parent){
        View v = LayoutInflater.from(activity).inflate(R.layout.yutang_popupwindow,null);
        this.setContentView(v);
        bgImageLayout = (RelativeLayout)v.findViewById(R.id.yutang_popup_image_bg);
        v.findViewById(R.id.yutang_popup_cancle).setOnClickListener(this);
        v.findViewById(R.id.yutang_popup_bg).setOnClickListener(this);
        animateItemsIn(bgImageLayout);
        // A background drawable is set together with outside-touchable and focusable so that
        // touches outside the window and the back key can close it.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        this.showAtLocation(parent, Gravity.BOTTOM,0,0);
    }

    /**
     * Staggers the children by index: the child at index i starts at i*100 ms and rises 600 px
     * over 300 ms. With three children, they start at 0, 100 and 200 ms, and the last one settles
     * at 500 ms. Children are hidden first, so none shows at its final place before its turn.
     */
    public void animateItemsIn(ViewGroup layout){
        for(int i = 0 ; i < layout.getChildCount();i++){
            final View child = layout.getChildAt(i);
            child.setOnClickListener(this);
            child.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    child.setVisibility(View.VISIBLE);
                    ValueAnimator animator = ObjectAnimator.ofFloat(child, "translationY", 600f, 0);
                    animator.setDuration(300);
                    animator.start();
                }
            }, i * 100);
        }
    }
    /**
     * Mirrors animateItemsIn() with the same 100 ms stagger, moving each child from 0 to 600 px.
     * The listener is added on every child, so the first child to finish calls dismiss(). That
     * also drops the runnables still queued for later children.
     */
    public void animateItemsOut(ViewGroup layout){
        for(int i = 0 ; i < layout.getChildCount();i++){
            final View child = layout.getChildAt(i);
            child.setOnClickListener(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    child.setVisibility(View.VISIBLE);
                    ValueAnimator animator = ObjectAnimator.ofFloat(child, "translationY", 0, 600f);
                    animator.setDuration(300);
                    animator.start();
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
            }, i * 100);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.yutang_popup_anwser:
                dismiss();
                activity.openBrowserByType(1);
                break;
            case R.id.yutang_popup_question:
                dismiss();
                activity.openQuestion();
                break;
            case R.id.yutang_popup_bg:
            case R.id.yutang_popup_cancle:
                animateItemsOut(bgImageLayout);
                break;
            default:
                Logger.d("tadu-wenxue", "Can not find this view.");
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        handler.removeCallbacksAndMessages(null);
    }
}
