/*
 * Backs a list of book cards built in code, with the cover on the left and the title, author and
 * introduction stacked on the right. setData replaces the items and addData appends to them, and
 * both refresh the list. style only affects how a new card is sized: with style 1 the card takes
 * the parent's current width.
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
 * Book cards: cover, title, author and introduction. Style 1 is the single wide card of an
 * author's only other book, style 2 the rows of a list of books.
 */
public class BookCardAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Only the value 1 is checked, and only when a card is first built; any other value builds the
     * default row.
     */
    private final int style;
    private final List<BookEndPageBooksInfo> books = new ArrayList<BookEndPageBooksInfo>();

    public BookCardAdapter(Context context, int style) {
        this.context = context;
        this.style = style;
    }

    public void setData(List<BookEndPageBooksInfo> data) {
        books.clear();
        if (data != null) {
            books.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the current items; null leaves the items unchanged but still notifies the
     * list.
     */
    public void addData(List<BookEndPageBooksInfo> data) {
        if (data != null) {
            books.addAll(data);
        }
        notifyDataSetChanged();
    }

    public BookEndPageBooksInfo getItemData(int position) {
        // A position out of range returns null instead of throwing, and getItem goes through this
        // same check.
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int padding = AppUtils.dpToPx(12);
            row.setPadding(padding, padding, padding, padding);
            // A fixed width needs a parent that has already been measured; when its width is still
            // 0, no layout params are set here.
            if (style == 1 && parent != null && parent.getWidth() > 0) {
                row.setLayoutParams(new ViewGroup.LayoutParams(parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            holder.cover = new ImageView(context);
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The cover is fixed at 60 by 80 dp.
            row.addView(holder.cover, new LinearLayout.LayoutParams(AppUtils.dpToPx(60), AppUtils.dpToPx(80)));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setGravity(Gravity.CENTER_VERTICAL);
            texts.setPadding(padding, 0, 0, 0);
            holder.title = newText(16, Color.parseColor("#333333"), 1);
            holder.author = newText(13, Color.parseColor("#999999"), 1);
            // Only the introduction may wrap, to two lines; the title and author keep to one line,
            // and all three end in an ellipsis when cut.
            holder.intro = newText(13, Color.parseColor("#666666"), 2);
            texts.addView(holder.title);
            texts.addView(holder.author);
            texts.addView(holder.intro);
            // A width of zero with weight 1 lets the text column take whatever width the cover and
            // padding leave.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (Holder) convertView.getTag();
        }
        BookEndPageBooksInfo book = books.get(position);
        holder.title.setText(book.getTitle());
        holder.author.setText(book.getAuthors());
        holder.intro.setText(book.getIntro());
        // A card with no cover still gets a null Glide load, which replaces any request left on a
        // reused card, and its drawable is cleared so the previous book's cover does not show.
        if (!TextUtils.isEmpty(book.getCoverImage())) {
            Glide.with(context).load(book.getCoverImage()).into(holder.cover);
        } else {
            Glide.with(context).load((String) null).into(holder.cover);
            holder.cover.setImageDrawable(null);
        }
        return convertView;
    }

    /**
     * Builds one text field of a card; the size is in sp, the unit that setTextSize with one
     * argument uses.
     */
    private TextView newText(int sizeSp, int color, int maxLines) {
        TextView text = new TextView(context);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setMaxLines(maxLines);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    private static class Holder {
        ImageView cover;
        TextView title;
        TextView author;
        TextView intro;
    }
}
