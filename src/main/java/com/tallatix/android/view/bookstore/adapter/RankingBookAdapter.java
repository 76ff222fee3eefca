/*
 * Adapts a caller-owned list of RankingBeen into rows of the category book item layout. Each row
 * is numbered by its position and gets its cover loaded with Glide. The adapter reads the list on
 * every call rather than copying it, so callers append pages to the same list and then notify.
 * setRankingKey invalidates the view when the ranking changes.
 */
package com.tallatix.android.view.bookstore.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallatix.android.model.json.RankingBeen;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.xiangcunread.R;

import java.util.List;

/**
 * 排行榜的书籍列表。books 是调用方持有的列表，分页结果追加到同一个列表后调用 notifyDataSetChanged。
 */
public class RankingBookAdapter extends BaseAdapter {

    private final BaseActivity activity;
    private final List<RankingBeen> books;
    /**
     * Key of the ranking currently shown; it is only compared for changes and never read
     * otherwise.
     */
    private String rankingKey;

    public RankingBookAdapter(BaseActivity activity, List<RankingBeen> books) {
        this.activity = activity;
        this.books = books;
    }

    /**
     * 换了一个榜单时，原有的行不再属于当前榜单
     */
    public void setRankingKey(String rankingKey) {
        // TextUtils.equals treats two nulls as equal, so setting the same key, or null twice, does
        // nothing.
        if (!TextUtils.equals(this.rankingKey, rankingKey)) {
            this.rankingKey = rankingKey;
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView assume it is non-null.
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated once per recycled row. The three tag views are hidden only here, because
            // recycled rows keep them hidden.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_category_new_book, parent, false);
            holder = new ViewHolder();
            holder.coverView = (ImageView) convertView.findViewById(R.id.book_cover);
            holder.nameView = (TextView) convertView.findViewById(R.id.book_name);
            holder.authorView = (TextView) convertView.findViewById(R.id.book_author);
            holder.introView = (TextView) convertView.findViewById(R.id.book_intro);
            convertView.findViewById(R.id.tag1).setVisibility(View.GONE);
            convertView.findViewById(R.id.tag2).setVisibility(View.GONE);
            convertView.findViewById(R.id.tag3).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RankingBeen book = books.get(position);
        // The rank number is position plus one, so row 0 shows "1. " followed by the title.
        holder.nameView.setText((position + 1) + ". " + book.getTitle());
        holder.authorView.setText(book.getAuthors());
        holder.introView.setText(book.getIntro());
        // Every bind reloads the cover into the recycled ImageView, showing the default cover
        // until the image arrives.
        Glide.with(activity)
                .load(book.getCoverImage())
                .placeholder(R.drawable.default_book_cover)
                .centerCrop()
                .into(holder.coverView);
        return convertView;
    }

    private static class ViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView authorView;
        TextView introView;
    }
}
