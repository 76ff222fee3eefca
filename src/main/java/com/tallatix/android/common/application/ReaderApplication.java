/*
 * Extends the reading engine's application object with two settings. Each setting is held in an
 * Option that starts at a fixed default and can be overwritten with setValue.
 */
package com.tallatix.android.common.application;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

/**
 * 阅读引擎的全局对象，带阅读设置项
 */
public class ReaderApplication extends FBReaderApp {
    public final Option<Boolean> showStatusBarOption = new Option<>(true);
    public final Option<Integer> keepScreenOnTimeOption = new Option<>(5);

    public static class Option<T> {
        private T value;

        Option(T defaultValue) {
            this.value = defaultValue;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }
}
