/*
 * Tests the Wi-Fi import screen end to end by opening it from the main activity's more menu and
 * posting multipart uploads to the port its server socket listens on. A PDF upload must be
 * refused. A .txt upload must be accepted and reported on the screen. After a shelf reload, the
 * first shelf item must be that book, with a path ending in a wifi folder.
 */
package com.tallatix.android.view.bookshelf.fileExplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tallatix.android.host.FreshApp;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Wi-Fi import: the screen serves an upload page on the device; a book posted to it goes on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ComputerImportTest {

    @Rule
    public final FreshApp app = new FreshApp();

    /** Posts one file as the page's form does (over loopback: the page's LAN address is not a test target). */
    private static String upload(int port, String name, String text) throws Exception {
        // The boundary here must match the one sent in the Content-Type header below. The body
        // opens each part with "--" plus the boundary and closes with the boundary followed by
        // "--".
        String boundary = "----formBoundary7";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"book\"; filename=\"" + name
                + "\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--" + boundary + "--\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // Proxy.NO_PROXY sends the loopback request straight to the screen's socket, whatever
        // proxy settings the JVM has.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/upload")
                .openConnection(Proxy.NO_PROXY);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The whole body is built before the connection opens, so its exact size can be declared
        // and the request goes out with a Content-Length instead of chunked.
        post.setFixedLengthStreamingMode(body.size());
        try (OutputStream out = post.getOutputStream()) {
            body.writeTo(out);
        }
        // HttpURLConnection throws on error statuses here, so a refused file must still get a
        // success status for the caller's message check to run.
        try (InputStream in = post.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aTextBookPostedFromTheComputerGoesOnTheShelfAndOtherFilesAreRefused() throws Exception {
        TDMainActivity main = app.main();
        main.onMoreMenuSelected(16384);
        ComputerImportActivity wifi = app.open(ComputerImportActivity.class, shadowOf(main).getNextStartedActivity());
        // The port is read from the open socket by reflection, so the test does not depend on
        // which port the screen binds.
        int port = ReflectionHelpers.<ServerSocket>getField(wifi, "serverSocket").getLocalPort();

        assertTrue(upload(port, "scan.pdf", "%PDF").contains("没有收到txt或epub格式的文件"));
        assertTrue(upload(port, "山居.txt", "第一章 溪边\n水声一夜未停。").contains("已加入书架：山居.txt"));
        FreshApp.waitFor("the screen lists the book", () -> StoreHost.shows(wifi, "已收到1本书"));

        // The shelf is reloaded before the presenter is read, and the new book is expected at
        // index 0.
        BookShelfManager.getInstance().reload();
        BookInfo first = (BookInfo) main.getBookShelfPresenter().getItems().get(0);
        assertEquals("山居.txt", first.getBookName());
        assertTrue(first.getBookPath().endsWith("/wifi/山居.txt"));
    }
}
