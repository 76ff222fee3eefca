/*
 * Shows questions about a book, each with its follower and answer counts, and can add one last
 * "more" row after them. getCount adds one to the question count while hasMore is set, and getItem
 * returns null for that extra position. Every row uses the same two-text vertical layout, and a
 * recycled row may have shown either kind. So getView finds the children by index and resets
 * gravity and visibility on every bind.
 */
package com.tallatix.android.view.reader.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.json.result.BookEndCommunityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions about the book from the community: the question with its follower and answer counts.
 * With hasMore a last row leads to more questions.
 */
public class CommunityAdapter extends BaseAdapter {

    private final Context context;
    private final List<BookEndCommunityInfo> questions = new ArrayList<BookEndCommunityInfo>();
    /**
     * When true, one extra row follows the questions.
     */
    private boolean hasMore;

    public CommunityAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the questions, and null clears them; hasMore is left as it was.
     */
    public void setData(List<BookEndCommunityInfo> data) {
        questions.clear();
        if (data != null) {
            questions.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Refreshes the widget so the count gains or loses the extra row.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With 3 questions and hasMore set the count is 4, and position 3 is the "more" row.
        return questions.size() + (hasMore ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // Null marks the "more" row, so callers can tell it from a question.
        return position < questions.size() ? questions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // No holder is kept; the binding below finds the question at child 0 and the counts at
        // child 1, so the order of the addView calls must stay.
        if (convertView == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = AppUtils.dpToPx(12);
            row.setPadding(padding, padding, padding, padding);
            TextView question = new TextView(context);
            question.setTextSize(15);
            question.setTextColor(Color.parseColor("#333333"));
            question.setMaxLines(2);
            question.setEllipsize(TextUtils.TruncateAt.END);
            TextView counts = new TextView(context);
            counts.setTextSize(12);
            counts.setTextColor(Color.parseColor("#999999"));
            row.addView(question);
            row.addView(counts);
        } else {
            row = (LinearLayout) convertView;
        }
        TextView question = (TextView) row.getChildAt(0);
        TextView counts = (TextView) row.getChildAt(1);
        if (position < questions.size()) {
            BookEndCommunityInfo info = questions.get(position);
            // Reset on every bind, because a recycled row may have been the centered "more" row.
            question.setGravity(Gravity.START);
            question.setText(info.getCommunityQuestion());
            counts.setVisibility(View.VISIBLE);
            // Follow count 5 and answer count 2 read "5人关注 · 2个回答".
            counts.setText(info.getCommunityFollowCount() + "人关注 · " + info.getCommunityAnswerCount() + "个回答");
        } else {
            question.setGravity(Gravity.CENTER);
            question.setText("查看更多");
            // GONE rather than INVISIBLE, so the "more" row takes only the height of its one line.
            counts.setVisibility(View.GONE);
        }
        return row;
    }
}
