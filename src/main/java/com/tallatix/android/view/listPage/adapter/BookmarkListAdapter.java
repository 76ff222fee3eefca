/*
 * Lists reader bookmarks as numbered rows and handles their clicks. The constructor attaches the
 * adapter, and itself as item-click listener, to the given ListView, so no further wiring is
 * needed; a click hands the bookmark at that position to the fragment and then finishes the
 * activity.
 */
package com.tallatix.android.view.listPage.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.view.listPage.fragment.BookmarkFragment;
import com.tallatix.xiangcunread.R;

import org.geometerplus.fbreader.book.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读器（FBReader）里的书签列表。构造时挂到 listView 上并接管它的点击：点一个书签由
 * BookmarkFragment 打开到该书签，然后关闭目录书签页。
 */
public class BookmarkListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final BookmarkFragment fragment;
    private final Activity activity;
    /**
     * Filled by setData; getBookmarks returns this same list, so a caller that edits it must call
     * notifyDataSetChanged itself.
     */
    private final List<Bookmark> bookmarks = new ArrayList<>();

    public BookmarkListAdapter(BookmarkFragment fragment, Activity activity, ListView listView) {
        this.fragment = fragment;
        this.activity = activity;
        // The list is attached while still empty; rows appear after setData.
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    public void setData(List<Bookmark> data) {
        bookmarks.clear();
        if (data != null) {
            bookmarks.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Throws for a position outside the list, as List.get does.
     */
    public Bookmark getBookmark(int position) {
        return bookmarks.get(position);
    }

    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    /**
     * Same effect as setData(null).
     */
    public void clear() {
        bookmarks.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return getBookmark(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(activity);
            float density = activity.getResources().getDisplayMetrics().density;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setTextColor(activity.getResources().getColor(R.color.comm_text_h1_color));
            textView.setPadding((int) (16 * density), (int) (14 * density), (int) (16 * density), (int) (14 * density));
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        // Rows show only their ordinal, e.g. position 0 reads 书签 1; nothing from the bookmark
        // itself is displayed.
        textView.setText("书签 " + (position + 1));
        return textView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.openBookmark(getBookmark(position));
        activity.finish();
    }
}
