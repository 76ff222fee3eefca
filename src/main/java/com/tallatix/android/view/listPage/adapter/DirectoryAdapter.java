/*
 * Lists chapter records from a directory result, one single-line row each. setData copies the
 * list, and getView highlights the chapter being read and sets a click that opens the reader at
 * that chapter and finishes the activity. createRow builds the row that BookDirectoryAdapter also
 * uses, and each adapter sets text and color on every bind.
 */
package com.tallatix.android.view.listPage.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.model.json.result.DirectoryResultInfo;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 从服务器取到的章节目录。正在读的章节高亮，点一章从该章开始阅读并关闭目录页。
 */
public class DirectoryAdapter extends BaseAdapter {

    private final Activity activity;
    private final String bookId;
    private final String chapterName;
    private final int chapterNum;
    /**
     * Holds what setData last received; null data leaves it empty.
     */
    private final List<DirectoryResultInfo> chapters = new ArrayList<>();

    public DirectoryAdapter(Activity activity, String bookId, String chapterName, int chapterNum) {
        this.activity = activity;
        this.bookId = bookId;
        this.chapterName = chapterName;
        this.chapterNum = chapterNum;
    }

    public void setData(List<DirectoryResultInfo> data) {
        chapters.clear();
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
            textView = createRow(activity);
        }
        final DirectoryResultInfo chapter = chapters.get(position);
        textView.setText(chapter.getChapterName());
        // A missing chapter number counts as 0, so it never matches a positive chapterNum.
        int num = chapter.getChapterNum() == null ? 0 : chapter.getChapterNum();
        // A positive chapterNum compares numbers, e.g. 12 highlights only chapter 12; otherwise
        // the stored name is compared.
        boolean current = chapterNum > 0 ? num == chapterNum : TextUtils.equals(chapter.getChapterName(), chapterName);
        textView.setTextColor(activity.getResources().getColor(current ? R.color.comm_color : R.color.comm_text_h1_color));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule of null as 0, read again when the click happens.
                int num = chapter.getChapterNum() == null ? 0 : chapter.getChapterNum();
                AppDialogUtil.openBookActivity(activity, bookId, num, chapter.getChapterId(), 0, -1, false);
                activity.finish();
            }
        });
        return textView;
    }

    /**
     * Package-visible so both directory adapters build identical rows: size, single line with end
     * ellipsis and 16/14 dp padding, but no color, which getView sets on each bind.
     */
    static TextView createRow(Activity activity) {
        TextView textView = new TextView(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding((int) (16 * density), (int) (14 * density), (int) (16 * density), (int) (14 * density));
        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        return textView;
    }
}
