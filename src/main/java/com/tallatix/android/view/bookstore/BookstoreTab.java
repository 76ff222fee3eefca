/*
 * Lists the bookstore tab identifiers, one constant per tab.
 */
package com.tallatix.android.view.bookstore;

public enum BookstoreTab {
    频道,
    首发,
    免费,
    福利,
    分类,
    排行,
    首页,
    书库,
    书吧,
    空间,
    搜索
}
