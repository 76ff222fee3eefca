// Part of the stand-in of the app's server: the ad server (token, ad slots, behaviour uploads) and the app's own advert lists.
package com.tallatix.server;

import com.google.gson.JsonParser;
import com.tallatix.server.AppServer.ApiError;
import com.tallatix.server.AppServer.Style;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static com.tallatix.server.AppServer.m;

/** No advertiser has booked anything here: every slot answers with no ad, so the app's no-ad path runs. */
final class AdApi {
    private AdApi() {
    }

    static void register(AppServer s) {
        s.add("/token", Style.AD, r -> {
            if (r.p("sessionid").isEmpty()) {
                throw new ApiError(400, "sessionid is required");
            }
            return m("token", r.data.hex(16));
        });
        s.add("/eleven", Style.AD, r -> {
            try {
                JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, "bad request body");
            }
            return m("ads", new ArrayList<>());
        });
        s.add("/upload", Style.PLAIN, r -> MiscApi.keepUpload(r, "advert behaviour"));
        s.add("/api/advert/splash", Style.RESULT, r -> m("adverts", new ArrayList<>()));
        s.add("/api/advert/list", Style.RESULT, r -> m("adverts", new ArrayList<>()));
        s.add("/api/app/loadingLogos", Style.INFO, r -> m("infos", new ArrayList<>()));
    }
}
