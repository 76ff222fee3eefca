/*
 * Uses reflection to clear an activity's views from hidden fields of the input method manager. It
 * touches only fields whose view belongs to that activity, so views of other screens stay in
 * place.
 */
package com.tallatix.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * 界面销毁后释放系统服务对其视图的引用，避免界面无法回收
 */
public class ActivityRecycler {
    private static final String[] IMM_VIEW_FIELDS = {"mCurRootView", "mServedView", "mNextServedView"};

    public static void release(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        for (String name : IMM_VIEW_FIELDS) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                // The context check leaves fields that point at another activity's views alone,
                // and the instanceof check skips null and non-View values.
                if (value instanceof View && ((View) value).getContext() == activity) {
                    field.set(imm, null);
                }
            } catch (Throwable ignored) {
                // 该系统版本没有此字段
            }
        }
    }
}
