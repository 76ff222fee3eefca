/*
 * Builds its four text views in code inside a RelativeLayout, reads the title and menu text from
 * layout attributes, and wires the taps. Back goes to the bound BaseActivity, else to the context
 * if it is a BaseActivity, else to onBackPressed of a plain Activity. Close finishes the context
 * activity. The menu has no listener until bindActivity or setMenuClickListener is called; both
 * set the same listener, so the later call wins.
 */
package com.tallatix.android.view.customControls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.xiangcunread.R;

/**
 * 标题栏: back on the left (the screen's onClickBack), an optional close that finishes the screen,
 * the title in the middle and an optional menu text on the right (id toolbar_menu). Layouts give
 * the title and the menu text with toolbarTitle and toolbarMenu.
 */
public class TDToolbarView extends RelativeLayout {
    private final TextView backView;
    private final TextView closeView;
    private final TextView titleView;
    private final TextView menuView;
    private BaseActivity boundActivity;

    public TDToolbarView(Context context) {
        this(context, null);
    }

    public TDToolbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TDToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A background given by the layout or style is kept; white is used only when none was set.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        int textColor = ContextCompat.getColor(context, R.color.comm_text_h1_color);
        int padding = AppUtils.dpToPx(14);

        backView = new TextView(context);
        // Back needs an id because close is laid out RIGHT_OF it; title and menu are placed by
        // parent rules alone.
        backView.setId(View.generateViewId());
        backView.setText("〈");
        backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        backView.setTextColor(textColor);
        backView.setGravity(Gravity.CENTER);
        backView.setPadding(padding, 0, padding, 0);
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        backParams.addRule(ALIGN_PARENT_LEFT);
        addView(backView, backParams);

        closeView = new TextView(context);
        closeView.setText("关闭");
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeView.setTextColor(textColor);
        closeView.setGravity(Gravity.CENTER);
        // Close has no padding and starts hidden; only setCloseVisibility shows it.
        closeView.setVisibility(View.GONE);
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        closeParams.addRule(RIGHT_OF, backView.getId());
        addView(closeView, closeParams);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(textColor);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The title is centred in the whole bar, not between the side views, so its width is
        // capped at 220 dp and a long title is cut with an ellipsis at the end.
        titleView.setMaxWidth(AppUtils.dpToPx(220));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);

        menuView = new TextView(context);
        menuView.setId(R.id.toolbar_menu);
        menuView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        menuView.setTextColor(textColor);
        menuView.setGravity(Gravity.CENTER);
        menuView.setPadding(padding, 0, padding, 0);
        LayoutParams menuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        menuParams.addRule(ALIGN_PARENT_RIGHT);
        addView(menuView, menuParams);

        String title = null;
        String menuText = null;
        // A toolbar built in code has no attributes; title and menu text stay null, giving an
        // empty title and a hidden menu.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TDToolbarView);
            title = a.getString(R.styleable.TDToolbarView_toolbarTitle);
            menuText = a.getString(R.styleable.TDToolbarView_toolbarMenu);
            a.recycle();
        }
        titleView.setText(title);
        menuView.setText(menuText);
        // Null and empty text both hide the menu.
        menuView.setVisibility(TextUtils.isEmpty(menuText) ? View.GONE : View.VISIBLE);

        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no bound activity and a context that is not an Activity, for example a
                // wrapped context, a tap on back does nothing.
                BaseActivity host = boundActivity != null ? boundActivity
                        : getContext() instanceof BaseActivity ? (BaseActivity) getContext() : null;
                if (host != null) {
                    host.onClickBack(v);
                } else if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close ignores the bound activity and uses only the view's context.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }

    /**
     * Hands the back and menu taps to the screen: back to its onClickBack, the menu to its
     * onClick.
     */
    public void bindActivity(BaseActivity activity) {
        boundActivity = activity;
        // The BaseActivity itself becomes the menu's click listener, replacing any listener given
        // through setMenuClickListener.
        menuView.setOnClickListener(activity);
    }

    public void setMenuClickListener(OnClickListener listener) {
        menuView.setOnClickListener(listener);
    }

    public void setMenuEnabled(boolean enabled) {
        menuView.setEnabled(enabled);
        // A disabled view does not fire its click listener; 0.4 alpha shows that state.
        menuView.setAlpha(enabled ? 1.0f : 0.4f);
    }

    public void setCloseVisibility(int visibility) {
        closeView.setVisibility(visibility);
    }

    public void setTitleText(CharSequence title) {
        titleView.setText(title);
    }
}
