/*
 * Adapts a boolean result to the provider mechanism so requests receive it as onChanged data.
 */
package com.tallatix.android.component.ad.gdt;

/**
 * 广告任务：notifyChanged 时把 getResult 的结果交给登记了它的 AdvertRequest
 */
public abstract class AdvertTask extends AdvertDataProvider {

    public AdvertTask(String name) {
        super(name);
    }

    public abstract Boolean getResult();

    public abstract void onResult(boolean result);

    @Override
    public Object getData() {
        // The result is a boxed Boolean, so listeners may receive null.
        return getResult();
    }
}
