/*
 * Wraps the font list, whose elements are ormlite table models. The list is null if absent.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.common.database.ormlite.table.SettingFontModel;

import java.util.List;

/**
 * 阅读器可用字体列表
 */
public class SettingFontListBean {

    private List<SettingFontModel> fontList;

    public List<SettingFontModel> getFontList() {
        return fontList;
    }
}
