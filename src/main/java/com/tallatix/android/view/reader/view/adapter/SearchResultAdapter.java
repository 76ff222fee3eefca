/*
 * Shows search results in the same rows as BookListAdapter, coloring each place where the searched
 * keyword appears in a title. Only bindTitle is overridden. setKeyword refreshes the widget so
 * that visible rows are bound again with the new keyword.
 */
package com.tallatix.android.view.reader.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;

/**
 * Book lists found by a search: shown as in BookListAdapter, with the searched keyword marked in
 * the titles.
 */
public class SearchResultAdapter extends BookListAdapter {

    private String keyword;

    public SearchResultAdapter(Context context) {
        super(context);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    /**
     * Same lookup as getItemData: null outside the list.
     */
    public BookEndRelatedBooksInfo getBookInfo(int position) {
        return getItemData(position);
    }

    @Override
    protected void bindTitle(TextView view, String title) {
        // Empty keyword or title gets plain text. This also keeps a zero-length keyword away from
        // the loop, which would never move past its first match.
        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(title)) {
            view.setText(title);
            return;
        }
        SpannableString text = new SpannableString(title);
        // The match is exact and case-sensitive.
        int start = title.indexOf(keyword);
        while (start >= 0) {
            text.setSpan(new ForegroundColorSpan(Color.parseColor("#FF7A22")), start, start + keyword.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the whole match, so matches never overlap: "aa" in "aaaa"
            // colors 0–2 and 2–4.
            start = title.indexOf(keyword, start + keyword.length());
        }
        view.setText(text);
    }
}
