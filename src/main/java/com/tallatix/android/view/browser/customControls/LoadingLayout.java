/*
 * Pull-to-refresh header built entirely in code. A horizontal row holds a hidden small progress
 * bar and a column with a main label and an optional second line. The state methods swap the main
 * label text, and refreshing also shows the progress bar. The progress bar's visibility then
 * serves as the refreshing marker that the label setters consult. The mode decides whether the
 * content hugs the bottom or the top of the header.
 */
package com.tallatix.android.view.browser.customControls;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新的头部：按状态显示“下拉刷新”“松开刷新”“正在刷新”的文字，刷新时显示进度圈。
 */
public class LoadingLayout extends FrameLayout {

    private final TextView labelView;
    private final TextView subLabelView;
    private final ProgressBar progressBar;

    private String pullLabel;
    private String refreshingLabel;
    private String releaseLabel;

    public LoadingLayout(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
        super(context);
        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;

        float density = getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Padding and margin are given in dp and converted with density; for example, at density
        // 2, 12 becomes 24 px.
        int padding = (int) (12 * density);
        content.setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.rightMargin = (int) (8 * density);
        content.addView(progressBar, progressParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setTextColor(0xff666666);
        texts.addView(labelView);
        subLabelView = new TextView(context);
        subLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subLabelView.setTextColor(0xff999999);
        subLabelView.setVisibility(View.GONE);
        texts.addView(subLabelView);
        content.addView(texts);

        // When pulling from the start, the content sits at the bottom, next to the list edge it
        // appears above. Otherwise it sits at the top.
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                mode == PullToRefreshBase.MODE_PULL_FROM_START ? Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
                        : Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        // Starts in the pull state, showing the pull label with the progress bar hidden.
        reset();
    }

    public void reset() {
        labelView.setText(pullLabel);
        progressBar.setVisibility(View.GONE);
    }

    public void pullToRefresh() {
        labelView.setText(pullLabel);
    }

    public void releaseToRefresh() {
        labelView.setText(releaseLabel);
    }

    public void refreshing() {
        labelView.setText(refreshingLabel);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setPullLabel(String pullLabel) {
        this.pullLabel = pullLabel;
        // A new pull label is shown at once only when not refreshing; while refreshing, it waits
        // for the next reset or pullToRefresh.
        if (progressBar.getVisibility() != View.VISIBLE) {
            labelView.setText(pullLabel);
        }
    }

    public void setRefreshingLabel(String refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
        // Shown at once only while refreshing, which is detected by the visible progress bar.
        if (progressBar.getVisibility() == View.VISIBLE) {
            labelView.setText(refreshingLabel);
        }
    }

    public void setReleaseLabel(String releaseLabel) {
        // Not applied to the label now; it appears on the next releaseToRefresh call.
        this.releaseLabel = releaseLabel;
    }

    /**
     * 标签下方的第二行文字，空时隐藏
     */
    public void setLoadingLabel(String loadingLabel) {
        subLabelView.setText(loadingLabel);
        subLabelView.setVisibility(TextUtils.isEmpty(loadingLabel) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets both lines to one color, replacing the separate default greys.
     */
    public void setTextColor(int color) {
        labelView.setTextColor(color);
        subLabelView.setTextColor(color);
    }
}
