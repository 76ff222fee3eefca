/*
 * Holds the feedback row. Only taps on its text view, not on the rest of the row, are reported to
 * the shelf listener with the position from the last bind.
 */
package com.tallatix.android.view.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tallatix.android.view.homepage.bookshelf.BookShelfAdapter;
import com.tallatix.xiangcunread.R;

public class FeedbackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    public View rootView;
    public TextView feedbackText;

    private int position;
    private BookShelfAdapter.BookShelfListener listener;

    /**
     * Both views are looked up by id once, in the inflated item view, and stay fixed for the
     * holder's lifetime.
     */
    public FeedbackViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.item_root_view);
        feedbackText = itemView.findViewById(R.id.text_feedback);
    }


    public void bind(int position, BookShelfAdapter.BookShelfListener listener) {
        this.position = position;
        this.listener = listener;
        // Binding again replaces the stored position and listener, so later taps report the new
        // values.
        feedbackText.setOnClickListener(this);
    }

    /**
     * Reports the bound position through onFeedbackClick.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onFeedbackClick(position);
        }
    }
}
