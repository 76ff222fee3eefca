/*
 * Lists chapter records from the locally stored directory, using single-line rows built by
 * DirectoryAdapter.createRow. setData copies the caller's list into the adapter's own list, and
 * getView highlights the chapter being read and sets a click that opens the reader at that chapter
 * and then finishes the hosting activity.
 */
package com.tallatix.android.view.listPage.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.model.BookDirectoryInfo;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地缓存的章节目录。正在读的章节高亮，点一章从该章开始阅读并关闭目录页。
 */
public class BookDirectoryAdapter extends BaseAdapter {

    private final Activity activity;
    private final String bookId;
    private final String chapterName;
    private final int chapterNum;
    /**
     * Later changes to the list given to setData do not show until setData is called again.
     */
    private final List<BookDirectoryInfo> chapters = new ArrayList<>();

    public BookDirectoryAdapter(Activity activity, String bookId, String chapterName, int chapterNum) {
        this.activity = activity;
        this.bookId = bookId;
        this.chapterName = chapterName;
        this.chapterNum = chapterNum;
    }

    public void setData(List<BookDirectoryInfo> data) {
        chapters.clear();
        // Null clears the list.
        if (data != null) {
            chapters.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = DirectoryAdapter.createRow(activity);
        }
        final BookDirectoryInfo chapter = chapters.get(position);
        // A null entry gets blank text and loses its listener, so a recycled row cannot open the
        // chapter it showed before.
        if (chapter == null) {
            textView.setText("");
            textView.setOnClickListener(null);
            return textView;
        }
        textView.setText(chapter.getChapterName());
        // A positive chapterNum matches by number; otherwise the name decides, e.g. chapterNum 0
        // with a stored name highlights every row whose name equals it.
        boolean current = chapterNum > 0 ? chapter.getChapterNum() == chapterNum
                : TextUtils.equals(chapter.getChapterName(), chapterName);
        textView.setTextColor(activity.getResources().getColor(current ? R.color.comm_color : R.color.comm_text_h1_color));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialogUtil.openBookActivity(activity, bookId, chapter.getChapterNum(), chapter.getChapterId(), 0, -1, false);
                activity.finish();
            }
        });
        return textView;
    }
}
