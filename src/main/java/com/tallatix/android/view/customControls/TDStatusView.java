package com.tallatix.android.view.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;

/**
 * 页面状态视图, laid over a page while its data is not shown: 48 loading, 32 load failed (a tap
 * reloads), 16 no data, 64 no content, 80 the book is offline; 8 hides the view. Every tap is
 * passed to the listener with the status showing, so the page decides what to do.
 */
public class TDStatusView extends FrameLayout {
    private static final int STATUS_HIDE = 8;
    private static final int STATUS_EMPTY = 16;
    private static final int STATUS_ERROR = 32;
    private static final int STATUS_LOADING = 48;
    private static final int STATUS_NO_CONTENT = 64;
    private static final int STATUS_OFFLINE = 80;

    private final LinearLayout contentLayout;
    private final ProgressBar progressBar;
    private final ImageView imageView;
    private final TextView textView;
    private final SparseArray<Object[]> customResources = new SparseArray<>();
    private int status = STATUS_LOADING;
    private StatusClickListener statusClickListener;

    public TDStatusView(Context context) {
        this(context, null);
    }

    public TDStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TDStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        progressBar = new ProgressBar(context);
        int size = AppUtils.dpToPx(36);
        contentLayout.addView(progressBar, new LinearLayout.LayoutParams(size, size));

        imageView = new ImageView(context);
        contentLayout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(0xff999999);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = AppUtils.dpToPx(12);
        contentLayout.addView(textView, textParams);

        addView(contentLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (statusClickListener != null) {
                    statusClickListener.onStatusClick(status, AppUtils.getNetworkInfo().isConnectToNetwork());
                }
            }
        });
        // The layout's own visibility is kept until the first setStatus.
        showContent(STATUS_LOADING);
    }

    public void setOnStatusClickListener(StatusClickListener listener) {
        statusClickListener = listener;
    }

    /**
     * Shows the given status; 8 hides the view.
     */
    public void setStatus(int status) {
        if (status == STATUS_HIDE) {
            this.status = status;
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        showContent(status);
    }

    private void showContent(int status) {
        this.status = status;
        boolean loading = status == STATUS_LOADING;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

        Object[] custom = customResources.get(status);
        int imageRes = custom != null ? (Integer) custom[0] : 0;
        imageView.setImageResource(imageRes);
        imageView.setVisibility(imageRes != 0 ? View.VISIBLE : View.GONE);
        textView.setText(custom != null ? (String) custom[1] : defaultText(status));
    }

    private static String defaultText(int status) {
        switch (status) {
            case STATUS_LOADING:
                return "加载中...";
            case STATUS_ERROR:
                return "加载失败，点击重试";
            case STATUS_EMPTY:
                return "暂无数据";
            case STATUS_NO_CONTENT:
                return "暂无内容";
            case STATUS_OFFLINE:
                return "该书已下架";
            default:
                return "";
        }
    }

    /**
     * Puts the given image and text in place of the defaults of one status.
     */
    public void setStatusResource(int status, int imageRes, String text) {
        customResources.put(status, new Object[]{imageRes, text});
        if (this.status == status) {
            showContent(status);
        }
    }

    /**
     * Places the status content the given dp below the top instead of in the middle.
     */
    public void setTopOffset(int offsetDp) {
        LayoutParams params = (LayoutParams) contentLayout.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = AppUtils.dpToPx(offsetDp);
        contentLayout.setLayoutParams(params);
    }

    public interface StatusClickListener {
        /**
         * @param status    the status showing when the view was tapped
         * @param networkOn whether the device is connected
         */
        void onStatusClick(int status, boolean networkOn);
    }
}
