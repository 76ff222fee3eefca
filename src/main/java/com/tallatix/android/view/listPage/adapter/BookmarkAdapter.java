/*
 * Shows bookmark records as three-line rows of chapter name, excerpt and time, each row built in
 * code by ViewHolder. The adapter keeps its own list, which setData replaces as a whole together
 * with the loaded flag. getView also drives paging: binding the last row while loaded is false
 * calls the listener with that position, and a later setData with loaded true stops these calls.
 */
package com.tallatix.android.view.listPage.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.model.BookMarkInfo;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签列表：每行显示章节名、书签处的文字和时间。列表未加载完（loaded 为 false）时，
 * 显示到最后一行就通知 OnItemListener 去加载后面的书签。
 */
public class BookmarkAdapter extends BaseAdapter {

    public interface OnItemListener {
        void onItemAction(int position);
    }

    private final List<BookMarkInfo> bookmarks = new ArrayList<>();
    /**
     * False while more bookmarks may exist; checked each time the last row is bound.
     */
    private boolean loaded;
    private final OnItemListener listener;

    public BookmarkAdapter(List<BookMarkInfo> bookmarks, boolean loaded, OnItemListener listener) {
        this.listener = listener;
        // Goes through setData, so a null list starts empty.
        setData(bookmarks, loaded);
    }

    public void setData(List<BookMarkInfo> data, boolean loaded) {
        this.loaded = loaded;
        bookmarks.clear();
        if (data != null) {
            bookmarks.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the record's _id, so ids follow bookmarks rather than positions.
        return bookmarks.get(position).get_id();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(parent.getContext());
            convertView = holder.itemView;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BookMarkInfo bookmark = bookmarks.get(position);
        holder.chapterView.setText(bookmark.getChapterName());
        holder.contentView.setText(bookmark.getContent());
        // An empty excerpt hides its line, so the row closes up to chapter and time.
        holder.contentView.setVisibility(TextUtils.isEmpty(bookmark.getContent()) ? View.GONE : View.VISIBLE);
        holder.timeView.setText(bookmark.getTime());
        // Fires on each bind of the last row, not once: scrolling it back into view or a redraw
        // calls the listener again with the same position until loaded becomes true. An empty list
        // binds no row and so never asks for more.
        if (!loaded && position == bookmarks.size() - 1 && listener != null) {
            listener.onItemAction(position);
        }
        return convertView;
    }

    /**
     * Builds the vertical row and stores itself as the row's tag, which getView reads back for
     * recycled rows.
     */
    private static class ViewHolder {
        final LinearLayout itemView;
        final TextView chapterView;
        final TextView contentView;
        final TextView timeView;

        ViewHolder(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            itemView = new LinearLayout(context);
            itemView.setOrientation(LinearLayout.VERTICAL);
            // 16 dp at the sides and 12 dp top and bottom, scaled by density.
            int padding = (int) (16 * density);
            itemView.setPadding(padding, (int) (12 * density), padding, (int) (12 * density));
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            chapterView = addText(itemView, 15, context.getResources().getColor(R.color.comm_text_h1_color), 1);
            contentView = addText(itemView, 13, context.getResources().getColor(R.color.comm_text_h2_color), 2);
            timeView = addText(itemView, 12, context.getResources().getColor(R.color.comm_text_h2_color), 1);
            itemView.setTag(this);
        }

        /**
         * Adds one text line capped at maxLines with an end ellipsis; the excerpt gets two lines,
         * chapter and time one each.
         */
        private static TextView addText(LinearLayout parent, int sp, int color, int maxLines) {
            TextView textView = new TextView(parent.getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            textView.setTextColor(color);
            textView.setMaxLines(maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            parent.addView(textView);
            return textView;
        }
    }
}
