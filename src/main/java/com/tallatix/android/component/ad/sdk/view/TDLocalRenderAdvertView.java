/*
 * Fetches native ads from two SDK sources (gdt via NativeUnifiedADData, csj via TTFeedAd) and an
 * own creative source, preloads each ad's image with Glide, and hands out a ready ad for each
 * reader page. Each finished image load moves its wrapper from requestAdvert into a per-source
 * queue or the default list. renderAdvert then takes a wrapper from those pools into drawAdvert
 * under chapter and page. When the page is drawn, register binds that wrapper to the shared view
 * and decides whether to top up the pools. onResume and onDestroy walk every collection to resume
 * or release the wrappers they hold.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.ad.gdt.AdvertHelper;
import com.tallatix.android.component.ad.sdk.cache.TDAdCacher;
import com.tallatix.android.component.ad.sdk.controller.csj.TDLocalRenderCsjAdvertController;
import com.tallatix.android.component.ad.sdk.controller.gdt.TDLocalRenderGdtAdvertController;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;
import com.tallatix.android.component.ad.sdk.model.TDNativeParams;
import com.tallatix.android.component.ad.sdk.model.TDReaderScreenWrapper;
import com.tallatix.android.component.ad.sdk.utils.TDAdvertUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 本地渲染广告抽象类
 */

public abstract class TDLocalRenderAdvertView extends TDAbstractAdvertView {

    /**
     * Container that addAdvertView empties and refills with advertRoot each time an SDK ad is
     * exposed.
     */
    protected ViewGroup adRoot;
    //需要先请求拿到广告关系
    protected Map<String, Map<String, TDReaderScreenWrapper>> drawAdvert;
    //请求的成功的广告关系
    protected Map<String, TDReaderScreenWrapper> requestAdvert;
    //请求的广告样式
    protected int adStyle;
    //广告图宽高
    protected int advertWidth, advertHeight;
    //记录当前头部或底部广告对象
    protected TDReaderScreenWrapper tempAdvertType;
    /**
     * Source type (1 gdt, 2 csj, 3 own) last chosen by renderAdvert, keyed by chapterId + pageNum;
     * the local fallback (4) is never recorded.
     */
    protected Map<String, Integer> advertLoadType;
    //默认广告
    protected List<TDReaderScreenWrapper> defaultAdvertType;
    //广点通请求成功的广告信息
    protected Queue<TDReaderScreenWrapper> successGdtAdQueue;
    //穿山甲请求成功的广告信息
    protected Queue<TDReaderScreenWrapper> successCsjAdQueue;
    //自有广告请求成功的广告信息
    protected Queue<TDReaderScreenWrapper> successOwnAdvert;
    //first draw refresh
    protected int firstDraw = 0;
    /**
     * One-shot flag: after the reader page has been refreshed once for a loaded ad it stays false
     * until onDestroy resets it.
     */
    protected boolean needRefresh = true;

    public TDLocalRenderAdvertView(Context context) {
        super(context);
    }

    public TDLocalRenderAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDLocalRenderAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs on setup, before any image load, because loadAdvertImg sizes every request with
     * advertWidth and advertHeight.
     */
    @Override
    protected void initView() {
        super.initView();
        //默认样式1
        adStyle = AppPrefs.INSTANCE.getInt("read_ad_style", 1);
        advertWrapperMap = new AdvertHelper();
        // Target image size is screen width minus 70dp by 176dp; on a 1080-pixel-wide screen with
        // 3 pixels per dp that gives 1080 - 210 = 870 by 528.
        advertWidth = AppUtils.getScreenWidth() - AppUtils.dpToPx(70.0F);
        advertHeight = AppUtils.dpToPx(176.0F);
    }

    /**
     * Keeps the existing controller when checkSameSdkInfo matches, so a repeat call does not drop
     * a controller that is already loading; otherwise builds a local-render one. mContext must be
     * an Activity for the cast.
     */
    @Override
    protected void initGdtController() {
        super.initGdtController();
        if (gdtController != null && checkSameSdkInfo(gdtController))
            return;
        gdtController = new TDLocalRenderGdtAdvertController((Activity) mContext, this, this, getSdkAppId(), getSdkPosId());
    }

