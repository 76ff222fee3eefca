/*
 * Runs a small HTTP server on a background thread for the lifetime of this screen, so a browser on
 * the same network can upload txt and epub books. onCreate builds the layout in code, then
 * startServer opens a socket on port 8089 or on a system-chosen port and shows the LAN address.
 * onDestroy closes the socket, which ends the accept loop. Connections are handled one at a time:
 * the head is parsed for Content-Length and the multipart boundary, a POST body is split into
 * parts, each file is saved and put on the bookshelf, and the form page is returned with a result
 * message.
 */
package com.tallatix.android.view.bookshelf.fileExplore;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * WiFi 传书: 本页打开期间在手机上开一个网页服务, 同一局域网的电脑用浏览器打开页面上显示的地址,
 * 上传 txt、epub 文件, 收到的书直接加入书架.
 */
public class ComputerImportActivity extends BaseActivity {

    private static final int PORT = 8089;
    /**
     * Upper limit for Content-Length, 50 MiB. The whole body is held in one array, so this also
     * caps that buffer.
     */
    private static final int MAX_UPLOAD_BYTES = 50 * 1024 * 1024;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Latin-1 maps each byte to one char and back unchanged. It is used for the HTTP head, the
     * boundary bytes and the response header.
     */
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    /**
     * Written on the UI thread. The accept thread works on its own reference passed in through
     * acceptLoop.
     */
    private volatile ServerSocket serverSocket;
    private TextView addressView;
    private TextView receivedView;
    /**
     * Names of all books received while this screen is open; only changed on the UI thread through
     * onBooksReceived.
     */
    private final List<String> received = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before startServer, which writes its status into addressView.
        setContentView(buildContentView());
        startServer();
    }

    @Override
    protected void onDestroy() {
        // Closing the socket makes the blocked accept throw; the loop then sees isClosed and
        // exits.
        closeServer();
        super.onDestroy();
    }

    private View buildContentView() {
        int padding = AppUtils.dpToPx(16f);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setText("WiFi传书");
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addressView = new TextView(this);
        addressView.setPadding(0, padding, 0, padding);
        root.addView(addressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        receivedView = new TextView(this);
        receivedView.setText("传书期间请不要离开本页面");
        root.addView(receivedView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void startServer() {
        try {
            try {
                serverSocket = new ServerSocket(PORT);
            } catch (IOException e) {
                // 端口被占用时改用系统分配的端口
                serverSocket = new ServerSocket(0);
            }
        } catch (IOException e) {
            addressView.setText("传书服务启动失败，请稍后重试");
            return;
        }
        String ip = getLanAddress();
        // No site-local IPv4 address means there is no address to show. The server keeps running
        // anyway.
        if (TextUtils.isEmpty(ip)) {
            addressView.setText("请将手机和电脑连接到同一WiFi");
        } else {
            // getLocalPort reports the port actually bound, which differs from PORT when the
            // fallback to port 0 was taken.
            addressView.setText("在电脑浏览器中打开：\nhttp://" + ip + ":" + serverSocket.getLocalPort());
        }
        // The loop gets the socket itself, so closeServer clearing the field does not affect it.
        final ServerSocket server = serverSocket;
        Thread thread = new Thread(() -> acceptLoop(server), "wifi-import");
        // A daemon thread, so it does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void closeServer() {
        ServerSocket server = serverSocket;
        // Cleared before closing, so a second call finds null and does nothing.
        serverSocket = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            // try-with-resources closes each client socket after one request, which matches the
            // Connection: close header sent by writePage.
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (Exception e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String head = readHead(in);
        if (head == null) {
            return;
        }
        // The head is split on CRLF, and the first line is the request line: `POST /upload
        // HTTP/1.1` gives method POST. The path is not used, so every request gets the same page.
        String[] lines = head.split("\r\n");
        String[] requestLine = lines[0].split(" ");
        String method = requestLine[0];
        int contentLength = 0;
        String boundary = null;
        for (String line : lines) {
            int colon = line.indexOf(':');
            // Skips lines that have no colon or an empty name before it.
            if (colon <= 0) {
                continue;
            }
            // Header names are compared in lower case, since HTTP header names are
            // case-insensitive.
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            if ("content-length".equals(name)) {
                contentLength = Integer.parseInt(value);
            } else if ("content-type".equals(name)) {
                int index = value.indexOf("boundary=");
                if (index >= 0) {
                    // Takes everything after boundary= with the quotes removed; for example,
                    // `multipart/form-data; boundary="abc"` gives abc.
                    boundary = value.substring(index + "boundary=".length()).replace("\"", "");
                }
            }
        }
        String message = null;
        // Only a multipart POST is processed. A GET or any other request just gets the empty form.
        if ("POST".equals(method) && boundary != null) {
            // Zero, negative or over-limit lengths are rejected before any buffer is allocated.
            if (contentLength <= 0 || contentLength > MAX_UPLOAD_BYTES) {
                message = "文件过大或为空";
            } else {
                message = saveUploads(readBody(in, contentLength), boundary);
            }
        }
        writePage(socket.getOutputStream(), message);
    }

    /**
     * 读到空行为止的请求头, 连接提前关闭时返回 null.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
            // Counts consecutive CR or LF bytes, and any other byte resets the count. The CRLF
            // CRLF that ends an HTTP head makes four.
            matched = (b == '\r' || b == '\n') ? matched + 1 : 0;
            if (matched == 4) {
                return new String(out.toByteArray(), LATIN_1);
            }
            // A head above 64 KiB is dropped: handle then sees null and writes no reply.
            if (out.size() > 64 * 1024) {
                return null;
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in, int length) throws IOException {
        // The buffer holds exactly Content-Length bytes. If the client stops early, the tail stays
        // zero-filled and is still parsed.
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int count = in.read(body, read, length - read);
            if (count == -1) {
                break;
            }
            read += count;
        }
        return body;
    }

    /**
     * 保存 multipart 正文中的每个文件并加入书架, 返回给网页显示的结果.
     */
    private String saveUploads(byte[] body, String boundary) {
        // In the body each part starts with -- followed by the boundary, and the final delimiter
        // is followed by another --.
        byte[] delimiter = ("--" + boundary).getBytes(LATIN_1);
        byte[] headEnd = "\r\n\r\n".getBytes(LATIN_1);
        List<BookInfo> books = new ArrayList<BookInfo>();
        List<String> names = new ArrayList<String>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            // Skips the delimiter and the CRLF after it.
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            // The loop ends at the closing delimiter, since no further delimiter follows it, or
            // when the body is cut short.
            if (next < 0 || partStart >= body.length) {
                break;
            }
            int headerEnd = indexOf(body, headEnd, partStart);
            // The part headers must end before the next delimiter; otherwise the part is skipped.
            if (headerEnd > 0 && headerEnd < next) {
                // Part headers are decoded as UTF-8, so non-ASCII file names sent by the browser
                // come out intact.
                String partHead = new String(body, partStart, headerEnd - partStart, UTF_8);
                String fileName = getFileName(partHead);
                // 文件内容在空行之后, 到下一个分隔符前的 \r\n 为止
                int dataStart = headerEnd + headEnd.length;
                // The minus 2 drops the CRLF before the delimiter. For example, a header end at
                // 100 and next at 1110 give data from 104 to 1108, 1004 bytes.
                int dataEnd = next - 2;
                // Skips plain form fields, files with other extensions, and empty files.
                if (!TextUtils.isEmpty(fileName) && dataEnd > dataStart) {
                    File file = saveFile(fileName, body, dataStart, dataEnd - dataStart);
                    if (file != null) {
                        // Only files that were written go onto the bookshelf and into the reply.
                        books.add(BookShelfManager.createBookInfoFromFile(file));
                        names.add(file.getName());
                    }
                }
            }
            start = next;
        }
        if (books.isEmpty()) {
            return "没有收到txt或epub格式的文件";
        }
        // All books from one request are added in a single call, after the whole body is parsed.
        BookShelfManager.getInstance().addLocalBooks(books);
        // Posted to the main thread, because this runs on the accept thread.
        runOnUiThread(() -> onBooksReceived(names));
        return "已加入书架：" + TextUtils.join("、", names);
    }

    private static String getFileName(String partHead) {
        int index = partHead.indexOf("filename=\"");
        if (index < 0) {
            return null;
        }
        int end = partHead.indexOf('"', index + "filename=\"".length());
        if (end < 0) {
            return null;
        }
        // 只取文件名, 去掉浏览器可能带上的路径
        String name = new File(partHead.substring(index + "filename=\"".length(), end).replace('\\', '/')).getName();
        String lower = name.toLowerCase(Locale.US);
        // The extension check ignores case, so BOOK.TXT passes and keeps its own spelling.
        return lower.endsWith(".txt") || lower.endsWith(".epub") ? name : null;
    }

    private File saveFile(String fileName, byte[] data, int offset, int length) {
        // Uses app-specific external storage when available, otherwise the internal files
        // directory. An upload with an existing name replaces the earlier file.
        File dir = getExternalFilesDir("wifi");
        if (dir == null) {
            dir = new File(getFilesDir(), "wifi");
        }
        // Returns null when the folder cannot be created, and the caller then skips that part.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, offset, length);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void onBooksReceived(List<String> names) {
        received.addAll(names);
        // Shows the running total, with one name per line.
        receivedView.setText("已收到" + received.size() + "本书：\n" + TextUtils.join("\n", received));
    }

    private static void writePage(OutputStream out, String message) throws IOException {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>WiFi传书</title></head><body>")
                .append("<h2>WiFi传书</h2>");
        if (message != null) {
            // & is escaped before <, so the &lt; produced by the second replace is not escaped
            // again.
            html.append("<p>").append(message.replace("&", "&amp;").replace("<", "&lt;")).append("</p>");
        }
        html.append("<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">")
                .append("<input type=\"file\" name=\"book\" accept=\".txt,.epub\" multiple> ")
                .append("<input type=\"submit\" value=\"上传\"></form>")
                .append("<p>支持txt、epub格式</p></body></html>");
        byte[] bytes = html.toString().getBytes(UTF_8);
        // Content-Length is the UTF-8 byte count, which differs from the character count for
        // non-ASCII text.
        String header = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(LATIN_1));
        out.write(bytes);
        out.flush();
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

    /**
     * 本机在局域网中的 IPv4 地址, 没有时返回 null.
     */
    private static String getLanAddress() {
        try {
            // Returns the first site-local IPv4 address of the first interface that is up and not
            // loopback.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces yields null, and the page then shows the
            // same-WiFi hint.
            e.printStackTrace();
        }
        return null;
    }
}
