/*
 * Base view that loads an advert for one position, picks a layout for it, draws it, and reports
 * display, click and skip events. A load starts in loadAdvert(Runnable). When the switch is on and
 * a token exists, startLoadAdvert either reuses the advert cached for getPosId() or asks the
 * strategy service for a new one. Every outcome ends in the subclass's handleAdvertResponse. Image
 * adverts are inflated, filled by Glide and swapped into this view, and notifyChanged reports
 * success, failure or close. While the view is attached, a preferences listener reloads when the
 * token is written, or loads a fallback advert when the token fetch fails.
 */
package com.tallatix.android.component.ad.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.tallatix.android.common.scheme.SchemeDispatcher;
import com.tallatix.android.common.util.AppInstallUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.ad.sdk.behavior.TDAdvertBehavior;
import com.tallatix.android.component.ad.sdk.controller.TDAdvertManagerController;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertInfoImpl;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertLayoutImpl;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertListenerImpl;
import com.tallatix.android.component.ad.sdk.impl.ITDAdvertStatusListenerImpl;
import com.tallatix.android.component.ad.sdk.impl.ITDBehaviorImpl;
import com.tallatix.android.component.ad.sdk.interfaceservice.TDAdvertStrategyService;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyRequest;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;
import com.tallatix.android.component.ad.sdk.network.BaseAdvertObserver;
import com.tallatix.android.component.ad.sdk.network.TDApiFactory;
import com.tallatix.android.component.ad.sdk.utils.TDAdvertUtil;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.component.router.AdvertRouter;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TdBaseView;
import com.tallatix.xiangcunread.R;

public abstract class TDBaseAdvertView extends TdBaseView implements ITDAdvertInfoImpl, ITDAdvertLayoutImpl, ITDAdvertListenerImpl, ITDBehaviorImpl {

    /**
     * Root of the inflated advert layout. Each call to loadAdvertImg(boolean) or initAdvertView
     * replaces it, and the click listener and its creative tag live on it.
     */
    protected View advertRoot;
    protected View advertMask;
    protected View advertLogoMask;
    protected ImageView advertLogo;
    protected ImageView advertImg;
    protected ImageView advertClose;
    protected TextView advertTitle;
    protected TextView advertWord;
    protected TextView advertDesc;
    protected TextView creative;
    protected NativeAdContainer adContainer;
    protected View adLayout;

    /**
     * Container the advert root is added to. initView sets it to this view, so removeAllViews
     * clears the whole widget.
     */
    protected ViewGroup advertLayout;
    /**
     * Built once in initView and reused for every strategy request.
     */
    protected TDAdvertStrategyRequest advertRequest;
    /**
     * Advert currently shown. getAdLayout, loadAdvertImg(boolean) and reBindJumpOnClickListener
     * read it without a null check, so it must be set before they run.
     */
    protected TDAdvertStrategyResponse.TDAdvert tdAdvert;

    /**
     * The listener-taking subclass constructors set this; the XML constructors leave it null.
     */
    protected ITDAdvertStatusListenerImpl statusListener;
    /**
     * Held so onDetachedFromWindow can unregister the same instance that initSpRegister
     * registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    public TDBaseAdvertView(Context context) {
        super(context);
    }

    public TDBaseAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDBaseAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        advertLayout = this;
        // The SSP id, app id and position id are read once here, so later changes in the
        // controller do not reach this request.
        advertRequest = new TDAdvertStrategyRequest(getSspid(), getAppId(), getPosId());
    }

    @Override
    protected void initData() {
        loadAdvert();
    }

    /**
     * With the switch off, nothing happens and the callback never runs. With no token, the method
     * only asks the controller for one. The load resumes when the token key is written to
     * preferences, through the listener set up in initSpRegister.
     */
    protected void loadAdvert(Runnable callBack) {
        if (getAdvertSwitch()) {
            if (!TextUtils.isEmpty(TDAdvertManagerController.getInstance().getToken())) {
                startLoadAdvert(callBack);
            } else {
                TDAdvertManagerController.getInstance().getAdvertToken();
                Logger.log("Need get td advert token first.");
            }
        }
    }

