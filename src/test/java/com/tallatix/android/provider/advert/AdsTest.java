/*
 * Checks the advert content provider and the advert sync under Robolectric, each on a freshly
 * set-up app from the FreshApp rule. The first test stores one type-7 advert row through the
 * ORMLite DAO and checks that the provider's type-7 URI sees it. It then requests the advert
 * status sync, waits until the table is empty, and checks that the provider sees nothing. The
 * second test backdates the install time and stores the running version name so the splash takes
 * its advert path, then checks that the screens run from LoadingActivity to TDMainActivity.
 */
package com.tallatix.android.provider.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.AdvertModel;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.component.sync.SyncAccount;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.FreshApp;
import com.tallatix.android.view.LoadingActivity;
import com.tallatix.android.view.TDMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Ads: the advert provider and its sync with the server, and the splash moving on without an ad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AdsTest {

    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * FreshApp.
     */
    @Rule
    public final FreshApp app = new FreshApp();

    @Test
    public void theSyncReplacesTheKeptAdvertsWithTheServersList() throws Exception {
        TDMainActivity main = app.main();
        Dao<AdvertModel, Integer> dao = DatabaseHelper.getInstance().getDao(AdvertModel.class);
        AdvertModel old = new AdvertModel();
        old.setAdvertId("old");
        old.setType(7);
        old.setImageUrl("http://127.0.0.1/old.png");
        dao.create(old);
        // The row goes straight into the DAO, so a count of 1 here shows that the provider's
        // type-7 URI reads that same table.
        try (Cursor kept = main.getContentResolver().query(Advert.getContentUri(7), null, null, null, null)) {
            assertEquals(1, kept.getCount());
        }

        // The sync runs in the background, so the table is polled afterwards instead of being read
        // once.
        SyncAccount.requestAdvertStatusSync(main);
        FreshApp.waitFor("server list saved", () -> {
            try {
                // The wait ends only once the table holds no rows, which means the seeded row is
                // gone. countOf throws a checked exception, which the lambda cannot pass on, so it
                // is rethrown unchecked.
                return dao.countOf() == 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The provider must agree with the DAO, so its cursor for type 7 is now empty.
        try (Cursor left = main.getContentResolver().query(Advert.getContentUri(7), null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
    }

    @Test
    public void theSplashMovesOnWhenTheAdServerHasNoAdForIt() {
        // An install older than a day gets adverts: the splash asks the ad server, which has none.
        AppPrefs.INSTANCE.put("app_create_or_update_time", System.currentTimeMillis() - 3 * 86_400_000L);
        // The stored version name is set to the app's own, so the saved and running versions match
        // when the splash starts.
        com.tallatix.android.common.util.PrefUtil.putString("versionName", com.tallatix.android.common.util.AppUtils.getVersionName());
        List<Activity> screens = app.mainScreens();
        // Only the first and last screens are checked, so any screens the splash opens in between
        // do not matter to the result.
        assertTrue(screens.get(0) instanceof LoadingActivity);
        assertTrue(screens.get(screens.size() - 1) instanceof TDMainActivity);
    }
}
