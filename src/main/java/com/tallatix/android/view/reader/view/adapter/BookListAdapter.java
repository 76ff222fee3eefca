/*
 * Shows book lists as rows with a cover, title, recommendation and a count line, for a list widget
 * that pulls rows through the BaseAdapter methods. setData replaces the held items and addData
 * appends to them; both refresh the widget. getView builds a row in code only when no recycled row
 * is given, and keeps its child views in a Holder stored as the row's tag, so later calls just
 * rebind. The title goes through bindTitle so that a subclass can change how it is shown.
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
import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Book lists: cover, title, recommendation, and how many books and followers the list has.
 */
public class BookListAdapter extends BaseAdapter {

    protected final Context context;
    /**
     * The adapter keeps its own list and copies elements into it, so the caller's list object is
     * never held.
     */
    protected final List<BookEndRelatedBooksInfo> books = new ArrayList<BookEndRelatedBooksInfo>();

    public BookListAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list clears the rows, so setData(null) leaves getCount at 0.
     */
    public void setData(List<BookEndRelatedBooksInfo> data) {
        books.clear();
        if (data != null) {
            books.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the rows already held, for loading further pages; with null nothing is added
     * but the widget is still refreshed.
     */
    public void addData(List<BookEndRelatedBooksInfo> data) {
        if (data != null) {
            books.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions, such as -1 or getCount(), return null instead of throwing.
     */
    public BookEndRelatedBooksInfo getItemData(int position) {
        return position >= 0 && position < books.size() ? books.get(position) : null;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemData(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it names a different item after setData or addData
        // changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // No recycled row, so build one; the Holder set as its tag below is what the else branch
        // reads back.
        if (convertView == null) {
            holder = new Holder();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int padding = AppUtils.dpToPx(12);
            row.setPadding(padding, padding, padding, padding);
            holder.cover = new ImageView(context);
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The cover has a fixed 60 by 80 dp size, and CENTER_CROP fills that box.
            row.addView(holder.cover, new LinearLayout.LayoutParams(AppUtils.dpToPx(60), AppUtils.dpToPx(80)));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setGravity(Gravity.CENTER_VERTICAL);
            texts.setPadding(padding, 0, 0, 0);
            holder.title = newText(16, Color.parseColor("#333333"), 1);
            holder.recommendation = newText(13, Color.parseColor("#666666"), 2);
            holder.counts = newText(12, Color.parseColor("#999999"), 1);
            texts.addView(holder.title);
            texts.addView(holder.recommendation);
            texts.addView(holder.counts);
            // Width 0 with weight 1 gives the text column all the width left beside the cover.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Reads the list directly, so position must be below getCount.
        BookEndRelatedBooksInfo list = books.get(position);
        bindTitle(holder.title, list.getTitle());
        holder.recommendation.setText(list.getRecommendation());
        // A list with 12 books and 340 favorites reads "12本 · 340人收藏".
        holder.counts.setText(list.getBookCount() + "本 · " + list.getFavoritesCount() + "人收藏");
        if (!TextUtils.isEmpty(list.getCoverImage())) {
            Glide.with(context).load(list.getCoverImage()).into(holder.cover);
        } else {
            // Loading null through Glide replaces any request still pending on this recycled
            // ImageView, so a cover from the row's earlier item cannot arrive later; the drawable
            // is then cleared.
            Glide.with(context).load((String) null).into(holder.cover);
            holder.cover.setImageDrawable(null);
        }
        return convertView;
    }

    /**
     * Plain text here; SearchResultAdapter overrides this to mark the search keyword.
     */
    protected void bindTitle(TextView view, String title) {
        view.setText(title);
    }

    /**
     * setTextSize takes sp. Text past maxLines is cut with an ellipsis at the end.
     */
    private TextView newText(int sizeSp, int color, int maxLines) {
        TextView text = new TextView(context);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setMaxLines(maxLines);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    /**
     * Holds a built row's child views so rebinding does not have to look them up again.
     */
    private static class Holder {
        ImageView cover;
        TextView title;
        TextView recommendation;
        TextView counts;
    }
}