    protected void startLoadAdvert(Runnable callBack) {
        Logger.log("TD start load advert.");
        TDAdvertStrategyResponse.TDAdvert advert = TDAdvertManagerController.getInstance().getTDAdvertByPosId(getPosId());
        // A network request is made when nothing is cached, when the position is a splash
        // position, when the cached advert is direct and its creative reports isPdAd(), or when
        // isReLoadSdkOrCptAdvert asks for it. Otherwise the cached advert is used as it is.
        if (advert == null || TDAdvertUtil.isSplashAd(getPosId()) || (advert.isDirectAd() && advert.getAd_creativity() != null && advert.getAd_creativity().isPdAd()) || TDAdvertUtil.isReLoadSdkOrCptAdvert(getPosId(), advert)) {
            BaseAdvertObserver<TDAdvertStrategyResponse> observer = new BaseAdvertObserver<TDAdvertStrategyResponse>(getContext()) {

                @Override
                protected void onSuccess(TDAdvertStrategyResponse response) {
                    if (response == null || response.getAds() == null || response.getAds().size() == 0) {
                        // 删除广告缓存，直接下线
                        TDAdvertManagerController.getInstance().deleteAdvertByPosId(getPosId());
                        // Status 3 is the same value the close button sends to notifyChanged.
                        advertOffline(3);
                    } else {
                        // Only the first advert in the list is used. It overwrites this position's
                        // cache entry before it is handled.
                        TDAdvertStrategyResponse.TDAdvert advert = response.getAds().get(0);
                        TDAdvertManagerController.getInstance().updateAdvert(getPosId(), advert);
                        loadAdvert(advert);
                    }
                    // On success the caller's callback runs after the advert has gone to the
                    // subclass, on both branches.
                    preLoadCallBack(callBack);
                }

                @Override
                public void onError(Throwable e, String msg, int code) {
                    // On error the callback runs before the fallback advert from buildErrorAdvert
                    // is handled, the reverse of onSuccess.
                    preLoadCallBack(callBack);
                    loadAdvert(buildErrorAdvert());
                    Logger.log("Sync single td advert error, the msg: " + e.getMessage());
                }
            };
            TDApiFactory.getInstance().create(TDAdvertStrategyService.class).getAdvertStrategy(advertRequest)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(observer);
        } else {
            // Cached path: the callback runs first, then the cached advert is handled
            // synchronously.
            preLoadCallBack(callBack);
            loadAdvert(advert);
        }
    }

    private void preLoadCallBack(Runnable callBack) {
        if (callBack != null) {
            callBack.run();
        }
    }

    /**
     * Passes an empty callback; preLoadCallBack would also accept null.
     */
    protected void loadAdvert() {
        loadAdvert(() -> {
        });
    }

    /**
     * Any exception from the subclass's handleAdvertResponse is logged with getLogName() and
     * swallowed. That load stops without throwing into the network observer or the preference
     * listener.
     */
    private void loadAdvert(TDAdvertStrategyResponse.TDAdvert advert) {
        try {
            handleAdvertResponse(advert);
        } catch (Exception e) {
            Logger.log("Load td advert error " + getLogName() + " the msg: " + e.getMessage());
        }
    }

