/*
 * Wraps the list of pop-up messages and answers whether any of them targets a given show position.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.common.database.ormlite.table.PopMessageModel;

import java.util.List;

/**
 * 服务器下发的弹窗消息
 */
public class PopMassageListModel {

    private List<PopMessageModel> tableScreens;

    public List<PopMessageModel> getTableScreens() {
        return tableScreens;
    }

    /**
     * 是否有显示在该位置（0 预加载、1 弹窗）的消息
     */
    public boolean containsPosition(int position) {
        // A null list, null entries or an empty list all give false. For example, entries with
        // positions [1, 0] queried for position 0 return true at the second entry.
        if (tableScreens != null) {
            for (PopMessageModel pop : tableScreens) {
                if (pop != null && pop.getShowPosition() == position) {
                    return true;
                }
            }
        }
        return false;
    }
}
