/*
 * Mutable selection state for an ad position, which callers query before acting on SDK results.
 * mode says which SDKs may be requested. source says which one was chosen. The boolean flags track
 * outstanding and supplementary requests. All fields are plain and unsynchronized.
 */
package com.tallatix.android.component.ad.gdt;

/**
 * 广告来源状态：
 * 广告位启用的 SDK（广点通、穿山甲或两者混合），当前选定的来源（广点通、穿山甲或自有广告），
 * 以及各来源的请求中、补充加载中标记。
 */
public class AdvertHelper {

    /**
     * MODE_MIXED makes both isGdtEnabled and isCsjEnabled true; each of the other two modes
     * enables exactly one.
     */
    private static final int MODE_GDT = 1;
    private static final int MODE_CSJ = 2;
    private static final int MODE_MIXED = 3;

    /**
     * While source is SOURCE_NONE, isGdtDisabled and isCsjDisabled are both false, so results from
     * either SDK are still accepted; hasGdt is also false then, so it is not the inverse of
     * isGdtDisabled.
     */
    private static final int SOURCE_NONE = 0;
    private static final int SOURCE_GDT = 1;
    private static final int SOURCE_CSJ = 2;
    private static final int SOURCE_OWN = 3;

    private int mode = MODE_GDT;
    private int source = SOURCE_NONE;

    private boolean gdtRequested;
    private boolean csjRequested;

    /**
     * These flags outlive the requested flags: onGdtResponded and onCsjResponded clear only
     * gdtRequested and csjRequested, which is the gap needReload detects.
     */
    private boolean gdtReloading;
    private boolean csjReloading;
    private boolean ownLoading;

    /**
     * 恢复初始状态：只用广点通，未选定来源，没有进行中的请求
     */
    public void init() {
        mode = MODE_GDT;
        source = SOURCE_NONE;
        // resetLoading plus clearWrapper set every boolean flag back to false.
        resetLoading();
        clearWrapper();
    }

    /**
     * Changing mode leaves source and all flags as they were, so a source chosen earlier stays
     * selected.
     */
    public void useGdt() {
        mode = MODE_GDT;
    }

    public void useCsj() {
        mode = MODE_CSJ;
    }

    public void useMixed() {
        mode = MODE_MIXED;
    }

    public boolean isGdtEnabled() {
        return mode == MODE_GDT || mode == MODE_MIXED;
    }

    public boolean isCsjEnabled() {
        return mode == MODE_CSJ || mode == MODE_MIXED;
    }

    public boolean isMixedEnabled() {
        return mode == MODE_MIXED;
    }

    public void selectGdt() {
        source = SOURCE_GDT;
    }

    public void selectCsj() {
        source = SOURCE_CSJ;
    }

    /**
     * Choosing the own source makes both isGdtDisabled and isCsjDisabled true, so late results
     * from both SDKs are dropped.
     */
    public void markOwn() {
        source = SOURCE_OWN;
    }

    /**
     * 广告位下线：不再有选定的来源
     */
    public void clearSource() {
        source = SOURCE_NONE;
    }

    public boolean hasGdt() {
        return source == SOURCE_GDT;
    }

    public boolean hasCsj() {
        return source == SOURCE_CSJ;
    }

    public boolean hasOwn() {
        return source == SOURCE_OWN;
    }

    /**
     * @return 已选定其他来源，迟到的广点通结果应丢弃
     */
    public boolean isGdtDisabled() {
        return source == SOURCE_CSJ || source == SOURCE_OWN;
    }

    /**
     * @return 已选定其他来源，迟到的穿山甲结果应丢弃
     */
    public boolean isCsjDisabled() {
        return source == SOURCE_GDT || source == SOURCE_OWN;
    }

    public void markGdtRequested() {
        gdtRequested = true;
    }

    public boolean isGdtRequested() {
        return gdtRequested;
    }

    public void onGdtResponded() {
        gdtRequested = false;
    }

    public void markCsjRequested() {
        csjRequested = true;
    }

    public boolean isCsjRequested() {
        return csjRequested;
    }

    public void onCsjResponded() {
        csjRequested = false;
    }

    /**
     * Also true for a request started by setGdtReloading or setCsjReloading, since those set the
     * requested flags too.
     */
    public boolean isRequesting() {
        return gdtRequested || csjRequested;
    }

    /**
     * The reloading and own-loading flags are left untouched; only clearWrapper or init clears
     * them.
     */
    public void resetLoading() {
        gdtRequested = false;
        csjRequested = false;
    }

    /**
     * 补充加载广点通广告：同时记为请求中，收到结果时由 onGdtResponded 清除
     */
    public void setGdtReloading() {
        gdtReloading = true;
        gdtRequested = true;
    }

    public boolean isGdtReloading() {
        return gdtReloading;
    }

    /**
     * Mirrors setGdtReloading; onCsjResponded clears only the csjRequested half.
     */
    public void setCsjReloading() {
        csjReloading = true;
        csjRequested = true;
    }

    public boolean isCsjReloading() {
        return csjReloading;
    }

    /**
     * Touches no requested flag, so it affects neither isRequesting nor needReload.
     */
    public void setOwnLoading() {
        ownLoading = true;
    }

    public boolean isOwnLoading() {
        return ownLoading;
    }

    /**
     * @return 补充加载已有结果却还未展示出广告，需要重新请求广告策略
     */
    public boolean needReload() {
        // Example: setCsjReloading gives csjReloading true and csjRequested true, so this returns
        // false. After onCsjResponded, csjRequested is false and this returns true. It stays true
        // until clearWrapper or init.
        return (gdtReloading && !gdtRequested) || (csjReloading && !csjRequested);
    }

    /**
     * 广告状态变化（展示、失败或关闭）后清除补充加载标记
     */
    public void clearWrapper() {
        gdtReloading = false;
        csjReloading = false;
        ownLoading = false;
    }
}
