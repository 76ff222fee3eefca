/*
 * Maps the second-level category extras, when present, onto the parent's category id and title
 * extras, falling back to id and mTitle.
 */
package com.tallatix.android.view.bookstore;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 分类书籍列表。参数 id / mTitle 为分类，subId / mSubTitle 为二级分类（可无）；
 * 有二级分类时列出二级分类的书，页面本身同 CategoryNewBookListActivity。
 */
public class CategoryBookListActivity extends CategoryNewBookListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String subId = intent.getStringExtra("subId");
        String subTitle = intent.getStringExtra("mSubTitle");
        intent.putExtra(EXTRA_CATEGORY_ID, TextUtils.isEmpty(subId) ? intent.getStringExtra("id") : subId);
        intent.putExtra(EXTRA_BOOK_LIST_TITLE, TextUtils.isEmpty(subTitle) ? intent.getStringExtra("mTitle") : subTitle);
        // The extras are rewritten first so that the parent's onCreate reads the mapped values.
        super.onCreate(savedInstanceState);
    }
}
