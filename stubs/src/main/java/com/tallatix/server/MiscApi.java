// Part of the stand-in of the app's server: HTTP DNS, the host probe, app settings and updates, the speech plug-in, pictures, uploads and the reports it only records.
package com.tallatix.server;

import com.tallatix.server.AppServer.ApiError;
import com.tallatix.server.AppServer.Raw;
import com.tallatix.server.AppServer.Req;
import com.tallatix.server.AppServer.Style;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import static com.tallatix.server.AppServer.m;

final class MiscApi {
    /** The key the app's host resolver reads the DNS answers with (DES uses its first 8 bytes). */
    private static final String DNS_KEY = "DES_KEY_PLACEHOLDER";

    /** The voices of the speech plug-in: the app's listening engine looks for voice/<name>.jet once it is unpacked. */
    private static final String[] VOICES = {"common", "xiaofeng", "xiaoyan", "yiping", "xiaohou", "xiaorong", "xiaoqian"};

    private MiscApi() {
    }

    static void register(AppServer s) {
        s.add("/", Style.RAW, r -> new Raw(200, "text/plain; charset=UTF-8", "ok".getBytes(StandardCharsets.UTF_8)));
        s.add("/d", Style.RAW, MiscApi::dns);
        s.add("/files/img/*", Style.RAW, r -> {
            int color = r.path.contains("open") ? 0xF2C94C : 0xD93A2B;
            return new Raw(200, "image/png", BookApi.file("img:" + color, () -> Data.png(96, 128, color)));
        });
        s.add("/api/report/records", Style.RESULT, r -> {
            report(r, "deleted books: " + r.p("records"));
            return m("showTab", "");
        });
        s.add("/api/report/chapterError", Style.RESULT, r -> report(r, "chapter load error " + r.p("bookId") + "/"
                + r.p("chapterId") + " " + r.p("errorCode") + " " + r.p("title")));
        s.add("/api/report/chapterText", Style.RESULT, r -> report(r, "text errors in " + r.p("bookId") + "/"
                + r.p("chapterId") + ": " + r.p("errors")));
        s.add("/api/speech/usage", Style.RESULT, r -> report(r, "speech used"));
        s.add("/api/speech/speakers", Style.INFO, r -> m("speakerInfoList", new ArrayList<>()));
        s.add("/read_plugin/readPlugXunfeiNew.zip", Style.RAW, r -> new Raw(200, "application/zip", speechPlugin()));
        s.add("/api/config/freeReading", Style.RESULT, r -> {
            // the message carries the free reading days of a new user: none here
            throw new ApiError(100, "0");
        });
        s.add("/api/app/push", Style.INFO, r -> m("pushInfoList", new ArrayList<>(), "pushSpaceTime", 3_600_000L));
        s.add("/api/app/update", Style.INFO, MiscApi::update);
        s.add("/files/apk/*", Style.RAW, r -> new Raw(200, "application/vnd.android.package-archive", apk(r.path)));
        s.add("/api/app/operationBottom", Style.INFO, r -> m());
        s.add("/api/message/popups", Style.RESULT, r -> m("tableScreens", new ArrayList<>()));
        s.add("/api/bean/uploadBookUpdateInfo", Style.BEAN, MiscApi::pushSettings);
        s.add("/api/bean/fontListLoader", Style.BEAN, r -> m());
        s.add("/ci/log/behavior/upload", Style.PLAIN, r -> keepUpload(r, "behaviour log"));
    }

    private static Object report(Req r, String what) {
        Data.User u = r.user();
        r.data.reports.add((u == null ? "-" : u.name) + " " + what);
        return null;
    }

    /** The version offered when it is newer than the app's ("version"), with its package and MD5; else 101, up to date. */
    private static Object update(Req r) throws IOException {
        String latest = r.data.latestVersion;
        if (latest == null || compareVersions(latest, r.p("version")) <= 0) {
            throw new ApiError(101, "当前已是最新版本");
        }
        String path = "/files/apk/app-" + latest + ".apk";
        return m("updateVersion", latest, "updateInfo", "修复了一些问题，阅读更流畅。", "forceUpdate", false,
                "src", r.base + path, "MD5", Data.md5(apk(path)));
    }

    /** A package's bytes: a zip whose one entry names it (the stand-in builds no real APK). */
    private static byte[] apk(String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("AndroidManifest.xml");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(path.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static Object pushSettings(Req r) {
        Data.User u = r.need();
        for (String key : Arrays.asList("bookUpdateFlag", "sendAt8", "sendAt12", "sendAt18", "activityFlag",
                "attendanceFlag", "taquanExpireFlag")) {
            u.settings.put(key, r.p(key));
        }
        return m();
    }

    /** The speech plug-in package: a resource file for each voice (the stand-in has no voice data: each names its voice). */
    private static byte[] speechPlugin() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String voice : VOICES) {
                ZipEntry entry = new ZipEntry("voice/" + voice + ".jet");
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(voice.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * HTTP DNS: "host" asks for JSON {"ips": [...]}, "dn" (DNSPod) for the IP list encrypted the way
     * the app's resolver reads it. Every name resolves to this server; as the app puts the answer after
     * "http://", the port goes with the address.
     */
    private static Object dns(Req r) throws Exception {
        String self = r.base.substring("http://".length());
        if (!r.p("host").isEmpty()) {
            return new Raw(200, "application/json; charset=UTF-8",
                    AppServer.GSON.toJson(m("ips", Arrays.asList(self))).getBytes(StandardCharsets.UTF_8));
        }
        if (r.p("dn").isEmpty()) {
            throw new ApiError(400, "dn or host is required");
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(DNS_KEY.getBytes(StandardCharsets.UTF_8))));
        byte[] answer = cipher.doFinal((self + ";").getBytes(StandardCharsets.UTF_8));
        return new Raw(200, "text/plain; charset=UTF-8",
                Base64.getEncoder().encodeToString(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** An uploaded log archive: its size is recorded and the upload acknowledged (code 200). */
    static Object keepUpload(Req r, String kind) {
        byte[] file = firstFile(r);
        if (file == null) {
            throw new ApiError(400, "no file in the upload");
        }
        report(r, kind + " upload, " + file.length + " bytes");
        return m("code", 200, "message", "上传成功");
    }

    /** The body of the first part of a multipart request that carries a file name. */
    static byte[] firstFile(Req r) {
        String type = r.headers.getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = r.body;
        byte[] separator = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, separator, headersEnd + 4);
            if (end < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("filename=")) {
                return Arrays.copyOfRange(body, headersEnd + 4, end);
            }
            start = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
