package com.tallatix.android.view.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the advert views: keeps the context they were made with and full-size layout params, and
 * runs initView, attaches the root it inflated (mRoot, if any), then initData as soon as the view is made.
 */
public abstract class TdBaseView extends FrameLayout {
    protected Context mContext;
    protected ViewGroup.LayoutParams params;
    protected View mRoot;

    public TdBaseView(Context context) {
        super(context);
        init(context);
    }

    public TdBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TdBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initView();
        if (mRoot != null) addView(mRoot, params);
        initData();
    }

    protected View findView(int id) {
        return mRoot.findViewById(id);
    }

    /**
     * Builds the view's content.
     */
    protected abstract void initView();

    /**
     * Starts loading what the view shows.
     */
    protected abstract void initData();
}
