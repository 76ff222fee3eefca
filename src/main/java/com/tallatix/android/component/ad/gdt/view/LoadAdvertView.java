/*
 * Base for views that show CMS image adverts kept in a content provider. initData restarts a
 * LoaderManager loader keyed by getAdvertType(); onCreateLoader queries that type's URI,
 * parseCursor turns every row into an Advert, and onAdvertsLoaded hands the list to the subclass's
 * showAdverts when canShowAdvert allows. showAdvert loads the image with Glide into a lazily
 * inflated view, swaps it into container, tracks the show and tells the AdvertChangeListener
 * whether it worked. Clicks are tracked and the advert's link is routed; subclasses supply the
 * advert type, layout and container.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.ad.callback.AdvertChangeListener;
import com.tallatix.android.component.ad.callback.AdvertReportListener;
import com.tallatix.android.component.ad.callback.AdvertReporter;
import com.tallatix.android.component.ad.gdt.AdvertHelper;
import com.tallatix.android.component.router.AdvertRouter;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.stats.event.advert.AdvertTrackUrl;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.Advert;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TdBaseView;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 描述：广告模块
 */
public abstract class LoadAdvertView extends TdBaseView implements LoaderManager.LoaderCallbacks, AdvertReportListener, AdvertReporter {

    protected static final boolean ENABLED = true;
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000), the default gap enforced by
     * shouldRequest.
     */
    protected final static int DEFAULT_INTERVAL = 5 * 60 * 1000;
    protected static final int DEFAULT_COUNT = 1;

    protected static final String DEFAULT_CMS_TAG = "default-cms";

    /**
     * Time of the last accepted request, set by subclasses; it starts at 0, so the first
     * shouldRequest check passes once the clock reading exceeds the interval.
     */
    protected long lastRequestTime;

    protected ViewGroup container;
    protected ImageView advertImage;

    protected View advertView;

    protected Handler handler = new Handler(Looper.getMainLooper());
    private LoaderManager loaderManager;
    private AdvertChangeListener listener;
    /**
     * Rows from the last parsed cursor; null until a cursor has been read.
     */
    private List<Advert> adverts;

    protected AdvertHelper advertHelper;
    protected String requestKey = "";

    public LoadAdvertView(Context context) {
        super(context);
    }

    public LoadAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        this.advertHelper = new AdvertHelper();
    }

    @Override
    protected void initData() {
        // The advert type doubles as the loader id, so each type has its own loader, and
        // restarting discards any earlier query for that type and runs it again.
        getLoaderManager2().restartLoader(getAdvertType(), null, this);
    }

    /**
     * mContext must be an Activity; the manager is looked up once and then cached.
     */
    private LoaderManager getLoaderManager2() {
        if (loaderManager == null) {
            loaderManager = ((Activity) mContext).getLoaderManager();
        }
        return loaderManager;
    }

    /**
     * The layout is inflated only once and reused afterwards; it must contain R.id.advert_img.
     */
    private void ensureAdView() {
        if (advertView == null) {
            advertView = createView();
            advertImage = (ImageView) advertView.findViewById(R.id.advert_img);
            advertImage.setOnClickListener(this::onAdClick);

            // 设置布局
            advertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void onAdClick(View view) {
        // Only an image tagged with an Advert by showAdvert reacts; the click is tracked before
        // the link is opened.
        if (view.getTag() != null && view.getTag() instanceof Advert) {
            Advert advert = (Advert) view.getTag();
            EventTracker.track(AdvertTrackUrl.INSTANCE.clickEvent(AdvertType.nameOf(getAdvertType()), advert.advertId));
            handleUrl(advert.linkUrl);
        }
    }

    protected void showAdvert(Advert advert) {
        ensureAdView();
        // Tagging before the load lets both the click handler and the Glide callback find the
        // advert being shown.
        advertImage.setTag(advert);

        Glide.with(mContext).load(advert.imageUrl).centerCrop()
                .into(new SimpleTarget() {
                    @Override
                    public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation transition) {
                        onDrawableReady((com.bumptech.glide.load.resource.drawable.GlideDrawable) resource, transition);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        Logger.info("Load cms advert failed.");

                        // A failed image load notifies the listener with false so a subclass can
                        // fall back to another source.
                        if (listener != null) {
                            listener.notifyChanged(false);
                        }
                    }

                    public void onDrawableReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                            com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                        try {
                            advertImage.setImageDrawable(resource);

                            // Removing all children first keeps a single advert in container. Any
                            // exception in this block, such as a null container, ends the callback
                            // silently, with no listener call and no show event.
                            container.removeAllViews();
                            container.addView(advertView);

                            Advert tag = (Advert) advertImage.getTag();
                            // Success is reported only when the advert's uuid matches this
                            // view's requestKey.
                            if (listener != null && requestKey.equals(tag.uuid)) {
                                listener.notifyChanged(true);
                            }

                            // CMS图片广告展示后，上报展示事件
                            EventTracker.track(AdvertTrackUrl.INSTANCE.showEvent(AdvertType.nameOf(getAdvertType()), advert.advertId));

                            Logger.info("Load cms advert success.");
                        } catch (Exception e) {
                            return;
                        }
                    }
                });
    }

    protected boolean isLoaderStarted() {
        // True once a loader for this advert type exists in the cached manager.
        return getLoaderManager2().getLoader(getAdvertType()) != null;
    }

    protected boolean hasAdverts() {
        return adverts != null && adverts.size() > 0;
    }

    protected List<Advert> getAdverts() {
        return adverts;
    }

    protected boolean shouldRequest() {
        long currentTimeMillis = AppUtils.getCurrentTimeMillis();
        // Example with the default interval: a request 299 s after lastRequestTime is refused and
        // one at 301 s is allowed.
        return currentTimeMillis - lastRequestTime > getRequestInterval();
    }

    protected int randomIndex(int size) {
        // size must be positive, since Random.nextInt throws for 0; callers check for a non-empty
        // list first. A size of 3 yields 0, 1 or 2.
        return new Random().nextInt(size);
    }

    public void setListener(AdvertChangeListener listener) {
        this.listener = listener;
    }

    protected abstract void showAdverts(List<Advert> adverts);

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            // The type is also repeated as a query parameter on the content URI; the application
            // context stands in when mContext is null, and any exception yields a null loader.
            Uri.Builder builder = Advert.getContentUri(getAdvertType()).buildUpon();
            builder.appendQueryParameter("syncAdvertTypeParameter", String.valueOf(getAdvertType()));

            return new CursorLoader(mContext == null ? ApplicationData.instance : mContext, builder.build(),
                    Advert.PROJECTION, null, null, null);
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        parseCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private void parseCursor(Cursor cursor) {
        // count starts at -1 so the first ++count reads row 0, and moveToPosition returns false
        // past the last row. An empty cursor stores and passes on an empty list; a null cursor
        // throws, is logged, and leaves the previous adverts untouched.
        int count = -1;
        try {
            List<Advert> list = new ArrayList<>();
            while (cursor.moveToPosition(++count)) {
                Advert advert = new Advert(cursor);
                list.add(advert);
            }
            adverts = list;
            onAdvertsLoaded(list);
        } catch (Exception e) {
            Logger.error("Load advert failed, the msg is: " + e.getMessage());
        }
    }

    protected void onAdvertsLoaded(List<Advert> list) {
        // Rows are already stored before this check, so hasAdverts and getAdverts see them even
        // when display is refused.
        if (canShowAdvert()) {
            showAdverts(list);
        }
    }

    protected void handleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (url.startsWith("tadu:downloaddApp")) {
            openDownloadApp(url);
        } else {
            openRoute(url);
        }
    }

    private void openDownloadApp(String url) {
        // Posts everything after the first slash; with no slash, indexOf gives -1 and the whole
        // link is posted.
        String target = url.substring(url.indexOf("/") + 1);
        AppEventBus.getInstance().post(target);
    }

    private void openRoute(String url) {
        // Routing needs a BaseActivity context; any other context drops the click.
        if (!(mContext instanceof BaseActivity)) {
            return;
        }

        if (!TextUtils.isEmpty(url)) {
            AdvertRouter.open(url, (BaseActivity) mContext);
        }
    }

    @Override
    public boolean canShowAdvert() {
        return AppUtils.isUpdateDue(1);
    }

    @Override
    public void reportRender(int type) {
        // Each report forwards the caller's source code together with this view's advert type.
        AdvertTrackUrl.INSTANCE.render(type, getAdvertType());
    }

    @Override
    public void reportNoAd(int type) {
        AdvertTrackUrl.INSTANCE.noAd(type, getAdvertType());
    }

    @Override
    public void reportClick(int type) {
        AdvertTrackUrl.INSTANCE.click(type, getAdvertType());
    }

    /**
     * Override to change the throttle used by shouldRequest.
     */
    protected int getRequestInterval() {
        return DEFAULT_INTERVAL;
    }

    /**
     * Empty hook for subclasses to clear their own state.
     */
    public void resetState() {

    }

}
