/*
 * Resolves the user's city in the background and caches it. getAddressInfo returns whatever is
 * cached, possibly null, and starts a resolve on the app executor when nothing is cached and none
 * is running. A failed resolve leaves the cache null, so the next call tries again.
 */
package com.tallatix.android.component.statistics;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.tallatix.android.common.application.ApplicationData;

import java.util.List;
import java.util.Locale;

/**
 * 用户所在城市：由系统最近一次的位置解析得出，在后台解析，解析前为 null
 */
public class LocationHelper {
    private static final LocationHelper INSTANCE = new LocationHelper();

    private volatile AddressInfo addressInfo;
    private volatile boolean resolving;

    public static class AddressInfo {
        public String city;
    }

    private LocationHelper() {
    }

    public static LocationHelper getInstance() {
        return INSTANCE;
    }

    public AddressInfo getAddressInfo() {
        // The resolving flag keeps repeated calls from queuing extra lookups while one runs.
        if (addressInfo == null && !resolving) {
            resolving = true;
            ApplicationData.instance.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        addressInfo = resolve(ApplicationData.instance);
                    } finally {
                        // Cleared in finally so an exception in resolve does not block later
                        // attempts.
                        resolving = false;
                    }
                }
            });
        }
        return addressInfo;
    }

    private AddressInfo resolve(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return null;
            }
            Location location = null;
            // Only enabled providers are asked, and the fix with the latest time wins.
            for (String provider : lm.getProviders(true)) {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
            if (location == null || !Geocoder.isPresent()) {
                return null;
            }
            // Asks for at most one address; its locality, which may be null, becomes the city.
            List<Address> addresses = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            AddressInfo info = new AddressInfo();
            info.city = addresses.get(0).getLocality();
            return info;
        } catch (SecurityException | java.io.IOException e) {
            // A missing location permission or a failed geocoder lookup yields null.
            return null;
        }
    }
}
