/*
 * Copies the Builder's single cancelable flag into a final field when build is called. Later
 * changes to the same Builder therefore do not affect a GuideAction already built.
 */
package com.tallatix.android.component.action;

/**
 * Action 的配置, 由 {@link Builder} 创建. 默认可取消.
 */
public class GuideAction {

    private final boolean cancelable;

    private GuideAction(Builder builder) {
        this.cancelable = builder.cancelable;
    }

    public static class Builder {

        private boolean cancelable = true;

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public GuideAction build() {
            return new GuideAction(this);
        }
    }
}