    /**
     * Same reuse rule as initGdtController, for the csj controller.
     */
    @Override
    protected void initCsjController() {
        super.initCsjController();
        if (csjController != null && checkSameSdkInfo(csjController))
            return;
        csjController = new TDLocalRenderCsjAdvertController((Activity) mContext, this, this, getSdkAppId(), getSdkPosId());
    }

    /**
     * 处理广点通广告
     */
    @Override
    protected void handleGdtAd(List<NativeUnifiedADData> adList) {
        // The reset runs before the new batch is walked. Each non-null ad only starts an image
        // load here; it reaches successGdtAdQueue later, from the Glide listener.
        resetNativeUnifiedADData();
        NativeUnifiedADData adData;
        int size = adList.size();
        for (int i = 0; i < size; i++) {
            adData = adList.get(i);
            if (adData != null)
                setRefAdData(adData);
        }
    }

    /**
     * 处理穿山甲广告
     */
    @Override
    protected void handleCsjAd(List<TTFeedAd> adList) {
        // Resets the csj feed state before walking the batch. Null entries are skipped, and each
        // ad is queued only after its image loads.
        resetFeed();
        for (int i = 0; i < adList.size(); i++) {
            TTFeedAd ttFeedAd = adList.get(i);
            if (ttFeedAd != null)
                setAdData(ttFeedAd);
        }
    }

    /**
     * 穿山甲广告
     */
    protected void setAdData(TTFeedAd ad) {
        // Only the first image of the feed ad is used, and only when the SDK reports it valid; ads
        // without a usable image are dropped silently.
        if (ad.getImageList() != null && !ad.getImageList().isEmpty()) {
            TTImage image = ad.getImageList().get(0);
            if (image != null && image.isValid()) {
                loadAdvertImg(image.getImageUrl(), new TDReaderScreenWrapper(ad, 2));
            }
        }
    }

    /**
     * 广点通广告
     */
    private void setRefAdData(NativeUnifiedADData adData) {
        // Ads with no image URL are dropped, since only image-backed ads can be drawn here.
        if (!TextUtils.isEmpty(adData.getImgUrl())) {
            loadAdvertImg(adData.getImgUrl(), new TDReaderScreenWrapper(adData, 1));
        }
    }

    /**
     * 自定义广告
     */
    protected void setOwnAdData(TDAdvertStrategyResponse.TDAdvertCreativity adInfo) {
        // markOwn runs before the load so hasOwn is already true while the image is pending, which
        // enables the own branches in renderAdvert and reloadAdvert.
        if (!TextUtils.isEmpty(adInfo.getPicture_url())) {
            advertWrapperMap.markOwn();
            loadAdvertImg(adInfo.getPicture_url(), new TDReaderScreenWrapper(adInfo, 3));
        }
    }

