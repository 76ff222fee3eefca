/*
 * Builds a fixed-width white card in code: a title hidden until it has text, a message, a divider
 * line, and a button bar hidden until a button is bound. bindButton shows the bar and the button,
 * shows the divider only when both buttons are visible, and posts one shared showOnce to the main
 * looper unless the dialog has already been shown or closed. show and dismiss both set
 * shownOrClosed, so a posted show that runs later does nothing. Subclasses get the card, the
 * button bar and the dp helper to add their own views.
 */
package com.tallatix.android.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.xiangcunread.R;

/**
 * 提示对话框: a title, a message and up to two buttons (cancel on the left, confirm on the right).
 * A button shows only once it has been set; its listener decides whether the dialog closes.
 * Many callers build the dialog and set its buttons without calling show(): setting a button posts
 * a show, which runs after the caller's code (title, message and buttons all set) unless the caller
 * has shown or closed the dialog by then.
 */
public class MessageDialog extends BaseDialog {
    /**
     * The card width in dp. The content and the window both get it, so at density 2 the card is
     * 560 px wide.
     */
    private static final int WIDTH_DP = 280;

    private final LinearLayout rootLayout;
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout buttonBar;
    private final TextView negativeButton;
    private final View buttonDivider;
    private final TextView positiveButton;
    /**
     * Set by show and dismiss and never cleared, so once either has run, bindButton posts nothing
     * more and a show already in the queue is skipped.
     */
    private boolean shownOrClosed;
    /**
     * The same runnable may be posted once per button. The first run calls show, which sets the
     * flag, so later runs do nothing.
     */
    private final Runnable showOnce = new Runnable() {
        @Override
        public void run() {
            if (!shownOrClosed) {
                show();
            }
        }
    };

    public MessageDialog(Context context) {
        super(context);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        rootLayout.setBackgroundDrawable(background);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(0xff333333);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dp(20), dp(20), dp(20), 0);
        // The title starts hidden; setTitle shows it only for non-empty text.
        titleView.setVisibility(View.GONE);
        rootLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(0xff666666);
        messageView.setGravity(Gravity.CENTER);
        messageView.setLineSpacing(dp(4), 1.0f);
        messageView.setPadding(dp(20), dp(16), dp(20), dp(20));
        rootLayout.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line = new View(context);
        line.setBackgroundColor(0xffe5e5e5);
        // The separator above the buttons is 1 raw pixel high, not 1 dp.
        rootLayout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        negativeButton = createButton(context, 0xff999999);
        // Both buttons have width 0 and weight 1, so they split the bar evenly. When one is gone,
        // the other fills the width.
        buttonBar.addView(negativeButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(0xffe5e5e5);
        // A 1 px vertical line between the two buttons; bindButton hides it unless both are
        // visible.
        buttonBar.addView(buttonDivider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        positiveButton = createButton(context, ContextCompat.getColor(context, R.color.comm_color));
        buttonBar.addView(positiveButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        // The bar stays hidden until the first bindButton.
        buttonBar.setVisibility(View.GONE);
        rootLayout.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(rootLayout, new ViewGroup.LayoutParams(dp(WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (window != null) {
            // This sizes the window itself to the card width; the content params alone size only
            // the card inside the window.
            window.setLayout(dp(WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private TextView createButton(Context context, int textColor) {
        TextView button = new TextView(context);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        button.setVisibility(View.GONE);
        return button;
    }

    protected int dp(float dp) {
        // Adding 0.5 rounds to the nearest pixel: dp(20) at density 2.625 is 52.5, which becomes
        // 53.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The vertical card holding title, message and buttons, for dialogs that add their own views.
     */
    protected LinearLayout getRootLayout() {
        return rootLayout;
    }

    protected View getButtonBar() {
        return buttonBar;
    }

    @Override
    public void show() {
        // The flag is set before the real show, so a showOnce still in the queue will skip.
        shownOrClosed = true;
        super.show();
    }

    @Override
    public void dismiss() {
        // A dismiss before any show also counts, so a show posted earlier cannot bring the dialog
        // back up.
        shownOrClosed = true;
        super.dismiss();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the whole title view.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getText(messageId));
    }

    public TextView getMessageView() {
        return messageView;
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        bindButton(positiveButton, text, listener);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setPositiveButton(getContext().getText(textId), listener);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        bindButton(negativeButton, text, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setNegativeButton(getContext().getText(textId), listener);
    }

    private void bindButton(TextView button, CharSequence text, final View.OnClickListener listener) {
        // Binding the same button again replaces its text and listener; the button stays visible.
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the button just closes the dialog.
                if (listener != null) {
                    // With a listener, closing is left to the listener; the dialog stays open
                    // unless it dismisses.
                    listener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        buttonBar.setVisibility(View.VISIBLE);
        // With only the positive button set, this is false and the divider stays hidden.
        boolean both = negativeButton.getVisibility() == View.VISIBLE && positiveButton.getVisibility() == View.VISIBLE;
        buttonDivider.setVisibility(both ? View.VISIBLE : View.GONE);
        if (!shownOrClosed) {
            // The post runs after the caller's current main-thread code finishes, so a title or
            // message set after the buttons still appears before the dialog shows.
            new Handler(Looper.getMainLooper()).post(showOnce);
        }
    }
}
