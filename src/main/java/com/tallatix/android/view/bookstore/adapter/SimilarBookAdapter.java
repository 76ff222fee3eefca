/*
 * Fills a ListView of similar books. Each row has a free badge, cover, title, author with a small
 * icon, an intro with all whitespace removed, a reading rate and a word count. setBooks replaces
 * the data and addBooks appends, and both notify the list to rebind. Rows are reused with a holder
 * that finds its views once, in its constructor, and bind writes every field each time.
 */
package com.tallatix.android.view.bookstore.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallatix.android.model.json.CategoryBookBean;
import com.tallatix.android.view.customControls.ClearLastSpaceTextView;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:相似书籍列表BaseAdapter.
 */
public class SimilarBookAdapter extends BaseAdapter {

    private Context context;
    private List<CategoryBookBean> books = new ArrayList<>();
    private String sortType = "0";

    public SimilarBookAdapter(Context context) {
        this.context = context;
    }

    public void setSortType(String sortType){
        this.sortType = sortType;
    }

    /**
     * A null list leaves the current books in place but still notifies.
     */
    public void setBooks(List<CategoryBookBean> books) {
        if (books != null) {
            this.books.clear();
            this.books.addAll(books);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the current books; a null list only triggers a rebind.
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
        SimilarBookViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bookend_similar_list_layout, null);
            vh = new SimilarBookViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (SimilarBookViewHolder) convertView.getTag();
        }
        // Skips binding when there are no books; with a non-empty list, the ListView supplies a
        // position within range.
        if (books.size() > 0) {
            vh.bind(books.get(position), position);
        }
        return convertView;
    }

    private class SimilarBookViewHolder {

        ImageView coverView;
        TextView nameView;
        TextView authorView;
        ClearLastSpaceTextView introView;
        TextView readingRateView;
        TextView wordCountView;
        ImageView freeIcon;
        View itemView;

        /**
         * Takes the inflated row; bindViews finds every child inside it.
         */
        public SimilarBookViewHolder(View convertView) {
            itemView = convertView;
            bindViews();
        }

        private void bindViews() {
            freeIcon = (ImageView)itemView.findViewById(R.id.book_info_special_free);
            coverView = (ImageView) itemView.findViewById(R.id.bookend_similar_cover);
            nameView = (TextView) itemView.findViewById(R.id.bookend_similar_name);
            authorView = (TextView) itemView.findViewById(R.id.bookend_similar_author);
            introView = (ClearLastSpaceTextView) itemView.findViewById(R.id.bookend_similar_content);
            readingRateView = (TextView) itemView.findViewById(R.id.bookend_similar_zhuidu);
            wordCountView = (TextView) itemView.findViewById(R.id.bookend_similar_words);
            // The category view is hidden once per inflated row, and bind never shows it.
            itemView.findViewById(R.id.bookend_similar_category).setVisibility(View.GONE);
        }

        public void bind(CategoryBookBean similarBook, int position) {
            // 是否限免
            if (1 == similarBook.getLimitFree()) {
                freeIcon.setVisibility(View.VISIBLE);
                freeIcon.setImageResource(R.drawable.book_info_free);
            } else {
                freeIcon.setVisibility(View.GONE);
            }
            nameView.setText(similarBook.getTitle());
            // The leading space keeps the author text apart from the icon.
            authorView.setText(" " + similarBook.getAuthors());
            Drawable authorIcon = context.getResources().getDrawable(R.drawable.icon_similar_author);
            // The icon is drawn at half its intrinsic size, because setCompoundDrawables uses the
            // bounds as set. Example: a 48x48 drawable is shown at 24x24.
            authorIcon.setBounds(0,0,authorIcon.getIntrinsicWidth()/2,authorIcon.getIntrinsicHeight()/2);
            authorView.setCompoundDrawablePadding(5);
            authorView.setCompoundDrawables(authorIcon,null,null,null);
            introView.setMaxLines(2);
            // The pattern removes every whitespace character, including inner spaces and line
            // breaks. Example: " A b\nc " becomes "Abc".
            String intro = similarBook.getIntro().replaceAll("\\s*", "");
            introView.setText(intro.trim());
            // Writes an empty string when there is no rate, so a reused row does not show the
            // previous book's rate; otherwise the rate gets a fixed text prefix.
            if (TextUtils.isEmpty(similarBook.getReadingRate())){
                readingRateView.setText("");
            }else {
                readingRateView.setText("追读率" + similarBook.getReadingRate());
            }
            wordCountView.setText(similarBook.getNumOfChars());
            // The cover is cropped to fill the view; the placeholder shows until it loads.
            Glide.with(context)
                    .load(similarBook.getCoverImage())
                    .placeholder(R.drawable.default_book_cover)
                    .centerCrop()
                   .into(coverView);
        }
    }

}