    /**
     * The empty target only receives the decoded drawable; the real work happens in the listener,
     * which stores the drawable on the wrapper.
     */
    private void loadAdvertImg(String url, TDReaderScreenWrapper wrapper) {
        SimpleTarget<GlideDrawable> target = new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
            }
        };
        Logger.debug("Start load td advert img.");
        // 以图片地址加目标对象作为请求标识
        requestAdvert.put(url + target, wrapper);
        Glide.with(mContext)
                .load(url)
                .override(advertWidth, advertHeight)
                .listener(new RequestListener<String, GlideDrawable>() {
                    // A failed load drops the pending entry, which frees room under the limit of
                    // 10 pending loads that the reload checks use. The ad is discarded.
                    @Override
                    public boolean onException(Exception e, String imgUrl, Target<GlideDrawable> target, boolean isFirstResource) {
                        requestAdvert.remove(imgUrl + target);
                        Logger.error("On " + getLogName() + " advert onException.");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String imgUrl, Target<GlideDrawable> loading, boolean isFromMemoryCache, boolean isFirstResource) {
                        String key = imgUrl + loading;
                        TDReaderScreenWrapper adTypeWrapper = requestAdvert.get(key);
                        Logger.debug("End load td advert img.");
                        // A null lookup means the entry was already removed, for example by
                        // onDestroy, so the late result is ignored.
                        if (adTypeWrapper != null) {
                            Logger.debug("On " + getLogName() + " advert onResourceReady, type: " + adTypeWrapper.type);
                            adTypeWrapper.setGlideDrawable(resource);
                            // Routing goes by the wrapper's own type checks, so each loaded ad
                            // lands in exactly one pool.
                            if (adTypeWrapper.isOwnAdvert()) {
                                successOwnAdvert.add(adTypeWrapper);
                            } else if (adTypeWrapper.isDefaultAdvert()) {
                                defaultAdvertType.add(adTypeWrapper);
                            } else if (adTypeWrapper.isGdtAdvert()) {
                                successGdtAdQueue.add(adTypeWrapper);
                            } else if (adTypeWrapper.isCsjAdvert()) {
                                successCsjAdQueue.add(adTypeWrapper);
                            }
                            requestAdvert.remove(key);
                            firstDraw++;
                            // The refresh fires on the second loaded image at the earliest. For
                            // example, the first load brings firstDraw to 1 and nothing happens;
                            // the second brings it to 2 and refreshes the page, unless that ad is
                            // a default one.
                            if (needRefresh && firstDraw > 1 && !adTypeWrapper.isDefaultAdvert() && getContext() instanceof BookActivity) {
                                ((BookActivity) getContext()).refreshPage(false);
                                needRefresh = false;
                            }
                        }
                        // Returning false lets Glide go on and deliver the resource to the target
                        // as usual.
                        return false;
                    }
                })
                .into(target);
    }

    /**
     * 从页面广告关系中拿到线上标识
     */
    private TDReaderScreenWrapper getDrawAdTypeWrapper(String key, String pageNum) {
        // Pure lookup in drawAdvert (chapter, then page). It never assigns, so it returns null for
        // pages not yet given an ad.
        Map<String, TDReaderScreenWrapper> drawMap;
        TDReaderScreenWrapper wrapper = null;
        if (drawAdvert.size() > 0) {
            drawMap = drawAdvert.get(key);
            if (drawMap != null && drawMap.get(pageNum) != null) {
                wrapper = drawMap.get(pageNum);
            }
        }
        return wrapper;
    }

    /**
     * 生成绘制关系标识
     */
    public TDReaderScreenWrapper getTDReaderScreenWrapper(String key, String pageNum, int type, boolean reload) {
        TDReaderScreenWrapper drawTypeWrapper = getDrawAdTypeWrapper(key, pageNum);
        TDReaderScreenWrapper wrapper = null;
        // By operator precedence this reads: no ad mapped yet, or the mapped ad was already shown
        // or is a default one and reload is false. When reload is true, an existing mapping is
        // kept as is.
        if (drawTypeWrapper == null || (drawTypeWrapper.show || drawTypeWrapper.isDefaultAdvert()) && !reload) {
            // Picks a fresh ad by source priority: csj, then gdt, then own. This differs from the
            // gdt-first order renderAdvert uses to label the type.
            if (advertWrapperMap.hasCsj()) {
                //拿到头部有效的穿山甲广告
                wrapper = getSuccessAdTypeWrapperByQueue(key, pageNum, successCsjAdQueue);
            } else if (advertWrapperMap.hasGdt()) {
                //拿到头部有效的广点通广告
                wrapper = getSuccessAdTypeWrapperByQueue(key, pageNum, successGdtAdQueue);
            } else if (advertWrapperMap.hasOwn()) {
                //拿到头部有效的自定义广告
                wrapper = getSuccessAdTypeWrapperByQueue(key, pageNum, successOwnAdvert);
            }
            // Default ads are only a fallback for pages with no mapping at all; a page that
            // already has an ad keeps it rather than switching to a default one.
            if (wrapper == null && drawTypeWrapper == null && defaultAdvertType.size() > 0) {
                wrapper = getSuccessAdTypeWrapper(key, pageNum, defaultAdvertType);
            }
        }
        if (wrapper == null && drawTypeWrapper == null) {
            wrapper = getLocalAdTypeWrapper(key, pageNum);
        }
        // If nothing new was picked, the page's existing mapping is returned unchanged.
        return wrapper == null ? drawTypeWrapper : wrapper;
    }

    /**
     * Returns the page's current mapping. If gdt is active and that ad was already shown, its data
     * is destroyed here, because the callers replace any shown mapping right after.
     */
    private TDReaderScreenWrapper getAdTypeWrapper(String key, String pageNum) {
        Map<String, TDReaderScreenWrapper> drawMap = drawAdvert.get(key);
        if (drawMap == null) return null;
        TDReaderScreenWrapper wrapper = drawMap.get(pageNum);
        if (wrapper != null && advertWrapperMap.hasGdt()) {
            if (wrapper.show && wrapper.dataRef != null) {
                wrapper.dataRef.destroy();
            }
        }
        return wrapper;
    }

    /**
     * 从成功的打广告关系中取出第一个标识
     */
    private TDReaderScreenWrapper getSuccessAdTypeWrapper(String chapterId, String pageNum, List<TDReaderScreenWrapper> successAdTypeList) {
        Map<String, TDReaderScreenWrapper> drawAdMap;
        TDReaderScreenWrapper wrapper;
        if (successAdTypeList.size() > 0) {
            drawAdMap = drawAdvert.get(chapterId);
            wrapper = getAdTypeWrapper(chapterId, pageNum);
            if (wrapper == null || wrapper.show) {
                if (drawAdMap == null) {
                    drawAdMap = new HashMap<>();
                }
                wrapper = successAdTypeList.get(0);
                drawAdMap.put(pageNum, wrapper);
                drawAdvert.put(chapterId, drawAdMap);
            }
        } else {
            return null;
        }
        return wrapper;
    }

    /**
     * Last resort for a page. It uses the first default ad if one loaded; otherwise it builds a
     * type 4 wrapper with the fixed link string and the bundled ad_local_reader image. The result
     * is always stored under the chapter and page.
     */
    public TDReaderScreenWrapper getLocalAdTypeWrapper(String chapterId, String pageNum) {
        Map<String, TDReaderScreenWrapper> drawMap = drawAdvert.get(chapterId);
        if (drawMap == null) {
            drawMap = new HashMap<>();
        }
        TDReaderScreenWrapper wrapper = getSuccessAdTypeWrapper(chapterId, pageNum, defaultAdvertType);
        if (wrapper == null) {
            wrapper = new TDReaderScreenWrapper("/android/book/topic/7044/?v=$$$[0,v]&shucheng=yes", 4);
            wrapper.setGlideDrawable(getResources().getDrawable(R.drawable.ad_local_reader));
        }
        drawMap.put(pageNum, wrapper);
        drawAdvert.put(chapterId, drawMap);
        return wrapper;
    }

    /**
     * 拿到队列中第一个AdType展示
     */
    private TDReaderScreenWrapper getSuccessAdTypeWrapperByQueue(String chapterId, String pageNum, Queue<TDReaderScreenWrapper> wrappers) {
        Map<String, TDReaderScreenWrapper> drawAdMap;
        TDReaderScreenWrapper wrapper;
        if (wrappers.size() > 0) {
            drawAdMap = drawAdvert.get(chapterId);
            wrapper = getAdTypeWrapper(chapterId, pageNum);
            // Default mappings are replaced too, so a real ad takes over a page that was only
            // showing a fallback.
            if (wrapper == null || wrapper.show || wrapper.isDefaultAdvert()) {
                if (drawAdMap == null) {
                    drawAdMap = new HashMap<>();
                }
                wrapper = wrappers.poll();
                drawAdMap.put(pageNum, wrapper);
                drawAdvert.put(chapterId, drawAdMap);
            }
        } else {
            return null;
        }
        return wrapper;
    }

    /**
     * Called from register each time an ad is bound to the view.
     */
    private void checkAdvertAndRefresh(String chapterId) {
        // Once more than one chapter is mapped, every chapter except the current one is destroyed
        // and removed, keeping memory to roughly one chapter of ads.
        if (drawAdvert.size() > 1) {
            clearByKey(chapterId);
        }
        // A timed-out cache or no usable source at all triggers a full loadAdvert, and the
        // per-source top-ups below are skipped.
        if (TDAdvertUtil.isSdkOrCptCacheAdvertTimeOut(getPosId()) || preLoadAdFail()) {
            loadAdvert();
            return;
        }
        //检测是否满足刷新；
        BookActivity activity = (BookActivity) mContext;
        if (checkGdtReload(activity)) {
            reloadAdvert(1);
        }
        if (checkCsjReload(activity) || tdAdvert.isErrorBuild()) {
            reloadAdvert(2);
        }
        // Own ads are topped up when fewer than 3 are queued, while SDK queues refill below 2 (see
        // the checks below). All of them stop at 10 pending image loads.
        if (advertWrapperMap.hasOwn() && successOwnAdvert.size() < 3 && requestAdvert.size() < 10 && activity.canShowAdvert()) {
            reloadAdvert(3);
        }
        // 检查是否需要做重新请求处理
        if (advertWrapperMap.needReload()) {
            loadAdvert();
        }
    }

    /**
     * True only when gdt is active, fewer than 2 gdt ads are queued, fewer than 10 image loads are
     * pending, and the activity allows ads.
     */
    protected boolean checkGdtReload(BookActivity activity) {
        return advertWrapperMap.hasGdt() && successGdtAdQueue.size() < 2 && requestAdvert.size() < 10 && activity.canShowAdvert();
    }

    /**
     * Same thresholds as checkGdtReload, for the csj queue.
     */
    protected boolean checkCsjReload(BookActivity activity) {
        return advertWrapperMap.hasCsj() && successCsjAdQueue.size() < 2 && requestAdvert.size() < 10 && activity.canShowAdvert();
    }

    /**
     * 绘制广告
     */
    public synchronized TDReaderScreenWrapper renderAdvert(String chapterId, String pageNum, boolean isInDraw, boolean fromPreview) {
        String key = chapterId + pageNum;
        // Type 4 stays only when no source is flagged; in that case nothing is written to
        // advertLoadType.
        int advertType = 4;
        if (advertWrapperMap.hasGdt()) {
            advertType = 1;
        } else if (advertWrapperMap.hasCsj()) {
            advertType = 2;
        } else if (advertWrapperMap.hasOwn()) {
            advertType = 3;
        }
        TDReaderScreenWrapper wrapper;
        if (isInDraw)
            wrapper = getDrawAdTypeWrapper(chapterId, pageNum);
        else
            wrapper = getTDReaderScreenWrapper(chapterId, pageNum, advertType, fromPreview);
        if (advertType != 4)
            advertLoadType.put(key, advertType);
        // A page with no ad triggers reloadAdvert(-1), which asks every active source for more.
        if (wrapper == null) {
            reloadAdvert(-1);
            Logger.error("On " + getLogName() + " advert reloadAdvert, chapterId: " + chapterId);
        }
        if (wrapper != null && isInDraw)
            adRegister(wrapper, chapterId);
        return wrapper;
    }

    /**
     * 广告请求加载失败
     */
    public boolean preLoadAdFail() {
        boolean reload = !advertWrapperMap.hasOwn() && !advertWrapperMap.hasCsj() && !advertWrapperMap.hasGdt();
        if (reload)
            TDAdCacher.getInstance().clearPrevAdvert(getPosId());
        return reload;
    }

    /**
     * 加载广告
     */
    public void reloadAdvert(int advertType) {
        if (advertWrapperMap.hasOwn() && (advertType == 3 || advertType == -1)) {
            if (!advertWrapperMap.isOwnLoading()) {
                advertWrapperMap.setOwnLoading();
                loadAdvert();
            } else {
                Logger.debug("On " + getLogName() + " advert own has load.");
            }
        }
        if (advertWrapperMap.hasCsj() && (advertType == 2 || advertType == -1)) {
            if (!advertWrapperMap.isCsjReloading()) {
                // csj falls back to a full loadAdvert when its settings need a new request or the
                // build failed; otherwise it only asks its controller for more ads.
                if (tdAdvert != null && (TDAdvertUtil.isReLoadSdkOrCptAdvert(getPosId(), tdAdvert) || tdAdvert.isErrorBuild())) {
                    //需要重新请求或构建失败时重新走广告请求
                    loadAdvert();
                } else {
                    advertWrapperMap.setCsjReloading();
                    csjController.reloadAdvert();
                }
            } else {
                Logger.debug("On " + getLogName() + " advert csj has reload.");
            }
        }
        if (advertWrapperMap.hasGdt() && (advertType == 1 || advertType == -1)) {
            if (!advertWrapperMap.isGdtReloading()) {
                // Same as the csj branch, except a failed build does not force a full load here.
                if (tdAdvert != null && TDAdvertUtil.isReLoadSdkOrCptAdvert(getPosId(), tdAdvert)) {
                    loadAdvert();
                } else {
                    advertWrapperMap.setGdtReloading();
                    gdtController.reloadAdvert();
                }
            } else {
                Logger.debug("On " + getLogName() + " advert gdt has reload.");
            }
        }
    }

    /**
     * The flag is ignored; the extra advert view is rebuilt in every case.
     */
    @Override
    protected void setWidgetResource(boolean isOwnOrDefaultAd) {
        initExtraAdvertView();
    }

    /**
     * 注册广告相关
     */
    private void adRegister(TDReaderScreenWrapper wrapper, String chapterId) {
        // Binding touches views, so off the main thread it is posted through advertLayout, which
        // must already be set.
        if (AppUtils.isMainThread()) {
            register(wrapper, chapterId);
        } else {
            advertLayout.post(() -> register(wrapper, chapterId));
        }
    }

    /**
     * Any exception is only logged, so a failed bind leaves the page without an exposure rather
     * than crashing the reader.
     */
    private void register(TDReaderScreenWrapper wrapper, String chapterId) {
        try {
            checkAdvertAndRefresh(chapterId);
            // With a null wrapper, the last registered ad in tempAdvertType is marked shown again,
            // if there is one.
            if (wrapper == null && tempAdvertType == null) {
                return;
            }
            if (wrapper != null) {
                tempAdvertType = wrapper;
            }
            // Marking it shown makes the page's mapping eligible for replacement the next time a
            // wrapper is chosen for it.
            tempAdvertType.show = true;
            if (wrapper != null && wrapper.isDefaultAdvert()) {
                EventTracker.track("readerPageAd_display_daDi");
                if (advertLayout != null) {
                    // Default ads take taps through onTouchEvent, so the layout's own clicks are
                    // disabled.
                    advertLayout.setClickable(false);
                    advertLayout.setEnabled(false);
                }
            } else if (advertWrapperMap.hasCsj()) {
                exposureCsj();
            } else if (advertWrapperMap.hasGdt()) {
                exposureGdt();
            } else if (wrapper.isOwnAdvert()) {
                displayBehavior();
            }
        } catch (Exception e) {
            Logger.debug("On " + getLogName() + " advert register error, the msg is: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the widgets, then moves advertRoot into adRoot after clearing it, so only one ad
     * view is attached at a time.
     */
    @Override
    public void addAdvertView() {
        setWidgetResource(true);
        advertLayout = (ViewGroup) advertRoot.findViewById(R.id.advert_layout);
        adRoot.removeAllViews();
        adRoot.addView(advertRoot);
    }

    /**
     * Binds the gdt ad in tempAdvertType to the view. The creative button, if present, and the
     * whole layout both count as clickable. The SDK then reports exposure, error and click through
     * the listener below.
     */
    private void exposureGdt() {
        addAdvertView();
        ViewGroup viewGroup = advertLayout;
        mRoot.setAlpha(1);
        mRoot.setEnabled(true);
        setAdLogo(true);
        setNightMode();
        NativeUnifiedADData nativeUnifiedADData = tempAdvertType.dataRef;
        mGQuery.id(advertImg).image(tempAdvertType.glideDrawable);
        mGQuery.id(advertTitle).text(nativeUnifiedADData.getTitle());
        mGQuery.id(advertDesc).text(tempAdvertType.getDescription());
        List<View> clickableViews = new ArrayList<>();
        if (creative != null) {
            changeGdtCreativeStatus(nativeUnifiedADData, creative);
            clickableViews.add(creative);
        }
        clickableViews.add(viewGroup);
        // The SDK places its own views inside adContainer using the width, height, gravity and
        // margins from getNativeParams.
        TDNativeParams params = getNativeParams();
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.width = params.width;
        layoutParams.height = params.height;
        ((FrameLayout.LayoutParams) layoutParams).gravity = params.gravity;
        ((FrameLayout.LayoutParams) layoutParams).setMargins(params.left, params.top, params.right, params.bottom);
        nativeUnifiedADData.bindAdToView(getContext(), adContainer, (FrameLayout.LayoutParams) layoutParams, clickableViews);
        nativeUnifiedADData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                displayBehavior();
                Logger.debug("On " + getLogName() + " advert onADExposed");
            }

            @Override
            public void onADStatusChanged() {
            }

            @Override
            public void onADError(AdError error) {
                displayFailedBehavior();
                Logger.debug("On " + getLogName() + " gdt advert onADError error code :"
                        + error.getErrorCode() + "  error msg: " + error.getErrorMsg());
            }

            @Override
            public void onADClicked() {
                clickBehavior();
                Logger.debug("On " + getLogName() + " gdt advert onADClicked");
            }
        });
        notifyChanged(1);
    }

    /**
     * Binds the csj ad in tempAdvertType. The layout is the plain click area. The creative views
     * are the creative button, or adLayout when there is none, plus the layout itself.
     */
    private void exposureCsj() {
        addAdvertView();
        ViewGroup viewGroup = advertLayout;
        mRoot.setAlpha(1);
        setAdLogo(false);
        setNightMode();
        final TTFeedAd tdNativeUnifiedADData = tempAdvertType.ttFeedAd;
        mCQuery.id(advertImg).image(tempAdvertType.glideDrawable);
        mCQuery.id(advertTitle).text(tdNativeUnifiedADData.getTitle());
        mCQuery.id(advertDesc).text(tdNativeUnifiedADData.getDescription());
        List<View> clickView = new ArrayList<>();
        clickView.add(viewGroup);
        List<View> creativeView = new ArrayList<>();
        if (creative != null) {
            changeCreativeStatus(tdNativeUnifiedADData, creative);
            creativeView.add(creative);
        } else {
            creativeView.add(adLayout);
        }
        creativeView.add(viewGroup);
        tdNativeUnifiedADData.registerViewForInteraction((ViewGroup) viewGroup, clickView, creativeView, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                clickBehavior();
                Logger.debug("On " + getLogName() + " advert onAdClicked");
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                clickBehavior();
                Logger.debug("On " + getLogName() + " advert onAdCreativeClick");
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                displayBehavior();
                Logger.debug("On " + getLogName() + " advert onAdShow");
            }
        });
        notifyChanged(1);
    }

    /**
     * Uses alpha instead of visibility, so both logos keep their space in the layout and only one
     * shows.
     */
    @Override
    public void setAdLogo(boolean isGdt) {
        View tdlogo = this.findViewById(R.id.advert_logo_gdt);
        View csjlogo = this.findViewById(R.id.advert_logo_csj);
        tdlogo.setAlpha(isGdt ? 1 : 0);
        csjlogo.setAlpha(isGdt ? 0 : 1);
    }

    /**
     * 设置广告样式
     */
    @Override
    public void setNightMode() {
        BookActivity activity = (BookActivity) getContext();
        boolean isNight = activity.getSettingInfo().isNightMode();
        advertMask.setVisibility(isNight ? VISIBLE : GONE);
        int creativeColor = isNight ? R.color.advert_night_creative : R.color.white;
        int adTipsColor = isNight ? R.color.advert_night_ad : R.color.white;
        int adTipsIcon = isNight ? R.drawable.shape_advert_night_shadow : R.drawable.shape_advert_shadow;
        int descColor = isNight ? R.color.advert_night_desc : R.color.comm_text_h1_color;
        int titleColor = isNight ? R.color.advert_night_title : R.color.comm_text_h2_color;
        int creativeBg = isNight ? R.drawable.orange_radius_night_button : R.drawable.orange_radius_button;
        advertWord.setTextColor(getResources().getColor(adTipsColor));
        advertWord.setBackground(activity.getResources().getDrawable(adTipsIcon));
        advertDesc.setTextColor(getResources().getColor(descColor));
        advertTitle.setTextColor(getResources().getColor(titleColor));
        if (creative != null) {
            creative.setTextColor(getResources().getColor(creativeColor));
            creative.setBackground(getResources().getDrawable(creativeBg));
        }
    }

    /**
     * True only when the reader session's current page is an ad page; a missing activity, session
     * or page counts as false.
     */
    private boolean isAdvertCur() {
        BookActivity mContext = (BookActivity) getContext();
        if (mContext != null && mContext.getReaderSession() != null) {
            if (mContext.getReaderSession().getCurrentPage() != null && mContext.getReaderSession().getCurrentPage().isAdvertPage()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false marks the event as unhandled, so it goes on to the views behind this
        // one.
        if (mRoot == null || mRoot.getAlpha() != 0 || isAdvertCur()) {//alpha为0且当前不是广告页时不处理触摸
            return super.dispatchTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only default and own ads handle taps here, and only on ACTION_DOWN. SDK ads get their
        // clicks through the views registered with the SDK, so their events go on to super.
        if (tempAdvertType != null && (tempAdvertType.isDefaultAdvert() || tempAdvertType.isOwnAdvert()) && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (tempAdvertType.isDefaultAdvert()) {
                EventTracker.track("readerPageAd_click_daDi");
            } else {
                clickBehavior();
            }
            // Own ads open their jump_url; default ads open the wrapper's imageLink, which for the
            // local fallback is the fixed link string.
            actionVisitLink(tempAdvertType.isOwnAdvert() ? tempAdvertType.tdadvert.getJump_url() : tempAdvertType.imageLink);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Calls clear(true) on every held wrapper without removing anything.
     */
    public void onResume() {
        resumeOrDestroy(true);
    }

    @Override
    public void onDestroy() {
        // Wrappers are released first and the collections emptied after. firstDraw and needRefresh
        // are reset so the one-time page refresh can happen again in a new session.
        resumeOrDestroy(false);
        drawAdvert.clear();
        requestAdvert.clear();
        successGdtAdQueue.clear();
        successCsjAdQueue.clear();
        successOwnAdvert.clear();
        defaultAdvertType.clear();
        advertLoadType.clear();
        firstDraw = 0;
        needRefresh = true;
    }

    /**
     * Destroys and removes every chapter in drawAdvert except notClearKey; the pools are left
     * untouched.
     */
    private void clearByKey(String notClearKey) {
        resumeOrDestroy(false, notClearKey);
    }

    /**
     * Covers all holders: page mappings, pending loads, defaults, the three queues and the last
     * registered ad. A wrapper held in more than one of these gets clear called once for each
     * place.
     */
    private void resumeOrDestroy(boolean isR) {
        resumeOrDestroy(isR, null);
        resumeOrDestroyMapAdvert(requestAdvert, isR);
        resumeOrDestroyListAdvert(defaultAdvertType, isR);
        resumeOrDestroyQueueAdvert(successOwnAdvert, isR);
        resumeOrDestroyQueueAdvert(successGdtAdQueue, isR);
        resumeOrDestroyQueueAdvert(successCsjAdQueue, isR);
        if (tempAdvertType != null) {
            tempAdvertType.clear(isR);
        }
    }

    /**
     * Removal goes through the iterator so drawAdvert can shrink while it is walked. On resume the
     * entries are only cleared with true and kept.
     */
    private void resumeOrDestroy(boolean isRsume, String notClearKey) {
        String key;
        Iterator<Map.Entry<String, Map<String, TDReaderScreenWrapper>>> it = drawAdvert.entrySet().iterator();
        while (it.hasNext()) {
            key = it.next().getKey();
            if (notClearKey != null && key.equals(notClearKey))
                continue;
            resumeOrDestroyMapAdvert(drawAdvert.get(key), isRsume);
            if (!isRsume)
                it.remove();
        }
    }

    private void resumeOrDestroyMapAdvert(Map<String, TDReaderScreenWrapper> map, boolean isRsume) {
        resumeOrDestroyIteratorAdvert(map.entrySet().iterator(), isRsume);
    }

    /**
     * Destroying also removes the entry, while resuming leaves the queue as it was.
     */
    private void resumeOrDestroyQueueAdvert(Queue<TDReaderScreenWrapper> queue, boolean isRsume) {
        Iterator<TDReaderScreenWrapper> it = queue.iterator();
        while (it.hasNext()) {
            it.next().clear(isRsume);
            if (!isRsume)
                it.remove();
        }
    }

    private void resumeOrDestroyIteratorAdvert(Iterator<Map.Entry<String, TDReaderScreenWrapper>> it, boolean isRsume) {
        while (it.hasNext()) {
            it.next().getValue().clear(isRsume);
            if (!isRsume)
                it.remove();
        }
    }

    /**
     * This one never removes entries, even on destroy; onDestroy empties the list itself
     * afterwards. Null entries are skipped.
     */
    private void resumeOrDestroyListAdvert(List<TDReaderScreenWrapper> list, boolean isRsume) {
        for (TDReaderScreenWrapper wrapper : list) {
            if (wrapper != null)
                wrapper.clear(isRsume);
        }
    }

}
