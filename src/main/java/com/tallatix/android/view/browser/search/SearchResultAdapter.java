/*
 * Shows the books from a BookResult in a list. Each row's views are looked up once by
 * SearchResultHolder and reused through the view tag. bind loads the cover with Glide, fills the
 * category, count and popularity tags, and sets click handlers that record a tracking event and
 * then open the book detail or add the book to the shelf. When the result has a match, rows show
 * add buttons and the keyword is colored in the name or author, depending on result.getType().
 * Otherwise rows show plain text without buttons. setKeyword stores the keyword and re-binds the
 * visible rows.
 */
package com.tallatix.android.view.browser.search;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.log.behavior.modules.SearchBookBehavior;
import com.tallatix.android.model.json.result.BookResult;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.BookInfoActivity;
import com.tallatix.android.view.browser.SearchBookActiviy;
import com.tallatix.xiangcunread.R;

/**
 * search resutl list item 适配器
 */
public class SearchResultAdapter extends BaseAdapter {

    private BaseActivity activity;
    private BookResult result;

    @Override
    public Object getItem(int i) {
        return getBookInfo(i);
    }

    public SearchResultAdapter(BaseActivity activity, BookResult result) {
        super();
        this.activity = activity;
        this.result = result;
    }

    @Override
    public int getCount() {
        // Delegates to the result, which must be non-null from construction on.
        return result.getCount();
    }