    /**
     * Inflating with no parent drops the root's XML layout params, so MATCH_PARENT width and
     * WRAP_CONTENT height are set explicitly below.
     */
    private void loadAdvertImg(boolean createJumpListener) {
        advertRoot = LayoutInflater.from(mContext).inflate(getImgAdLayout(), null, false);
        advertImg = advertRoot.findViewById(R.id.advert_img);
        if (createJumpListener) {
            setAdvertClickListener(tdAdvert.getAd_creativity());
        }
        advertRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Style 5 builds a fresh image-only root here and adds it only once Glide delivers the
     * picture. Other styles rely on an advertRoot that already exists: they set widget state, bind
     * the click, start the image load and add the root at once, and the Glide success callback
     * adds it again.
     */
    protected void showAdvert(TDAdvertStrategyResponse.TDAdvertCreativity creativity) {
        if (creativity.getStyle() != 5) {
            setWidgetResource(true);
            setAdvertClickListener(creativity);
            loadAdvertImg(creativity);
            advertLayout.removeAllViews();
            advertLayout.addView(advertRoot);
        } else showAdvert(creativity, true);
    }

    protected void showAdvert(TDAdvertStrategyResponse.TDAdvertCreativity creativity, boolean createJumpListener) {
        loadAdvertImg(createJumpListener);
        loadAdvertImg(creativity);
    }

    /**
     * Glide loads the creative picture with centerCrop. On failure it reports status 2. On success
     * it sets the drawable, fills the text, swaps the root into advertLayout, reports status 1 and
     * rebinds the click for style 5. If any step before notifyChanged(1) throws, the exception is
     * logged and status 1 is never sent.
     */
    protected void loadAdvertImg(TDAdvertStrategyResponse.TDAdvertCreativity creativity) {
        Glide.with(mContext).load(creativity.getPicture_url()).centerCrop().into(new SimpleTarget<GlideDrawable>() {

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                Logger.log("Load td advert failed.");
                notifyChanged(2);
            }

            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                try {
                    advertImg.setImageDrawable(resource);
                    setAdvertData();
                    // Clearing first is required because addView throws for a child that already
                    // has a parent, which happens when showAdvert has already added this root.
                    advertLayout.removeAllViews();
                    advertLayout.addView(advertRoot);
                    notifyChanged(1);
                    reBindJumpOnClickListener(creativity);
                    Logger.log("Load td advert success.");
                } catch (Exception e) {
                    Logger.log("Load td advert exception, the msg: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Only style 5 rebinds, and it uses tdAdvert's creative rather than the argument.
     */
    public void reBindJumpOnClickListener(TDAdvertStrategyResponse.TDAdvertCreativity creativity) {
        if (creativity.getStyle() == 5) {
            setAdvertClickListener(tdAdvert.getAd_creativity());
        }
    }

    /**
     * The creative travels as the root's tag and is read back at click time, so re-tagging the
     * root changes the jump target without a new listener. The click is reported before
     * navigation.
     */
    protected void setAdvertClickListener(TDAdvertStrategyResponse.TDAdvertCreativity creativity) {
        advertRoot.setTag(creativity);
        advertRoot.setOnClickListener(view -> {
            // Clicks do nothing unless the tag is a creative.
            if (view.getTag() == null) {
                return;
            }
            if (!(view.getTag() instanceof TDAdvertStrategyResponse.TDAdvertCreativity)) {
                return;
            }
            TDAdvertStrategyResponse.TDAdvertCreativity tagCreativity = (TDAdvertStrategyResponse.TDAdvertCreativity) view.getTag();
            clickBehavior();
            actionVisitLink(tagCreativity.getJump_url());
        });
    }

    /**
     * SDK adverts use getSdkAdLayout. Otherwise creative styles 1 to 4 map to the four
     * text-and-image layouts, and any other style, 5 included, falls to getImgAdLayout. For
     * example, style 3 returns getTextImgFirstAdLayout().
     */
    protected int getAdLayout() {
        if (getTdAdvert().isSdkAd()) {
            return getSdkAdLayout();
        } else {
            switch (getTdAdvert().getAd_creativity().getStyle()) {
                case 1:
                    return getLeftImgRightTextAdLayout();
                case 2:
                    return getImgTextAdLayout();
                case 3:
                    return getTextImgFirstAdLayout();
                case 4:
                    return getTextImgSecondAdLayout();
                default:
                    return getImgAdLayout();
            }
        }
    }

    /**
     * Looks up every widget id the layouts may contain. Ids absent from the chosen layout come
     * back null, so the close button is checked here and advertDesc in setAdvertData.
     */
    protected void initAdvertView() {
        advertRoot = inflateAdvertRoot();
        adContainer = advertRoot.findViewById(R.id.advert_container);
        adLayout = advertRoot.findViewById(R.id.advert_layout);
        advertDesc = advertRoot.findViewById(R.id.advert_desc);
        creative = advertRoot.findViewById(R.id.advert_creative);
        advertLogoMask = advertRoot.findViewById(R.id.advert_logo_mask);
        advertLogo = advertRoot.findViewById(R.id.advert_logo);
        advertTitle = advertRoot.findViewById(R.id.advert_title);
        advertWord = advertRoot.findViewById(R.id.advert_word);
        advertMask = advertRoot.findViewById(R.id.advert_mask);
        advertImg = advertRoot.findViewById(R.id.advert_img);
        advertClose = advertRoot.findViewById(R.id.advert_close);
        if (advertClose != null) {
            // Closing reports status 3.
            advertClose.setOnClickListener(view -> notifyChanged(3));
        }
    }

    /**
     * Passing this as the parent with attachToRoot false keeps the layout's own params without
     * attaching; callers add the view themselves.
     */
    protected View inflateAdvertRoot() {
        return LayoutInflater.from(mContext).inflate(getAdLayout(), this, false);
    }

    /**
     * The title is set only inside the advertDesc check.
     */
    protected void setAdvertData() {
        if (advertDesc != null) {
            advertDesc.setText(tdAdvert.getAd_creativity().getSubtitle());
            advertTitle.setText(tdAdvert.getAd_creativity().getTitle());
        }
    }

    public TDAdvertStrategyResponse.TDAdvert getTdAdvert() {
        return tdAdvert;
    }

    public void setTdAdvert(TDAdvertStrategyResponse.TDAdvert tdAdvert) {
        this.tdAdvert = tdAdvert;
    }

    /**
     * For an app link, everything up to and including the first '/' is cut before dispatch, so
     * "abc/book/1" becomes "book/1". With no '/', indexOf returns -1 and the whole string is
     * dispatched. Other links go to the in-app browser route.
     */
    protected void actionVisitLink(String jumpUrl) {
        if (TextUtils.isEmpty(jumpUrl)) {
            return;
        }
        if (AppInstallUtil.isAppLink(mContext, jumpUrl)) {
            jumpUrl = jumpUrl.substring(jumpUrl.indexOf("/") + 1);
            SchemeDispatcher.getInstance().dispatch(jumpUrl);
        } else {
            openPopBrowser(jumpUrl);
        }
    }

    private void openPopBrowser(String jumpUrl) {
        // Any context other than a BaseActivity drops the link with no feedback.
        if (!(mContext instanceof BaseActivity)) return;
        if (!TextUtils.isEmpty(jumpUrl)) {
            AdvertRouter.open(jumpUrl, ((BaseActivity) mContext));
        }
    }

    /**
     * Adverts load only while AppUtils.isUpdateDue(1) is true. Two of the subclasses here put an
     * app-config check in front of it.
     */
    @Override
    public boolean getAdvertSwitch() {
        return AppUtils.isUpdateDue(1);
    }

    public String getSspid() {
        return TDAdvertManagerController.getInstance().getSspid();
    }

    public String getAppId() {
        return TDAdvertManagerController.getInstance().getAppId();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach limits token-driven reloads to the
        // time the view is attached.
        initSpRegister();
    }

    protected void initSpRegister() {
        // Fires on every change in PrefUtil's store; only the two token keys trigger work.
        changeListener = (sharedPreferences, key) -> {
            if (!TextUtils.isEmpty(key)) {
                if (key.equals("td_advert_token")) {
                    // token 获取成功重新获取广告
                    loadAdvert();
                } else if (key.equals("td_advert_token_error")) {
                    // token 获取失败使用默认广告
                    loadAdvert(buildErrorAdvert());
                }
            }
        };
        PrefUtil.getPreferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is null until the first attach, so detaching a view that was never attached
        // skips the unregister.
        if (changeListener != null) {
            PrefUtil.getPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
        }
    }

    /**
     * The four behavior hooks send the ad type from getAdType, the subclass's getType and the
     * creative id; display and click also send the order id.
     */
    @Override
    public void displayBehavior() {
        TDAdvertBehavior.INSTANCE.display(getAdType(), getType(), getTdAdvertId(), getAdvertOrderId());
    }

    @Override
    public void displayFailedBehavior() {
        TDAdvertBehavior.INSTANCE.displayFailed(getAdType(), getType(), getTdAdvertId());
    }

    @Override
    public void clickBehavior() {
        TDAdvertBehavior.INSTANCE.click(getAdType(), getType(), getTdAdvertId(), getAdvertOrderId());
    }

    @Override
    public void skipBehavior() {
        TDAdvertBehavior.INSTANCE.skip(getAdType(), getType(), getTdAdvertId());
    }

    /**
     * Ids are reported only for direct adverts that have a creative; every other case gives an
     * empty string.
     */
    public String getTdAdvertId() {
        if (tdAdvert != null && tdAdvert.isDirectAd() && tdAdvert.getAd_creativity() != null) {
            return tdAdvert.getAd_creativity().getId();
        }
        return "";
    }

    public String getAdvertOrderId() {
        if (tdAdvert != null && tdAdvert.isDirectAd() && tdAdvert.getAd_creativity() != null) {
            return tdAdvert.getAd_creativity().getOrder_id();
        }
        return "";
    }

    /**
     * A null advert, a non-SDK advert, or an SDK advert without SDK details all count as 3.
     */
    private int getAdType() {
        // 1=其他SDK 2=CSJ 3=TD
        if (tdAdvert != null && tdAdvert.isSdkAd() && tdAdvert.getAd_sdk() != null) {
            if (tdAdvert.getAd_sdk().isCsj()) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 3;
        }
    }

    /**
     * Fallback advert used after a failed request or token fetch. It is flagged as error-built,
     * bound to this position, given source 1, and carries the subclass's default SDK type, media
     * id and position id for handleAdvertResponse.
     */
    private TDAdvertStrategyResponse.TDAdvert buildErrorAdvert() {
        TDAdvertStrategyResponse.TDAdvert tdAdvert = new TDAdvertStrategyResponse.TDAdvert();
        tdAdvert.setErrorBuild(true);
        tdAdvert.setAd_position_id(getPosId());
        tdAdvert.setAd_source(1);
        TDAdvertStrategyResponse.TDAdvertSdk sdk = new TDAdvertStrategyResponse.TDAdvertSdk();
        sdk.setType(getDefaultSdkType());
        sdk.setMedia_id(getDefaultSdkMediaId());
        sdk.setPosition_id(getDefaultSdkPosId());
        tdAdvert.setAd_sdk(sdk);
        return tdAdvert;
    }

    /**
     * The base only forwards the status; subclasses may override it.
     */
    protected void advertOffline(int status) {
        notifyChanged(status);
    }

    /**
     * Receives every loaded advert, whether cached, fresh or fallback. Exceptions it throws are
     * caught by loadAdvert(TDAdvert).
     */
    protected abstract void handleAdvertResponse(TDAdvertStrategyResponse.TDAdvert tdAdvert);

    protected abstract void onDestroy();

    /**
     * showAdvert passes true here before binding a creative of any style other than 5.
     */
    protected abstract void setWidgetResource(boolean isLoadSuccess);

    protected abstract String getLogName();

    protected abstract String getDefaultSdkPosId();

    protected abstract String getDefaultSdkMediaId();

    protected abstract int getDefaultSdkType();

    /**
     * Shared layouts for styles 1 to 4. Subclasses supply the SDK and image-only layouts and may
     * reuse these.
     */
    @Override
    public int getImgTextAdLayout() {
        return R.layout.view_img_text_advert;
    }

    @Override
    public int getLeftImgRightTextAdLayout() {
        return R.layout.view_left_img_right_text_advert;
    }

    @Override
    public int getTextImgFirstAdLayout() {
        return R.layout.view_text_img_first_advert;
    }

    @Override
    public int getTextImgSecondAdLayout() {
        return R.layout.view_text_img_second_advert;
    }
}
