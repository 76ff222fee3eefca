/*
 * Feeds a list or grid with one cell per book: a fixed-size cover above a one-line title. Cells
 * are built in code and reused through a holder kept in the view's tag, so getView only rebinds
 * the title and the cover. setBooks replaces the held items as a whole.
 */
package com.tallatix.android.view.reader.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.json.result.BookEndPageBooksInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The author's other books side by side: a cover with the title under it.
 */
public class AuthorBooksAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The adapter keeps its own list, so later adds or removes on the list passed to setBooks do
     * not reach it.
     */
    private final List<BookEndPageBooksInfo> books = new ArrayList<BookEndPageBooksInfo>();

    public AuthorBooksAdapter(Context context) {
        this.context = context;
    }

    public void setBooks(List<BookEndPageBooksInfo> data) {
        books.clear();
        // Null leaves no items, so the view shows no cells.
        if (data != null) {
            books.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id can point at a different book after setBooks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A cell is built only when there is no view to reuse; its holder is kept in the tag, so a
        // reused cell needs no lookup of its child views.
        if (convertView == null) {
            holder = new Holder();
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = AppUtils.dpToPx(8);
            item.setPadding(padding, padding, padding, padding);
            holder.cover = new ImageView(context);
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Cover and title share the 72 dp width, so a long title is cut with an ellipsis under
            // the cover.
            item.addView(holder.cover, new LinearLayout.LayoutParams(AppUtils.dpToPx(72), AppUtils.dpToPx(96)));
            holder.title = new TextView(context);
            holder.title.setTextSize(13);
            holder.title.setTextColor(Color.parseColor("#333333"));
            holder.title.setSingleLine(true);
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            holder.title.setGravity(Gravity.CENTER_HORIZONTAL);
            item.addView(holder.title, new LinearLayout.LayoutParams(AppUtils.dpToPx(72), ViewGroup.LayoutParams.WRAP_CONTENT));
            item.setTag(holder);
            convertView = item;
        } else {
            holder = (Holder) convertView.getTag();
        }
        BookEndPageBooksInfo book = books.get(position);
        holder.title.setText(book.getTitle());
        // A cell with no cover still gets a null Glide load, which replaces any request left on a
        // reused cell, and its drawable is cleared so the previous book's cover does not show.
        if (!TextUtils.isEmpty(book.getCoverImage())) {
            Glide.with(context).load(book.getCoverImage()).into(holder.cover);
        } else {
            Glide.with(context).load((String) null).into(holder.cover);
            holder.cover.setImageDrawable(null);
        }
        return convertView;
    }

    private static class Holder {
        ImageView cover;
        TextView title;
    }
}
