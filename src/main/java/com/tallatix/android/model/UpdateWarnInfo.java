/*
 * Observable holding the shelf update state in public fields.
 */
package com.tallatix.android.model;

import java.util.Map;
import java.util.Observable;

/**
 * 书架书籍更新提醒：记录哪些书有更新，并通知观察者（参数为 bookId）
 */
public class UpdateWarnInfo extends Observable {

    public boolean isUpdate;

    public Map<String, Boolean> isUpdateList;

    public Map<String, BookInfo> updateBookInfo;

    /**
     * Made public so code outside subclasses can mark a change; notifyObservers does nothing
     * unless setChanged was called first.
     */
    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }
}
