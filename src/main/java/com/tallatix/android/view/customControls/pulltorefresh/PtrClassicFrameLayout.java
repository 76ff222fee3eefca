/*
 * A pull-to-refresh frame: every constructor leads to the three-argument one, which installs a
 * ClassicHeader. The header gets each status byte through onUIChange, along with whether the pull
 * has passed the refresh line, and updates its spinner and text.
 */
package com.tallatix.android.view.customControls.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The pull-to-refresh frame with the usual header: a line of text telling what a release will do,
 * and a spinner while refreshing.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The header is set in the constructor, so every instance has it, including ones inflated
        // from XML.
        setHeaderView(new ClassicHeader(context));
    }

    private static class ClassicHeader extends LinearLayout implements PtrUIHandler {
        private final ProgressBar progressBar;
        private final TextView textView;

        ClassicHeader(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            float density = context.getResources().getDisplayMetrics().density;
            int padding = (int) (16 * density);
            setPadding(0, padding, 0, padding);

            progressBar = new ProgressBar(context);
            int size = (int) (20 * density);
            LayoutParams progressParams = new LayoutParams(size, size);
            progressParams.rightMargin = (int) (8 * density);
            addView(progressBar, progressParams);

            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setTextColor(0xff999999);
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Starts in the idle look: the spinner is hidden and the text is the pull prompt,
            // since overRefreshLine is false.
            onUIChange(PTR_STATUS_INIT, false);
        }

        @Override
        public void onUIChange(byte status, boolean overRefreshLine) {
            // The spinner shows only while refreshing and is hidden in every other status.
            progressBar.setVisibility(status == PTR_STATUS_LOADING ? View.VISIBLE : View.GONE);
            switch (status) {
                case PTR_STATUS_LOADING:
                    textView.setText("正在刷新...");
                    break;
                case PTR_STATUS_COMPLETE:
                    textView.setText("刷新完成");
                    break;
                // Any other status picks its text from overRefreshLine. Past the line it shows the
                // release prompt, short of it the pull prompt, so the text changes as the pull
                // crosses the line.
                default:
                    textView.setText(overRefreshLine ? "释放立即刷新" : "下拉刷新");
                    break;
            }
        }
    }
}