    public BookResult.SearchBookInfo getBookInfo(int p) {
        return result.getItem(p);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SearchResultHolder h = null;
        if (null == view) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_search_result_same, viewGroup, false);
            // The holder's constructor stores the holder as the row's tag, which the reuse branch
            // reads back.
            h = new SearchResultHolder(view, result, activity);
            view = h.itemView;
        } else {
            h = (SearchResultHolder) view.getTag();
        }
        // isFirst is false for every row here, so click tracking from this adapter always uses the
        // non-first event names.
        h.bind(getBookInfo(i), keyword, false);
        // A recycled last-row view gets addButtonTop made visible again by the next bind that has
        // a match.
        if (i == getCount() - 1) {
            h.addButtonTop.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Null until setKeyword is called. TextUtils.isEmpty treats null as empty, so highlighting is
     * skipped.
     */
    String keyword;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Holds the row's views plus the result, so each bind can read isHaseMatch and getType.
     */
    public static class SearchResultHolder {
        private BaseActivity activity;
        private BookResult result;
        View itemView;
        TextView categoryTag1;
        TextView categoryTag2;
        TextView countTag;
        TextView popTag;
        TextView bookNameView;
        TextView authorView;
        TextView descriptionView;
        ImageView coverView;
        View contentContainer;
        ImageView addButton;
        ImageView addButtonTop;

        public SearchResultHolder(View view, BookResult result, BaseActivity activity) {
            this.result = result;
            this.activity = activity;
            itemView = view;
            categoryTag1 = (TextView) this.itemView.findViewById(R.id.item_result_tag1);
            categoryTag2 = (TextView) this.itemView.findViewById(R.id.item_result_tag2);
            countTag = (TextView) this.itemView.findViewById(R.id.item_result_tag3);
            popTag = (TextView) this.itemView.findViewById(R.id.item_result_tag4);
            bookNameView = (TextView) this.itemView.findViewById(R.id.tv_bookname);
            authorView = (TextView) this.itemView.findViewById(R.id.tv_author);
            descriptionView = (TextView) this.itemView.findViewById(R.id.tv_description);
            coverView = (ImageView) this.itemView.findViewById(R.id.iv_bookcover);
            contentContainer = this.itemView.findViewById(R.id.ll);
            addButton = (ImageView) this.itemView.findViewById(R.id.iv_add);
            addButtonTop = (ImageView) this.itemView.findViewById(R.id.iv_add_top);
            this.itemView.setTag(this);
        }


        public void bind(final BookResult.SearchBookInfo bookInfo, String keyword, final boolean isFirst) {
            Glide.with(activity).load(bookInfo.getPicUrl()).placeholder(R.drawable.default_book_cover).into(coverView);
            contentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's context is cast to SearchBookActiviy, so rows must be inflated
                    // within that activity or the click throws ClassCastException.
                    int type = ((SearchBookActiviy) view.getContext()).getSearchType();
                    boolean ism = ((SearchBookActiviy) view.getContext()).isShuHuangSearch();
                    // The event name depends on whether the search matched, not on the clicked
                    // row.
                    if (result.isHaseMatch()) {
                        EventTracker.track("SearchResults_ClickBook");
                    } else {
                        EventTracker.track("SearchResults_ClickRecommend");
                    }
                    // The shuHuang search uses fixed event names. Other searches build the name
                    // from the search type, isFirst and 2, while the add button passes 1.
                    if (ism) {
                        String behaviorName = isFirst? "shuHuang_searchResult_firstBook_bookdetail": "shuHuang_searchResult_otherBook_bookdetail";
                        EventTracker.track(behaviorName);
                    } else {
                        EventTracker.track(SearchBookBehavior.INSTANCE.getRankingBehaviorName(type, isFirst, 2));
                    }
                    Intent intent = new Intent(activity, BookInfoActivity.class);
                    intent.putExtra("bookId", bookInfo.getBookId());
                    activity.startActivity(intent);
                }
            });
            descriptionView.setText(bookInfo.getDescription());
            descriptionView.setMaxLines(2);

            categoryTag1.setText(bookInfo.getCategoryName());
            categoryTag2.setText(bookInfo.getCategoryNextName());
            countTag.setText(bookInfo.getCountOfChars());
            // The text is set before the check, so an empty count hides the view rather than
            // leaving an empty tag.
            if (TextUtils.isEmpty(bookInfo.getCountOfChars())) {
                countTag.setVisibility(View.GONE);
            } else {
                countTag.setVisibility(View.VISIBLE);
            }
            popTag.setText(bookInfo.getPop());
            if (TextUtils.isEmpty(bookInfo.getCategoryName())) {
                categoryTag1.setVisibility(View.GONE);
            } else {
                categoryTag1.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(bookInfo.getCategoryNextName())) {
                categoryTag2.setVisibility(View.GONE);
            } else {
                categoryTag2.setVisibility(View.VISIBLE);
            }
            // Popularity is hidden by default, and only types 2 and 5 may show it again.
            popTag.setVisibility(View.GONE);
            if (result.isHaseMatch()) {
                addButton.setVisibility(View.VISIBLE);
                addButtonTop.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int type = ((SearchBookActiviy) view.getContext()).getSearchType();
                        boolean ism = ((SearchBookActiviy) view.getContext()).isShuHuangSearch();
                        if (ism) {
                            EventTracker.track("shuHuang_searchResult_otherBook_addtoBookshelf");
                        } else {
                            EventTracker.track(SearchBookBehavior.INSTANCE.getRankingBehaviorName(type, false, 1));
                        }
                        AppUtils.addBookToShelf(activity, bookInfo.getBookId(), null);
                    }
                });
                switch (result.getType()) {
                    case 1:
                        // 高亮作者中的关键字
                        bookNameView.setText(bookInfo.getName());
                        // Every match of the keyword in the author is colored. Because p moves
                        // forward by one, overlapping matches are found too: "aa" in "aaa" colors
                        // positions 0 and 1.
                        int p = 0;
                        SpannableString string = new SpannableString(bookInfo
                                .getAuthor());
                        if (!TextUtils.isEmpty(keyword)) {
                            while ((p = bookInfo.getAuthor().indexOf(keyword, p)) != -1) {
                                string.setSpan(new ForegroundColorSpan(0xFF007AFF), p, p + keyword.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                p++;
                            }
                        }
                        authorView.setText(string);
                        break;

                    case 3:
                        // 高亮书名和作者中的关键字
                        SpannableString bookNameString = new SpannableString(bookInfo.getName());
                        // The same loop is applied to the book name and then to the author, each
                        // with its own SpannableString.
                        int pName = 0;
                        if (!TextUtils.isEmpty(keyword)) {
                            while ((pName = bookInfo.getName().indexOf(keyword, pName)) != -1) {
                                bookNameString.setSpan(new ForegroundColorSpan(0xFF007AFF), pName, pName + keyword.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                pName++;
                            }
                        }
                        bookNameView.setText(bookNameString);
                        int pAuthor = 0;
                        SpannableString authorString = new SpannableString(bookInfo
                                .getAuthor());
                        if (!TextUtils.isEmpty(keyword)) {
                            while ((pAuthor = bookInfo.getAuthor().indexOf(keyword, pAuthor)) != -1) {
                                authorString.setSpan(new ForegroundColorSpan(0xFF007AFF), pAuthor, pAuthor + keyword.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                pAuthor++;
                            }
                        }
                        authorView.setText(authorString);
                        break;

                    case 2:
                    case 5:
                        // Types 2 and 5 hide both category tags even when they have text, and show
                        // popularity only when it is non-empty.
                        categoryTag1.setVisibility(View.GONE);
                        categoryTag2.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(bookInfo.getPop())) {
                            popTag.setVisibility(View.VISIBLE);
                        }
                        bookNameView.setText(bookInfo.getName());
                        authorView.setText(bookInfo.getAuthor());
                        break;
                    default:
                        break;
                }

            } else {
                // Without a match, both add buttons are hidden and the name and author are shown
                // without highlighting.
                addButton.setVisibility(View.GONE);
                addButtonTop.setVisibility(View.GONE);
                bookNameView.setText(bookInfo.getName());
                authorView.setText(bookInfo.getAuthor());
            }
        }
    }
}
