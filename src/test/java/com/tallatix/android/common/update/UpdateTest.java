/*
 * Checks the settings screen's update check against the local server in two rounds. When the
 * server offers the app's own version, no update dialog appears and a toast says the app is
 * current. When a newer version is offered, the update dialog shows that version and a start of
 * the download service is recorded; the test runs that service itself and waits until the package
 * is valid. After the first dialog is closed, a further check opens a separate dialog offering to
 * install. Every check clears a stored timestamp and waits for it to be written again, so it knows
 * the check has finished.
 */
package com.tallatix.android.common.update;

import static com.tallatix.android.host.StoreHost.tap;
import static com.tallatix.android.host.StoreHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.FreshApp;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.model.UpdateInfo;
import com.tallatix.android.service.DownloadFileServer;
import com.tallatix.android.view.dialog.UpdateDialog;
import com.tallatix.android.view.setting.TaduSettingActivity;
import com.tallatix.server.AppServer;
import com.tallatix.xiangcunread.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The update check from the settings: a newer version is offered, its package fetched and then offered to install; the same version is not offered, the server says it is up to date. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public final FreshApp app = new FreshApp();

    @Test
    public void onlyANewerVersionIsOfferedAndItsPackageFetched() throws Exception {
        // A visitor session is saved before the screen opens.
        StoreHost.visitor();
        AppServer server = AppHost.startServer();
        TaduSettingActivity screen = StoreHost.open(TaduSettingActivity.class, new Intent());

        server.offerUpdate("1.0.0"); // the version the app is
        check(screen);
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        // The server's up-to-date answer shows as a toast rather than a dialog.
        assertEquals("当前已是最新版本", StoreHost.toast());

        server.offerUpdate("9.9.9");
        check(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
        assertNotNull(FreshApp.withText(dialog.getWindow().getDecorView(), "发现新版本 9.9.9"));

        // while the user reads the dialog the package is already fetched by the download service
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadFileServer.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the service is created and started here
        // by hand.
        Robolectric.buildService(DownloadFileServer.class, started).create().startCommand(0, 1);
        // A task with the same address and checksum as the offered package, used only to poll
        // isValid until the service has written a valid file.
        DownloadTask update = new DownloadTask();
        update.setUrl(UpdateInfo.getSrc());
        update.setMd5(UpdateInfo.getMD5());
        // The package address names the offered version.
        assertTrue(UpdateInfo.getSrc().endsWith("/app-9.9.9.apk"));
        until(update::isValid);

        // once the package is there, the next check offers to install it
        FreshApp.click(dialog.getWindow().getDecorView(), "×");
        check(screen);
        Dialog install = ShadowDialog.getLatestDialog();
        // A different dialog from the first one, now offering to install the package that was
        // fetched.
        assertTrue(install != dialog && install.isShowing());
        assertNotNull(FreshApp.withText(install.getWindow().getDecorView(), "安装新版本"));
    }

    private static void check(TaduSettingActivity screen) throws InterruptedException {
        // Emptied first so the wait below ends only once this check has written a fresh time.
        PrefUtil.putString("lastUpdateTime", "");
        tap(screen.findViewById(R.id.dialog_tadu_setting_layout_checkupdate));
        until(() -> !PrefUtil.getString("lastUpdateTime", "").isEmpty());
        // Runs the UI work the answer queued before anything is asserted.
        FreshApp.settle();
    }
}
