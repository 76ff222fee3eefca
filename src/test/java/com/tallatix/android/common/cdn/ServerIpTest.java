package com.tallatix.android.common.cdn;

import static com.tallatix.android.host.StoreHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallatix.android.common.database.ormlite.dao.CdnBackupDao;
import com.tallatix.android.common.database.ormlite.table.CdnBackupModel;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.FreshApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Which address the app uses for a host or a CDN: the probe that chooses among a host's addresses, the CDN address
 * taken from the stored backups. (The HTTP DNS answers are kept DES-encrypted with a placeholder key that the JDK's
 * and Android's DES refuse, as it has 19 bytes where DES takes 8, so no answer is ever stored.)
 */
@RunWith(RobolectricTestRunner.class)
public class ServerIpTest {
    private static final String LOCAL = "127.0.0.1:" + AppHost.SERVER_PORT;

    @Rule
    public final FreshApp app = new FreshApp();

    @Before
    public void server() {
        AppHost.startServer();
    }

    @Test
    public void theFirstAddressThatAnswersIsChosenElseTheHostItself() {
        ServerIpManager resolver = HttpDnsManager.getInstance();
        String host = "probe" + System.nanoTime() + ".example.test";
        String closed = "127.0.0.1:1";
        resolver.hostIpLists.put(host, new ArrayList<>(Arrays.asList(closed, LOCAL)));
        assertTrue(resolver.selectHost(host));
        assertEquals(LOCAL, resolver.selectedIps.get(host));

        resolver.hostIpLists.put(host, new ArrayList<>(Collections.singletonList(closed)));
        assertFalse(resolver.selectHost(host));
        assertEquals(host, resolver.selectedIps.get(host));
    }

    @Test
    public void theCdnAddressComesFromTheStoredBackup() {
        CdnBackupModel ali = new CdnBackupModel();
        ali.setCdnType("ali");
        ali.setCdnUrl("http://" + LOCAL + "/files/");
        new CdnBackupDao().save(ali);
        CdnManager.getInstance().getBestIp();
        until(() -> "127.0.0.1".equals(CdnManager.getInstance().getBestIp()));
        assertEquals("127.0.0.1", CdnManager.getInstance().getHostIp("ali"));
    }
}
