/*
 * Configures the full-screen reading advert slot on top of AbstractReadAdvertView. A click on the
 * chapter title hides the logo. It installs a data provider that hands out display parameters
 * built from the current loading state. It also supplies the SCREEN type code, the unit and
 * placement IDs, and the "Screen" position label used in its log message.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.component.ad.gdt.AdvertDataProvider;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.AdvertType;
import com.tallatix.xiangcunread.R;

public class ScreenAdvertView extends AbstractReadAdvertView {

    public ScreenAdvertView(Context context) {
        super(context);
    }

    public ScreenAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        // The layout in mRoot must contain chapter_title; otherwise setOnClickListener is called
        // on null and throws.
        mRoot.findViewById(R.id.chapter_title).setOnClickListener(this::onAdClick);
    }

    private void onAdClick(View view) {
        setLogoVisibility(false);
    }

    @Override
    public void initAdSettings() {
        // getData builds a fresh DisplayParams on every call and reads loading at that moment, not
        // when the provider was created. For example, loading true gives enabled true and animated
        // true.
        adapter = new AdvertDataProvider("ScreenAdvert") {

            @Override
            public Object getData() {
                return createParams();
            }

            public DisplayParams createParams() {
                return new DisplayParams(ScreenAdvertView.this.loading, true);
            }
        };
    }

    @Override
    public int getAdvertType() {
        return AdvertType.getCode(AdvertType.SCREEN);
    }

    @Override
    protected AbstractLocalRenderAdvertView.AdStateFlags createStateFlags() {
        // The flags keep their defaults unless reading the settings throws. Then the slot falls
        // back to csj and the error is logged. The returned settings value itself is not inspected.
        AbstractLocalRenderAdvertView.AdStateFlags flags = new AbstractLocalRenderAdvertView.AdStateFlags();
        try {
            ApplicationData.instance.getSettings();
        } catch (Exception e) {
            Logger.error(getAdPosition() + " advert check advert type error, the msg: " + e.getMessage());
            flags.setCsj();
        }
        return flags;
    }

    @Override
    public String getUnitId() {
        return "YOUR_SCREEN_UNIT_ID";
    }

    @Override
    public String getAdPosition() {
        // Used as the prefix of the error logged in createStateFlags, giving "Screen advert check
        // advert type error, ...".
        return "Screen";
    }

    @Override
    public String getPlacementId() {
        return "YOUR_SCREEN_PLACEMENT_ID";
    }

    /**
     * When built by the provider above, enabled mirrors the view's loading flag and animated is
     * always true.
     */
    public static class DisplayParams {
        public boolean enabled;
        public boolean animated;

        public DisplayParams(boolean enabled, boolean animated) {
            this.enabled = enabled;
            this.animated = animated;
        }
    }
}
