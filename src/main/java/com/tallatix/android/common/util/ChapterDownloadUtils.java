package com.tallatix.android.common.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.tallatix.android.common.exception.DataException;
import com.tallatix.android.common.exception.FileException;
import com.tallatix.android.common.exception.NetworkException;
import com.tallatix.android.common.exception.StorageException;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.TabInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 章节文件的下载、查找与删除，以及数据目录下的文件读写。
 * 相对路径（如 AppPaths.bookDir）接在存储根目录之后；章节文件可能在外置存储或内部存储下。
 */
public class ChapterDownloadUtils {
    private static final String KEY_TAB_INFO = "tab_info_list";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static OkHttpClient client;

    /**
     * 相对路径对应的绝对路径（当前存储根目录下）
     */
    public static String getPath(String relativePath) {
        return AppUtils.getStorageRoot() + relativePath;
    }

    /**
     * 在外置存储、内部存储下依次查找相对路径的文件，返回存在的绝对路径，都不存在时返回 null
     */
    public static String getPathIfExists(String relativePath) {
        String[] roots = {AppPaths.sdRoot, AppPaths.dataRoot};
        for (String root : roots) {
            File file = new File(root + relativePath);
            if (file.exists() && file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    private static String chapterFile(String bookId, int chapterNum) {
        return AppPaths.bookDir + bookId + "/" + bookId + "_" + chapterNum + ".TDZ";
    }

    public static boolean isChapterDownloaded(String bookId, int chapterNum) {
        return getPathIfExists(chapterFile(bookId, chapterNum)) != null;
    }

    public static boolean isChapterDownloaded(String bookId, Integer chapterNum) {
        return chapterNum != null && isChapterDownloaded(bookId, chapterNum.intValue());
    }

    /**
     * 删除章节的正文及附件文件（两个存储根目录下）
     */
    public static void deleteChapterFile(String bookId, int chapterNum) {
        String prefix = AppPaths.bookDir + bookId + "/" + bookId + "_" + chapterNum;
        String[] suffixes = {".TDZ", ".txt", "_e.TDAZ", "_p.TDAZ"};
        for (String suffix : suffixes) {
            String path;
            while ((path = getPathIfExists(prefix + suffix)) != null) {
                if (!new File(path).delete()) {
                    break;
                }
            }
        }
    }

    /**
     * 删除一本书下载的全部章节文件
     */
    public static void deleteBookFiles(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        FileUtil.deleteFile(AppPaths.sdRoot + AppPaths.bookDir + bookId);
        FileUtil.deleteFile(AppPaths.dataRoot + AppPaths.bookDir + bookId);
    }

    /**
     * 下载文件到相对目录下
     *
     * @throws NetworkException 网络不可用或请求失败
     * @throws DataException    服务器没有返回有效内容
     * @throws StorageException 文件写入失败
     */
    public static void downloadFile(String url, String relativeDir, String fileName)
            throws NetworkException, DataException, StorageException {
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            throw new NetworkException("网络不可用");
        }
        Response response;
        try {
            response = getClient().newCall(new Request.Builder().url(url).build()).execute();
        } catch (IOException | IllegalArgumentException e) {
            throw new NetworkException(e.getMessage());
        }
        try {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new DataException("下载失败，状态码 " + response.code());
            }
            byte[] data;
            try {
                data = body.bytes();
            } catch (IOException e) {
                throw new NetworkException(e.getMessage());
            }
            if (data.length == 0) {
                throw new DataException("下载的内容为空");
            }
            File dir = new File(getPath(relativeDir));
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new StorageException("无法创建目录 " + dir);
            }
            File tmp = new File(dir, fileName + ".tmp");
            try {
                writeBytes(tmp, data, false);
            } catch (IOException e) {
                tmp.delete();
                throw new StorageException(e.getMessage());
            }
            File target = new File(dir, fileName);
            if (target.exists()) {
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                tmp.delete();
                throw new StorageException("无法保存文件 " + target);
            }
        } finally {
            response.close();
        }
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * 读出文件文字
     *
     * @param path     文件路径
     * @param relative 路径是否相对存储根目录
     */
    public static String readFile(String path, boolean relative) throws FileException {
        File file = new File(relative ? getPath(path) : path);
        try {
            return new String(FileUtil.readBytes(new FileInputStream(file)), UTF8);
        } catch (IOException e) {
            throw new FileException(e);
        }
    }

    /**
     * 写入文件
     *
     * @param relative 目录是否相对存储根目录
     * @param append   是否追加到原有内容之后
     */
    public static void writeFile(byte[] data, String dir, String fileName, boolean relative, boolean append)
            throws FileException {
        File folder = new File(relative ? getPath(dir) : dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new FileException("无法创建目录 " + folder);
        }
        try {
            writeBytes(new File(folder, fileName), data, append);
        } catch (IOException e) {
            throw new FileException(e);
        }
    }

    private static void writeBytes(File file, byte[] data, boolean append) throws IOException {
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * 文件内容的 MD5（小写十六进制），读取失败时为空字符串
     */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 把文件按 tar 格式打包（ustar 头，每个文件一条）
     */
    public static boolean tarFiles(List<File> files, File tarFile) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(tarFile);
            byte[] buffer = new byte[8192];
            for (File file : files) {
                if (file == null || !file.isFile()) {
                    continue;
                }
                out.write(tarHeader(file.getName(), file.length(), file.lastModified() / 1000));
                InputStream in = new FileInputStream(file);
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                int pad = (int) ((512 - file.length() % 512) % 512);
                out.write(new byte[pad]);
            }
            out.write(new byte[1024]);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static byte[] tarHeader(String name, long size, long mtime) {
        byte[] header = new byte[512];
        byte[] nameBytes = name.getBytes(UTF8);
        System.arraycopy(nameBytes, 0, header, 0, Math.min(nameBytes.length, 100));
        putOctal(header, 100, 8, 0644);
        putOctal(header, 108, 8, 0);
        putOctal(header, 116, 8, 0);
        putOctal(header, 124, 12, size);
        putOctal(header, 136, 12, mtime);
        header[156] = '0';
        byte[] magic = "ustar\u000000".getBytes(UTF8);
        System.arraycopy(magic, 0, header, 257, magic.length);
        for (int i = 148; i < 156; i++) {
            header[i] = ' ';
        }
        long checksum = 0;
        for (byte b : header) {
            checksum += b & 0xff;
        }
        putOctal(header, 148, 7, checksum);
        return header;
    }

    private static void putOctal(byte[] buf, int offset, int length, long value) {
        String s = Long.toOctalString(value);
        int digits = length - 1;
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < digits; i++) {
            sb.append('0');
        }
        sb.append(s);
        byte[] bytes = sb.toString().getBytes(UTF8);
        System.arraycopy(bytes, 0, buf, offset, Math.min(bytes.length, digits));
        buf[offset + digits] = 0;
    }

    /**
     * 用 gzip 压缩文件，返回同目录下的 .gz 文件，失败时返回 null
     */
    public static File gzipFile(File file) {
        File gzFile = new File(file.getAbsolutePath() + ".gz");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = new GZIPOutputStream(new FileOutputStream(gzFile));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            return gzFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 保存登录时服务器下发的书城频道列表
     */
    public static void saveTabInfo(List<TabInfo> tabs) {
        if (tabs != null) {
            PrefUtil.putString(KEY_TAB_INFO, new Gson().toJson(tabs));
        }
    }
}
