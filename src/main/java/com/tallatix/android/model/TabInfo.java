/*
 * Read-only channel entry, holding just a name and a URL.
 */
package com.tallatix.android.model;

/**
 * 书城频道：tabName 与 BookstoreTab 的名称对应，tabUrl 为频道地址
 */
public class TabInfo {

    private String tabName;

    private String tabUrl;

    public String getTabName() {
        return tabName;
    }

    public String getTabUrl() {
        return tabUrl;
    }
}
