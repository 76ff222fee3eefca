/*
 * Finds a bookstore channel by parsing the stored JSON list of TabInfo on every call and matching
 * the enum constant's name against each entry's tab name.
 */
package com.tallatix.android.common.update;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.model.TabInfo;
import com.tallatix.android.view.bookstore.BookstoreTab;

import java.util.List;

/**
 * 登录时服务器下发的书城频道（ChapterDownloadUtils.saveTabInfo 保存），按频道名查找
 */
public class TabManager {
    private static final String KEY_TAB_INFO = "tab_info_list";
    private static final TabManager INSTANCE = new TabManager();

    private TabManager() {
    }

    public static TabManager getInstance() {
        return INSTANCE;
    }

    /**
     * 名称与 tab 相同的频道，没有时为 null
     */
    public TabInfo getTab(BookstoreTab tab) {
        String json = PrefUtil.getString(KEY_TAB_INFO);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            List<TabInfo> tabs = new Gson().fromJson(json, new TypeToken<List<TabInfo>>() {
            }.getType());
            if (tabs != null) {
                for (TabInfo info : tabs) {
                    // The match uses the enum's name() and is case-sensitive. The first equal
                    // entry wins, and null entries are skipped.
                    if (info != null && tab.name().equals(info.getTabName())) {
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON is printed and then treated like a missing tab, so the method returns
            // null.
            e.printStackTrace();
        }
        return null;
    }
}
