package com.tallatix.android.component.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.routes.ARouter$$Group$$activity;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.view.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

/** The app's routes, as web pages and pushes name them (tdrouter://activity/...). */
@RunWith(RobolectricTestRunner.class)
public class RouterDispatcherTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyRouteOpensItsScreen() {
        StoreHost.visitor();
        Map<String, RouteMeta> routes = new TreeMap<>();
        new ARouter$$Group$$activity().loadInto(routes);
        assertFalse(routes.isEmpty());
        BaseActivity page = StoreHost.open(BaseActivity.class, new Intent());
        for (Map.Entry<String, RouteMeta> route : routes.entrySet()) {
            RouterDispatcher.route("tdrouter:/" + route.getKey(), page);
            Intent routed = shadowOf(page).getNextStartedActivity();
            assertEquals(route.getKey(), route.getValue().getDestination().getName(), routed.getComponent().getClassName());
            assertFalse(route.getKey(), StoreHost.open((Class<BaseActivity>) route.getValue().getDestination(), routed).isFinishing());
        }
    }
}
