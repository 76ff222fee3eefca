/*
 * Builds the comment text with coloured tag badges in front for the pinned, featured and reward
 * bits of flag, always in that order, then sets it as the view's text.
 */
package com.tallatix.android.view.bookstore.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 评论内容：按标记在正文前加上标签。flag 各位：2 置顶，4 精华，8 打赏。
 */
public class CommentTextView extends TextView {

    private static final int FLAG_TOP = 2;
    private static final int FLAG_HIGHLIGHT = 4;
    private static final int FLAG_TIP = 8;

    public CommentTextView(Context context) {
        super(context);
    }

    public CommentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCommentText(String text, int flag) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Bits are tested independently, so flag 6 (2|4) shows 置顶 then 精华, and other bits such as
        // 1 are ignored.
        if ((flag & FLAG_TOP) != 0) {
            appendTag(builder, "置顶", 0xFFFF6160);
        }
        if ((flag & FLAG_HIGHLIGHT) != 0) {
            appendTag(builder, "精华", 0xFFFEA738);
        }
        if ((flag & FLAG_TIP) != 0) {
            appendTag(builder, "打赏", 0xFF99C938);
        }
        // A null text leaves only the tags.
        if (text != null) {
            builder.append(text);
        }
        setText(builder);
    }

    private static void appendTag(SpannableStringBuilder builder, String tag, int color) {
        int start = builder.length();
        // The span covers the tag plus a space on each side as padding, drawn white on the given
        // colour. The extra space appended afterwards stays unstyled and separates the next tag or
        // the text.
        builder.append(' ').append(tag).append(' ');
        int end = builder.length();
        builder.setSpan(new BackgroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xFFFFFFFF), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(' ');
    }
}
