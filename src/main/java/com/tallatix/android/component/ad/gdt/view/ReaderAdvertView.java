/*
 * Fills the in-reader advert slot from server adverts, local database adverts and two native SDK
 * feeds that the code calls GDT and CSJ. Each candidate waits in pendingAds, keyed by its image
 * URL, while Glide loads its image. When the image is ready, the item moves into readyAds,
 * localAds, gdtQueue or csjQueue according to its type. loadAdForChapter chooses a source for each
 * page, alternating GDT and CSJ through typeRecord in mixed mode, and pickAd takes an item from a
 * pool and caches it in chapterAds by chapter and page. registerAd is posted to mRoot and binds
 * currentAd into a freshly inflated native layout, then asks for more ads. resumeAds and clearAds
 * walk every pool to resume or destroy the SDK data.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AQuery2;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.ormlite.dao.AdvertDao;
import com.tallatix.android.common.update.AdConfig;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.ad.gdt.loader.GdtNativeAdLoader;
import com.tallatix.android.component.ad.loader.CsjFeedAdLoader;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.Advert;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.advert.ChapterPage2;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

public class ReaderAdvertView extends LoadAdvertView {

    public static final int REQUEST_CODE = 245;
    /**
     * Passed to the GDT bindAdToView call; like the text views and maskView below, it is re-bound
     * by initNativeViews each time a native layout is inflated.
     */
    protected NativeAdContainer adContainer;
    protected TextView descView, titleView, wordView;
    protected View maskView;
    /**
     * Holds at most one child, because showNativeLayout removes the old native layout before
     * adding the new one.
     */
    private ViewGroup advertRoot;
    private View nativeView;
    /**
     * 阅读器广告样式
     */
    private int adStyle;
    /**
     * Size Glide scales every advert image to: screen width minus 70dp by 176dp, so at 3 px per dp
     * on a 1080px screen the images are 870 by 528 px.
     */
    private int adWidth, adHeight;

    /**
     * The loaders and their AQuery helpers exist only when initData finds the matching source
     * enabled; requestAds, showGdtView and showCsjView use them only behind the same enabled
     * checks.
     */
    private GdtNativeAdLoader gdtLoader;
    protected AQuery2 aQuery;
    protected AQuery aQueryNative;
    protected CsjFeedAdLoader csjLoader;
    /**
     * One-shot flag: the first page refresh after adverts become ready clears it, and only
     * clearAds sets it again.
     */
    private boolean refreshPending = true;

    /**
     * Count of images that have reached onResourceReady since the last clearAds, local ones
     * included.
     */
    private int loadedCount = 0;

    /**
     * One advert candidate, which carries either a CSJ feed ad, GDT ad data or, for local and
     * server items, a link URL; type decides which field the rest of the view reads. Comparable
     * lets items sit in the PriorityQueue pools, but compareTo returns 0 for any pair, so no item
     * ranks above another.
     */
    public static class AdItem implements Comparable {
        public static final int TYPE_GDT = 1;
        public static final int TYPE_CSJ = 2;
        public static final int TYPE_SERVER = 3;
        public static final int TYPE_LOCAL = 4;

        public TTFeedAd csjAd;
        public NativeUnifiedADData gdtAd;
        public String localUrl;
        public boolean shown;
        /**
         * The constructors always overwrite this default of 2 (TYPE_CSJ) with the given type.
         */
        public int type = 2;


        public AdItem(TTFeedAd testFeedAd, int type) {
            csjAd = testFeedAd;
            this.type = type;
        }

        public AdItem(NativeUnifiedADData gdt, int type) {
            this.gdtAd = gdt;
            this.type = type;
        }

        /**
         * The url is the click target that onTouchEvent hands to handleUrl, not the image address;
         * the image arrives separately through setImage.
         */
        public AdItem(String url, int type) {
            this.localUrl = url;
            this.type = type;
        }

        public Drawable getImage() {
            return image;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }

        /**
         * Set by the Glide listener once the image has loaded; hiding an SDK item sets it back to
         * null.
         */
        public Drawable image;

        /**
         * Gets its text in this order: an explicit description, then the CSJ ad's text, then the
         * GDT ad's text. Local and server items without a description yield null.
         */
        public String getDescription() {
            if (description != null) {
                return description;
            } else if (csjAd != null) {
                return csjAd.getDescription();
            } else if (null == gdtAd) {
                return null;
            }
            return gdtAd.getDesc();
        }

        public String getTitle() {
            if (csjAd != null) {
                return csjAd.getTitle();
            } else if (null == gdtAd) {
                return null;
            }
            return gdtAd.getTitle();
        }

        public String description;

        public boolean isCsj() {
            return type == TYPE_CSJ;
        }

        public boolean isGdt() {
            return type == TYPE_GDT;
        }

        public boolean isLocal() {
            return type == TYPE_LOCAL;
        }

        public boolean isServer() {
            return type == TYPE_SERVER;
        }

        /**
         * Returning 0 makes every item equal, so the queues keep no order based on the items'
         * content.
         */
        @Override
        public int compareTo(Object arg0) {
            return 0;
        }

        /**
         * When visible is true, a GDT item resumes its SDK data. When visible is false, the GDT
         * data is destroyed and dropped, and SDK items also lose their image and CSJ reference, so
         * they cannot be shown again. Local and server items keep their image in both cases.
         */
        public synchronized void onVisibilityChanged(boolean visible) {
            if (isGdt() && gdtAd != null) {
                if (visible) {
                    gdtAd.resume();
                } else {
                    gdtAd.destroy();
                    gdtAd = null;
                }
            }
            // For a GDT item csjAd is already null, so here only the image is freed.
            if (!visible && (isCsj() || isGdt())) {
                image = null;
                csjAd = null;
            }
        }
    }

    /**
     * 阅读页广告偏移页码，用于查找相邻广告页的类型，以交替选择广告来源。
     */
    private int adOffset = 2;

    public ReaderAdvertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ReaderAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderAdvertView(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        super.initView();
        this.mRoot = LayoutInflater.from(this.mContext).inflate(R.layout.view_inline_reader_advert, null, false);
        this.advertRoot = (ViewGroup) findView(R.id.advert_root);
        // The default of 1 leaves the reader advert style on unless another value has been stored.
        adStyle = AppPrefs.INSTANCE.getInt("read_ad_style", 1);
        adWidth = AppUtils.getScreenWidth() - AppUtils.dpToPx(70);
        adHeight = AppUtils.dpToPx(176);
    }

    @Override
    protected void initData() {
        chapterAds = new HashMap<>();
        pendingAds = new HashMap<>();
        typeRecord = new HashMap<String, Integer>();
        readyAds = new ArrayList<>();
        localAds = new ArrayList<>();
        gdtQueue = new PriorityQueue<>();
        csjQueue = new PriorityQueue<>();
        initAdType();

        // In mixed mode both branches can run, so both SDK loaders are created.
        if (advertHelper.isGdtEnabled()) {
            advertHelper.selectGdt();
            loadGdtAds();
        }

        if (advertHelper.isCsjEnabled()) {
            loadCsjAds();
        }

        loadAdsIfNeeded();
    }

    /**
     * Needs the hosting context to be a BookActivity, since the cast throws a ClassCastException
     * otherwise. Local database adverts and the parent's data loading start only when the style is
     * 1 and the activity reports its settings open.
     */
    public void loadAdsIfNeeded() {
        if (isAdStyleEnabled() && ((BookActivity) getContext()).isSettingsOpen()) {
            loadLocalAds();
            super.initData();
        }
    }

    public boolean isAdStyleEnabled() {
        return 1 == adStyle;
    }

    public void setAdOffset(int adOffset) {
        this.adOffset = adOffset;
    }

    /**
     * Inflates a new native layout on every call and rebinds the inherited container and
     * advertImage fields to it, so views from an earlier ad are never reused.
     */
    private void initNativeViews() {
        nativeView = LayoutInflater.from(this.mContext).inflate(R.layout.view_inline_native_ad, null, false);
        this.container = (ViewGroup) nativeView.findViewById(R.id.advert_layout);
        adContainer = nativeView.findViewById(R.id.native_ad_container);
        descView = nativeView.findViewById(R.id.tv_native_ad_desc);
        titleView = nativeView.findViewById(R.id.tv_native_ad_title);
        wordView = nativeView.findViewById(R.id.tv_advert_word);
        maskView = nativeView.findViewById(R.id.advert_mask);
        this.advertImage = nativeView.findViewById(R.id.advert_img);
    }

    private void showNativeLayout() {
        initNativeViews();
        advertRoot.removeAllViews();
        advertRoot.addView(nativeView);
    }

    /**
     * Loads reader-default adverts from the database and filters them. Each advert is keyed by its
     * image URL, so two adverts sharing one image leave only the later entry pending.
     */
    protected void loadLocalAds() {
        // 获取本地广告
        AdvertDao advertDAO = new AdvertDao();
        // The loop below stores the link URL in the item and passes the image URL to loadImage,
        // which later looks the item up by that same key.
        List<Advert> adverts = Advert.from(advertDAO.queryByType(AdvertType.getCode(AdvertType.READER_DEFAULT)));
        adverts = Advert.filter(adverts);
        for (Advert advert : adverts) {
            pendingAds.put(advert.imageUrl, new AdItem(advert.linkUrl, AdItem.TYPE_LOCAL));
            loadImage(advert.imageUrl);
        }
    }

    /**
     * Both callbacks call onCsjResponded first, so the in-flight state ends whether the feed
     * succeeds or fails. prepare runs here once, and later requestAd calls go through requestAds.
     */
    public void loadCsjAds() {
        this.aQuery = new AQuery2(this);
        this.csjLoader = new CsjFeedAdLoader(state -> {
        }, (Activity) mContext, this, getCsjAppId(), new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                advertHelper.onCsjResponded();
                Logger.d("On " + getPageTag() + " advert onNoAD, " + message + " " + code);
                // 2 is the source code used for CSJ in every report call, matching
                // AdItem.TYPE_CSJ.
                reportNoAd(2);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                advertHelper.onCsjResponded();
                onCsjFeedLoaded(ads);
            }
        });
        csjLoader.prepare();
    }

    /**
     * Mirrors loadCsjAds for GDT: init runs once here, and fetchAd is triggered later by
     * requestAds.
     */
    public void loadGdtAds() {
        this.aQueryNative = new AQuery(this);
        this.gdtLoader = new GdtNativeAdLoader(state -> {
        }, (Activity) mContext, this, new NativeADUnifiedListener() {

            @Override
            public void onADLoaded(List<NativeUnifiedADData> adList) {
                try {
                    // Called before the null check, so an empty response still ends the in-flight
                    // state.
                    advertHelper.onGdtResponded();
                    if (null == adList) {
                        Logger.d("On " + getPageTag() + " advert NativeUnifiedADData, List is empty.");
                        return;
                    }

                    final int count = adList.size();

                    // Null entries are skipped; each remaining ad is queued for image loading by
                    // addGdtAd.
                    for (int i = 0; i < count; i++) {
                        final NativeUnifiedADData ad = adList.get(i);
                        if (ad != null) {
                            addGdtAd(ad);
                        }
                    }

                    Logger.d("On " + getPageTag() + " advert NativeUnifiedADData, List size: " + adList.size());
                } catch (Exception e) {
                    Logger.e("load " + getPageTag() + " NativeUnifiedADData advert error, the message is: " + e.getMessage());
                }
            }

            @Override
            public void onNoAD(AdError error) {
                // 1 is the GDT source code, matching AdItem.TYPE_GDT.
                reportNoAd(1);
                advertHelper.onGdtResponded();
                if (error != null) {
                    Logger.d("On " + getPageTag() + " gdt advert onNoAD, " + error.getErrorMsg() + " " + error.getErrorCode());
                }
            }
        });
        this.gdtLoader.init();
    }

    /**
     * type is -1 for both sources, 1 for GDT or 2 for CSJ. A source already marked as requested is
     * only logged, so each source has at most one outstanding request.
     */
    public void requestAds(int type) {
        // Only one request round runs at a time. The loading flags are cleared by the listener
        // callbacks through onGdtResponded and onCsjResponded.
        if (advertHelper.isRequesting()) {
            Logger.d("On " + getPageTag() + " advert has request, so return.");
            return;
        }
        final boolean isCsjRequest = type == 2;
        if (advertHelper.isCsjEnabled() && (type == -1 || isCsjRequest)) {
            if (!advertHelper.isCsjRequested()) {
                advertHelper.markCsjRequested();
                csjLoader.requestAd();
            } else {
                Logger.d("On " + getPageTag() + " advert csj has reload.");
            }
        }
        if (advertHelper.isGdtEnabled() && (type == -1 || type == 1)) {
            if (!advertHelper.isGdtRequested()) {
                advertHelper.markGdtRequested();
                gdtLoader.fetchAd();
            } else
                Logger.d("On " + getPageTag() + " advert gdt has reload.");
        }
    }

    /**
     * Only the first image of a feed ad is used; ads with no images or an invalid first image are
     * dropped before any image loading.
     */
    protected void addCsjAd(TTFeedAd testFeedAd) {
        if (testFeedAd.getImageList() == null || testFeedAd.getImageList().isEmpty()) return;
        TTImage image = testFeedAd.getImageList().get(0);
        if (image != null && image.isValid()) {
            this.pendingAds.put(image.getImageUrl(), new AdItem(testFeedAd, AdItem.TYPE_CSJ));
            loadImage(image.getImageUrl());
        }
    }

    /**
     * GDT ads without an image URL are dropped, since the image URL is the key that loadImage's
     * listener uses to find the item.
     */
    private void addGdtAd(NativeUnifiedADData ad) {
        if (!TextUtils.isEmpty(ad.getImgUrl())) {
            this.pendingAds.put(ad.getImgUrl(), new AdItem(ad, AdItem.TYPE_GDT));
            loadImage(ad.getImgUrl());
        }
    }

    /**
     * Adverts that reach this method through showAdverts are stored as TYPE_LOCAL, so they land in
     * localAds and use click handling by link URL.
     */
    private void addLocalAds(List<Advert> localAds) {
        // 获取本地广告
        for (Advert advert : localAds) {
            this.pendingAds.put(advert.imageUrl, new AdItem(advert.linkUrl, AdItem.TYPE_LOCAL));
            loadImage(advert.imageUrl);
        }
    }

    /**
     * The Glide listener does all the work. The model it receives is the URL string, so it can
     * find and remove the pendingAds entry. The SimpleTarget body stays empty because the drawable
     * is kept through setImage. Both listener methods return false, so Glide also runs its default
     * handling.
     */
    private void loadImage(String url) {
        Glide.with(mContext).load(url).centerCrop().override(adWidth, adHeight).listener(new RequestListener() {
            @Override
            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                // A failed image removes its pending entry, so that ad never reaches a pool.
                pendingAds.remove(model);
                Logger.e("On " + getPageTag() + " advert onException.");
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object object, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                final AdItem adItem = pendingAds.get(object);
                if (adItem != null) {
                    Logger.d("On " + getPageTag() + " advert onResourceReady, type: " + adItem.type);
                    adItem.setImage((com.bumptech.glide.load.resource.drawable.GlideDrawable) resource);
                    // Sorts the ready item into the pool that pickAd reads for its type, then
                    // drops it from pendingAds, which also frees room below refillAds' limit of 10
                    // pending items.
                    if (adItem.isServer()) {
                        readyAds.add(adItem);
                    } else if (adItem.isLocal()) {
                        localAds.add(adItem);
                    } else if (adItem.isGdt()) {
                        gdtQueue.add(adItem);
                    } else if (adItem.isCsj()) {
                        csjQueue.add(adItem);
                    }
                    pendingAds.remove(object);
                    loadedCount++;
                    // The page is refreshed once, at the second ready image, when that image is
                    // not local. For example, a local image first (count 1) and a GDT image second
                    // (count 2) refresh the page; if the second image were also local, the refresh
                    // would wait for a later non-local image.
                    if (refreshPending && loadedCount > 1 && !adItem.isLocal() && (getContext() instanceof BookActivity)) {
                        ((BookActivity) getContext()).refreshPage(false);
                        refreshPending = false;
                    }
                }
                return false;
            }
        }).into(new SimpleTarget() {
            @Override
            public void onResourceReady(Object resource, GlideAnimation transition) {
            }
        });
    }

    /**
     * readyAds holds items of TYPE_SERVER and localAds holds local items; items picked from either
     * list stay in it, so one item can fill many pages.
     */
    private List<AdItem> readyAds;
    private List<AdItem> localAds;
    /**
     * Maps chapter id to page index to the item placed on that page; refillAds keeps only the
     * chapter being registered, and clearAds empties it.
     */
    private Map<String, Map<String, AdItem>> chapterAds;
    /**
     * Maps image URL to an item whose image is still loading.
     */
    private Map<String, AdItem> pendingAds;
    /**
     * The item last bound by registerAd; if registerAd is called with null, it shows this item
     * again.
     */
    private AdItem currentAd;
    private Queue<AdItem> csjQueue;
    private Queue<AdItem> gdtQueue;
    /**
     * Maps "chapterId_pageIndex" to the source type chosen for that page, which loadAdForChapter
     * reads to alternate neighbouring pages.
     */
    private Map<String, Integer> typeRecord;

    /**
     * Returns the item placed on that chapter page, or null when the chapter or page has none.
     */
    private AdItem getCachedAd(String chapterId, String pageIndex) {
        if (chapterAds.size() > 0) {
            Map<String, AdItem> ads = chapterAds.get(chapterId);
            if (ads != null && ads.get(pageIndex) != null) {
                return ads.get(pageIndex);
            }
        }
        return null;
    }

    /**
     * Keeps a cached item unless it has been shown or is local, in which case a fresh one is
     * taken; force keeps the cached item in both of those cases. Server adverts come first, then
     * the SDK queue for the requested type in mixed mode, else the one enabled SDK. The local list
     * is used only for pages with no cached item. If nothing is found, a cached shown item is
     * returned again. A page with no cache always gets the local fallback, so it never gets null.
     */
    public AdItem pickAd(String chapterId, String pageIndex, int type, boolean force) {
        AdItem cachedAd = getCachedAd(chapterId, pageIndex);
        AdItem adItem = null;
        // Example: a cached item that was shown, with force false, leads to a new pick; if the
        // queue is empty, adItem stays null and the cached item is returned.
        if (cachedAd == null || ((cachedAd.shown || cachedAd.isLocal()) && !force)) {
            if (this.hasAdverts()) {
                adItem = pickFromList(chapterId, pageIndex, this.readyAds);
            } else if (advertHelper.isMixedEnabled()) {
                if (type == 2) {
                    adItem = pickFromQueue(chapterId, pageIndex, this.csjQueue);
                } else if (type == 1) {
                    adItem = pickFromQueue(chapterId, pageIndex, this.gdtQueue);
                }
            } else if (advertHelper.isCsjEnabled()) {
                adItem = pickFromQueue(chapterId, pageIndex, this.csjQueue);
            } else if (advertHelper.isGdtEnabled()) {
                adItem = pickFromQueue(chapterId, pageIndex, this.gdtQueue);
            }
            if (adItem == null && cachedAd == null && localAds.size() > 0) {
                adItem = pickFromList(chapterId, pageIndex, this.localAds);
            }
        }
        if (adItem == null && cachedAd == null) {
            adItem = pickLocalFallback(chapterId, pageIndex);
        }
        return adItem == null ? cachedAd : adItem;
    }

    /**
     * Returns the item cached for that page. When GDT is enabled and the item was shown, its GDT
     * data is destroyed first, because the callers will replace the item.
     */
    private AdItem takeCachedAd(String chapterId, String pageIndex) {
        AdItem ad = null;
        Map<String, AdItem> ads = chapterAds.get(chapterId);
        if (ads == null) return ad;
        ad = ads.get(pageIndex);
        if (ad != null && advertHelper.isGdtEnabled() && ad.shown && ad.gdtAd != null) {
            ad.gdtAd.destroy();
        }
        return ad;
    }

    /**
     * Keeps an unshown cached item. Otherwise it picks an entry at the index randomIndex returns
     * for the list's size and caches it for the page without removing it from the list. An empty
     * list returns null and touches nothing.
     */
    private AdItem pickFromList(String chapterId, String pageIndex, List<AdItem> aderts) {
        AdItem adItem = null;
        if (aderts.size() > 0) {
            Map<String, AdItem> ads = chapterAds.get(chapterId);
            adItem = takeCachedAd(chapterId, pageIndex);
            if (adItem == null || adItem.shown) {
                if (ads == null) {
                    ads = new HashMap<String, AdItem>();
                }
                adItem = aderts.get(randomIndex(aderts.size()));
                ads.put(pageIndex, adItem);
                chapterAds.put(chapterId, ads);
            }
        }
        return adItem;
    }

    /**
     * Always returns an item and caches it for the page. It uses a random local advert when there
     * is one, and otherwise a built-in item with a bundled drawable and a fixed in-app link.
     */
    public AdItem pickLocalFallback(String chapterId, String pageIndex) {
        Map<String, AdItem> ads = chapterAds.get(chapterId);
        if (ads == null) {
            ads = new HashMap<String, AdItem>();
        }
        AdItem adItem = pickFromList(chapterId, pageIndex, localAds);
        if (adItem == null) {
            adItem = new AdItem("/android/book/topic/7044/?v=$$$[0,v]&shucheng=yes", AdItem.TYPE_LOCAL);
            adItem.setImage(getResources().getDrawable(R.drawable.ad_local_reader));
        }
        ads.put(pageIndex, adItem);
        chapterAds.put(chapterId, ads);
        return adItem;
    }

    /**
     * Unlike pickFromList, this also replaces a cached local item. poll removes the ad from the
     * queue, so each SDK ad fills at most one page; an empty queue returns null.
     */
    private AdItem pickFromQueue(String chapterId, String pageIndex, Queue<AdItem> aderts) {
        AdItem adItem = null;
        if (aderts.size() > 0) {
            Map<String, AdItem> ads = chapterAds.get(chapterId);
            adItem = takeCachedAd(chapterId, pageIndex);
            if (adItem == null || adItem.shown || adItem.isLocal()) {
                if (ads == null) {
                    ads = new HashMap<String, AdItem>();
                }
                adItem = aderts.poll();
                ads.put(pageIndex, adItem);
                chapterAds.put(chapterId, ads);
            }
        }
        return adItem;
    }

    /**
     * With more than one chapter cached, every chapter except chapterId is released and its SDK
     * ads destroyed. A source is requested again only while its queue holds fewer than 2 ads,
     * fewer than 10 images are pending and the activity allows adverts. For example, a gdtQueue of
     * 1 with 3 pending asks GDT for more.
     */
    private void refillAds(String chapterId) {
        if (chapterAds.size() > 1) {
            releaseAdsExcept(chapterId);
        }
        final BookActivity activity = ((BookActivity) mContext);
        if (advertHelper.isGdtEnabled() && gdtQueue.size() < 2 && pendingAds.size() < 10 && activity.canShowAdvert()) {
            requestAds(AdItem.TYPE_GDT);
        }

        if (advertHelper.isCsjEnabled() && csjQueue.size() < 2 && pendingAds.size() < 10 && activity.canShowAdvert()) {
            requestAds(AdItem.TYPE_CSJ);
        }
    }

    /**
     * 针对每个章节加载一个广告
     *
     * @param chapterId 章节id
     * @param pageIndex 页码
     * @param force     是否强制读取广告缓存广告
     */
    public synchronized AdItem loadAdForChapter(String chapterId, String pageIndex, boolean force, boolean fromTaskPool) {
        AdItem adItem = null;
        // pageIndex must be a decimal integer string, since Integer.valueOf throws
        // NumberFormatException otherwise.
        final int placedIndex = Integer.valueOf(pageIndex);
        // Default source: GDT when it is enabled, otherwise CSJ; server adverts and the mixed-mode
        // neighbour rule below can override it.
        int type = advertHelper.isGdtEnabled() ? AdItem.TYPE_GDT : AdItem.TYPE_CSJ;
        final String key = chapterId + "_" + pageIndex;
        if (this.hasAdverts()) {
            type = AdItem.TYPE_SERVER;
        } else {
            if (advertHelper.isMixedEnabled()) {
                // Looks at the page adOffset before, then the page adOffset after, and takes the
                // source the neighbour did not use. With adOffset 2, page 6 of chapter c checks
                // "c_4" and then "c_8"; if "c_4" recorded GDT, this page gets CSJ. A neighbour
                // recorded as any non-GDT type, the server type included, makes this page GDT.
                final int leftPageIndex = placedIndex - adOffset;
                final int rightPageIndex = placedIndex + adOffset;
                final String leftKey = chapterId + "_" + leftPageIndex;
                final String rightKey = chapterId + "_" + rightPageIndex;
                if (typeRecord.containsKey(leftKey)) {
                    if (typeRecord.get(leftKey) == AdItem.TYPE_GDT) {
                        type = AdItem.TYPE_CSJ;
                    } else {
                        type = AdItem.TYPE_GDT;
                    }
                } else if (typeRecord.containsKey(rightKey)) {
                    if (typeRecord.get(rightKey) == AdItem.TYPE_GDT) {
                        type = AdItem.TYPE_CSJ;
                    } else {
                        type = AdItem.TYPE_GDT;
                    }
                }
            }
        }
        // A forced load only reads the cache. Otherwise fromTaskPool is passed as pickAd's force
        // flag.
        if (force) {
            adItem = getCachedAd(chapterId, pageIndex);
        } else {
            adItem = pickAd(chapterId, pageIndex, type, fromTaskPool);
        }
        // The type is recorded even when no ad was found, so neighbouring pages still alternate
        // around this page.
        typeRecord.put(key, type);
        // When no ad was found and there are no server adverts, both SDKs are asked for more.
        if (adItem == null && !this.hasAdverts()) {
            requestAds(-1);
            Logger.e("On " + getPageTag() + " advert reloadAdvert, chapterId: " + chapterId);
        }
        // Only forced loads are registered and shown here; otherwise the caller receives the item
        // and decides.
        if (adItem != null && force) {
            // 如果强制加载，则直接注册广告，展示到阅读器
            postRegisterAd(adItem, chapterId);
        }
        return adItem;
    }

    /**
     * 判断是否为当前页广告
     */
    private boolean isCurrentChapterAd(AdItem adItem, String chapterId) {
        // The comparison key is the page's chapter id and page index joined with no separator, so
        // chapter "12" on page 3 gives "123". Any exception, such as a missing session, counts as
        // not current.
        try {
            final BookActivity activity = (BookActivity) getContext();
            final ChapterPage2 page = activity.getReaderSession().getCurrentPage();
            return adItem != null && !adItem.shown && chapterId.equals(page.getChapterId() + page.pageIndex);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 提交注册广告的runnable到队列中，在view的mRoot绑定成功后才能执行
     */
    private void postRegisterAd(AdItem adItem, String chapterId) {
        // registerAd reads currentAd and the views when the runnable runs on the UI thread, not at
        // posting time.
        mRoot.post(() -> registerAd(chapterId, adItem));
    }

    /**
     * 注册并展示广告
     */
    private void registerAd(String chapterId, AdItem adItem) {
        // Refills first, so pools are topped up even when there is nothing to show. A null adItem
        // re-shows currentAd, and the item is marked shown before binding, so a later pickAd
        // replaces it. Any exception is logged and swallowed.
        try {
            if (!this.hasAdverts()) refillAds(chapterId);
            if (adItem == null && currentAd == null) return;
            if (adItem != null) currentAd = adItem;
            currentAd.shown = true;
            // SDK views are bound only when there are no server adverts and the item is not local.
            // A null adItem counts as an SDK item here even if currentAd is local.
            if (!this.hasAdverts() && (adItem == null || !adItem.isLocal())) {
                if (advertHelper.isMixedEnabled()) {
                    // In mixed mode, an item that is not CSJ is bound as GDT.
                    if (currentAd.isCsj()) showCsjView();
                    else showGdtView();
                } else if (advertHelper.isCsjEnabled()) {
                    showCsjView();
                } else if (advertHelper.isGdtEnabled()) {
                    showGdtView();
                }
            } else {
                // Local and server items are not bound to an SDK, so their clicks are left to
                // onTouchEvent and handleUrl.
                if (container != null) {
                    container.setClickable(false);
                    container.setEnabled(false);
                }
            }
        } catch (Exception e) {
            Logger.d("On " + getPageTag() + " advert register error, the msg is: " + e.getMessage());
        }
    }

    private void showGdtView() {
        // The bundled drawable is read only for its intrinsic size, which sets the size of the
        // layout params handed to bindAdToView.
        final Drawable d = getResources().getDrawable(R.drawable.ad_type_gdt_temp);
        final int width = d.getIntrinsicWidth();
        final int height = d.getIntrinsicHeight();
        this.showNativeLayout();
        mRoot.setAlpha(1);
        mRoot.setEnabled(true);
        this.setLogoVisible(true);
        this.applyNightTheme();
        NativeUnifiedADData gdtAd = currentAd.gdtAd;
        aQueryNative.id(this.advertImage).image(currentAd.image);
        aQueryNative.id(titleView).text(gdtAd.getTitle());
        aQueryNative.id(descView).text(currentAd.getDescription());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = width;
        params.height = height;
        // Anchors the params at the bottom right, with margins of 15dp on the right and 28dp at
        // the bottom.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, AppUtils.dpToPx(15), AppUtils.dpToPx(28));
        // Only the container is clickable; the SDK handles clicks on it and reports back through
        // the listener set below.
        gdtAd.bindAdToView(getContext(), adContainer, params, clickableViews);
        gdtAd.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                reportRender(1);
                Logger.d("On " + getPageTag() + " advert onADExposed");
            }

            @Override
            public void onADStatusChanged() {
            }

            @Override
            public void onADError(AdError error) {
                reportNoAd(1);
                Logger.d("On " + getPageTag() + " gdt advert onADError error code :" + error.getErrorCode() + "  error msg: " + error.getErrorMsg());
            }

            @Override
            public void onADClicked() {
                reportClick(1);
                Logger.d("On " + getPageTag() + " gdt advert onADClicked");
            }
        });
    }

    /**
     * Binds a CSJ feed ad into a new native layout. The creative list stays empty, so every click
     * goes through the container in clickableViews. Unlike showGdtView, it does not re-enable
     * mRoot.
     */
    private void showCsjView() {
        this.showNativeLayout();
        ViewGroup view = container;
        mRoot.setAlpha(1);
        this.setLogoVisible(false);
        this.applyNightTheme();
        TTFeedAd feedAd = currentAd.csjAd;
        aQuery.id(this.advertImage).image(currentAd.image);
        aQuery.id(titleView).text(feedAd.getTitle());
        aQuery.id(descView).text(currentAd.getDescription());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(view);
        ArrayList<View> creativeViews = new ArrayList<>();
        // Both click callbacks report source 2, and onAdShow reports a render for it.
        feedAd.registerViewForInteraction((ViewGroup) view, clickableViews, creativeViews, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                Logger.d("On " + getPageTag() + " advert onAdClicked");
                reportClick(2);
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                reportClick(2);
                Logger.d("On " + getPageTag() + " advert onAdCreativeClick");
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                reportRender(2);
                Logger.d("On " + getPageTag() + " advert onAdShow");
            }
        });
    }

    /**
     * Switches the GDT and CSJ logos by alpha rather than visibility, so both keep their place in
     * the layout.
     */
    private void setLogoVisible(boolean isGdt) {
        final View logoGdt = findViewById(R.id.advert_logo_gdt);
        final View logoCsj = findViewById(R.id.advert_logo_csj);
        logoGdt.setAlpha(isGdt ? 1 : 0);
        logoCsj.setAlpha(isGdt ? 0 : 1);
    }

    /**
     * Reads the night-mode setting from the BookActivity and shows the dark mask, then picks the
     * night or day colour and background resource for each text view.
     */
    private void applyNightTheme() {
        final BookActivity activity = (BookActivity) getContext();
        final boolean isNightMode = activity.getSettingInfo().isNightMode();
        maskView.setVisibility(isNightMode ? View.VISIBLE : View.GONE);
        int defaultTextColor = isNightMode ? R.color.advert_night_ad : R.color.white;
        int bgDrawable = isNightMode ? R.drawable.shape_advert_night_shadow : R.drawable.shape_advert_shadow;
        int descColor = isNightMode ? R.color.advert_night_desc : R.color.comm_text_h1_color;
        int titleColor = isNightMode ? R.color.advert_night_title : R.color.comm_text_h2_color;
        wordView.setTextColor(getResources().getColor(defaultTextColor));
        wordView.setBackground(activity.getResources().getDrawable(bgDrawable));
        descView.setTextColor(getResources().getColor(descColor));
        titleView.setTextColor(getResources().getColor(titleColor));
    }

    /**
     * A null list only logs; null entries are skipped. Any exception from addCsjAd is logged, and
     * the remaining ads in the list are not added.
     */
    public void onCsjFeedLoaded(List<TTFeedAd> ads) {
        try {
            if (null == ads) {
                Logger.d("On " + getPageTag() + " advert onFeedAdLoad, List is empty.");
                return;
            }
            Logger.d("On " + getPageTag() + " advert onFeedAdLoad, List size: " + ads.size());
            for (int i = 0; i < ads.size(); i++) {
                final TTFeedAd ad = ads.get(i);
                if (ad != null) {
                    addCsjAd(ad);
                }
            }
        } catch (Exception e) {
            Logger.e("load " + getPageTag() + " advert error, the message is: " + e.getMessage());
        }
    }

    /**
     * CSJ is checked before mixed mode, and anything else falls back to GDT.
     */
    private void initAdType() {
        final AbstractLocalRenderAdvertView.AdStateFlags flags = getAdType();
        if (flags.isCsj()) {
            advertHelper.useCsj();
        } else if (flags.isMixed()) {
            advertHelper.useMixed();
        } else {
            advertHelper.useGdt();
        }
    }

    /**
     * Reads the mode from the application's AdConfig. If the config cannot be read, for example
     * when it is null, the error is logged and CSJ mode is used.
     */
    protected AbstractLocalRenderAdvertView.AdStateFlags getAdType() {
        final AbstractLocalRenderAdvertView.AdStateFlags flags = new AbstractLocalRenderAdvertView.AdStateFlags();
        try {
            final AdConfig advertBean = ApplicationData.instance.getAdConfig();
            if (advertBean.isCsjMode()) {
                flags.setCsj();
            } else if (advertBean.isMixedMode()) {
                flags.setMixed();
            } else {
                flags.setGdt();
            }
        } catch (Exception e) {
            Logger.e(getPageTag() + " advert check advert type error, the msg: " + e.getMessage());
            flags.setCsj();
        }
        return flags;
    }

    @Override
    protected void showAdverts(List<Advert> adverts) {
        if (adverts != null && adverts.size() > 0) {
            this.addLocalAds(adverts);
        } else {
            this.requestAds(-1);
        }
    }

    @Override
    public int getAdvertType() {
        return AdvertType.getCode(AdvertType.SCREEN);
    }

    @Override
    public View createView() {
        return LayoutInflater.from(mContext).inflate(R.layout.view_reader_advert, null, false);
    }

    @Override
    public void setClosed(boolean closed) {
    }

    private boolean hasReadableBook() {
        final BookActivity activity = (BookActivity) getContext();
        // The chain is null-checked step by step, so a missing session or page counts as not
        // readable instead of throwing.
        return activity != null && activity.getReaderSession() != null && activity.getReaderSession().getCurrentPage() != null && activity.getReaderSession().getCurrentPage().isReadable();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mRoot == null || mRoot.getAlpha() != 0 || hasReadableBook()) {
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentAd != null && (this.hasAdverts() || currentAd.isLocal())) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    handleUrl(currentAd.localUrl);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Resumes the GDT data held in every pool and in currentAd without removing anything.
     */
    public void resumeAds() {
        updateAdState(true);
    }

    /**
     * Destroys SDK data before emptying the pools. readyAds and currentAd are not cleared.
     * Resetting loadedCount and refreshPending allows one more page refresh after new images load.
     */
    public void clearAds() {
        updateAdState(false);
        chapterAds.clear();
        pendingAds.clear();
        gdtQueue.clear();
        csjQueue.clear();
        localAds.clear();
        typeRecord.clear();
        loadedCount = 0;
        refreshPending = true;
    }

    /**
     * Destroys and removes the SDK ads of every cached chapter except the given one.
     */
    private void releaseAdsExcept(String chapterId) {
        updateAdsForChapter(false, chapterId);
    }

    /**
     * The maps and queues lose their entries when visible is false, while the two lists are only
     * notified. currentAd is notified last, after it has already been handled if it is still in a
     * pool.
     */
    private void updateAdState(boolean visible) {
        updateAdsForChapter(visible, null);
        updateAdMap(pendingAds, visible);
        updateAdList(readyAds, visible);
        updateAdList(localAds, visible);
        updateAdQueue(gdtQueue, visible);
        updateAdQueue(csjQueue, visible);
        if (currentAd != null) {
            currentAd.onVisibilityChanged(visible);
        }
    }

    /**
     * A null skip walks every chapter. When visible is false, each visited chapter's items are
     * destroyed and the chapter is removed through the iterator, which avoids
     * ConcurrentModificationException.
     */
    private void updateAdsForChapter(boolean visible, String skip) {
        final Iterator<Map.Entry<String, Map<String, AdItem>>> iterator = chapterAds.entrySet().iterator();
        while (iterator.hasNext()) {
            final String chapterId = iterator.next().getKey();
            if (skip != null && chapterId.equals(skip)) continue;
            updateAdMap(chapterAds.get(chapterId), visible);
            if (!visible) {
                iterator.remove();
            }
        }
    }

    private void updateAdMap(Map<String, AdItem> items, boolean visible) {
        updateAdEntries(items.entrySet().iterator(), visible);
    }

    /**
     * Notifies each queued item, and when visible is false removes it through the iterator, so
     * hiding also empties the queue.
     */
    private void updateAdQueue(Queue<AdItem> aderts, boolean visible) {
        Iterator<AdItem> iterator = aderts.iterator();
        while (iterator.hasNext()) {
            final AdItem item = iterator.next();
            item.onVisibilityChanged(visible);
            if (!visible) iterator.remove();
        }
    }

    /**
     * Same pattern as updateAdQueue, applied to a map's entries.
     */
    private void updateAdEntries(Iterator<Map.Entry<String, AdItem>> iterator, boolean visible) {
        while (iterator.hasNext()) {
            final AdItem item = iterator.next().getValue();
            item.onVisibilityChanged(visible);
            if (!visible) iterator.remove();
        }
    }

    /**
     * Null items are skipped, and nothing is removed, whatever the visibility.
     */
    private void updateAdList(List<AdItem> items, boolean visible) {
        for (AdItem item : items) {
            if (item != null) item.onVisibilityChanged(visible);
        }
    }

    /**
     * Application ID passed to CsjFeedAdLoader in loadCsjAds.
     */
    public String getCsjAppId() {
        return "YOUR_CSJ_AD_ID";
    }

    @Override
    public String getPlacementId() {
        return "YOUR_GDT_POS_ID";
    }

    /**
     * Prefix for every log message written by this view.
     */
    public String getPageTag() {
        return "Read";
    }
}
