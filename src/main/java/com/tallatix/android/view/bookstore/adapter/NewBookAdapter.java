/*
 * Shows category books in a ListView, each row with cover, title, author, intro and up to three
 * small tags. setBooks replaces the list and addBooks appends a page, and both notify so visible
 * rows rebind. Row views are reused through a holder kept in the view's tag. Each bind sets or
 * hides every field, so no value is left over from a book the view showed before.
 */
package com.tallatix.android.view.bookstore.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallatix.android.model.json.CategoryBookBean;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

public class NewBookAdapter extends BaseAdapter {

    private Context context;
    private List<CategoryBookBean> books = new ArrayList<>();

    public NewBookAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list keeps the current books but still triggers a rebind.
     */
    public void setBooks(List<CategoryBookBean> books) {
        if (books != null) {
            this.books.clear();
            this.books.addAll(books);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a page after the current books; a null list only triggers a rebind.
     */
    public void addBooks(List<CategoryBookBean> books) {
        if (books != null) {
            this.books.addAll(books);
        }
        notifyDataSetChanged();
    }

    public CategoryBookBean getBook(int position) {
        return books.get(position);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewBookViewHolder vh;
        if (convertView == null) {
            vh = new NewBookViewHolder();
            // Child views are looked up only once per inflated row.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_category_new_book, null);
            vh.infoLine = convertView.findViewById(R.id.layout_info_line_2);
            vh.coverView =  (ImageView) convertView.findViewById(R.id.book_cover);
            vh.nameView = (TextView) convertView.findViewById(R.id.book_name);
            vh.authorView = (TextView) convertView.findViewById(R.id.book_author);
            vh.introView = (TextView) convertView.findViewById(R.id.book_intro);
            vh.tag1View = (TextView) convertView.findViewById(R.id.tag1);
            vh.tag2View = (TextView) convertView.findViewById(R.id.tag2);
            vh.tag3View = (TextView) convertView.findViewById(R.id.tag3);

            convertView.setTag(vh);
        } else {
            vh = (NewBookViewHolder) convertView.getTag();
        }

        CategoryBookBean book = books.get(position);
        // The three tags are second category, third category and character count; each one that is
        // null or empty is hidden, not shown blank.
        String tag1 = book.getSecondCategory();
        String tag2 = book.getThirdCategory();
        String tag3 = book.getNumOfChars();

        vh.nameView.setText(book.getTitle());
        vh.authorView.setText(book.getAuthors());
        vh.introView.setMaxLines(2);
        vh.introView.setText(book.getIntro());
        setTextOrHide(vh.tag1View, tag1);
        setTextOrHide(vh.tag2View, tag2);
        setTextOrHide(vh.tag3View, tag3);

        // The info line is hidden when the book has no authors.
        if (book.isAuthorsEmpty()) {
            vh.infoLine.setVisibility(View.GONE);
        } else {
            vh.infoLine.setVisibility(View.VISIBLE);
        }
        // The cover is cropped to fill the view; the placeholder shows until it loads.
        Glide.with(context)
                .load(book.getCoverImage())
                .placeholder(R.drawable.default_book_cover)
                .centerCrop()
                .into(vh.coverView);

        return convertView;
    }

    /**
     * Sets visibility both ways because a reused view may still carry the state of an earlier row.
     */
    private void setTextOrHide(TextView tv, String content) {
        if (TextUtils.isEmpty(content)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(content);
        }
    }

    /**
     * Static, so the holder keeps no reference to the adapter.
     */
    private static class NewBookViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView authorView;
        TextView introView;
        TextView tag1View;
        TextView tag2View;
        TextView tag3View;
        View infoLine;
    }

}
