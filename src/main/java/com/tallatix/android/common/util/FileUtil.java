/*
 * Static helpers for checking, sizing, deleting, copying, unzipping, reading and writing files.
 * Cached objects are stored as UTF-8 JSON through Gson, in a directory resolved by
 * ChapterDownloadUtils.getPath. Download lists use Java serialization in an absolute directory:
 * writeChapters adds domains and then calls writeBatchList, and readDownloadList reads the file
 * back. Most methods report failure as false, null or zero; readBytes and toByteArray throw
 * IOException instead.
 */
package com.tallatix.android.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.json.result.BatchDownloadListResultInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件操作。缓存对象的目录（如 AppPaths.DATA_DIR）为相对存储根目录的路径，其余为绝对路径。
 */
public class FileUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * 外置存储的另一种写法
     */
    private static final String SDCARD_LINK = "/sdcard";

    // ---- 存在、大小 ----

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean exists(String dir, String name) {
        return new File(dir, name).exists();
    }

    /**
     * Sizes are summed recursively over all descendants. A missing file counts as 0, and an
     * unreadable directory (listFiles null) counts as empty.
     */
    public static long getDirSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /**
     * 目录下的文件个数，目录不存在时为 0
     */
    public static int getFileCount(String dir) {
        // listFiles returns null for a plain file too, so a file path also gives 0. Only direct
        // children are counted, and subdirectories count as one each.
        File[] files = new File(dir).listFiles();
        return files == null ? 0 : files.length;
    }

    /**
     * 例如 1536 字节为 "1.50KB"
     */
    public static String formatFileSize(long size) {
        // Values below 1024 keep whole bytes, so 1023 gives "1023B". Larger values use two
        // decimals, so 1048576 gives "1.00MB".
        DecimalFormat df = new DecimalFormat("#0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * 同一文件在外置存储下的另一种路径写法（/sdcard 与实际挂载路径互换），其他路径原样返回
     */
    public static String getAlternatePath(String path) {
        if (path == null) {
            return null;
        }
        // The trailing "/" makes the prefix match only at a directory boundary, so "/sdcard2/x" is
        // returned unchanged.
        if (path.startsWith(AppPaths.EXTERNAL_ROOT + "/")) {
            return SDCARD_LINK + path.substring(AppPaths.EXTERNAL_ROOT.length());
        }
        if (path.startsWith(SDCARD_LINK + "/")) {
            return AppPaths.EXTERNAL_ROOT + path.substring(SDCARD_LINK.length());
        }
        return path;
    }

    // ---- 删除、复制、解压 ----

    /**
     * 删除文件或整个目录
     */
    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && delete(new File(path));
    }

    private static boolean delete(File file) {
        if (!file.exists()) {
            return false;
        }
        // Children are deleted first because a non-empty directory cannot be deleted. If any child
        // fails, the final delete returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * An existing destination file is overwritten. A missing source, or any failure while copying,
     * returns false.
     */
    public static boolean copyFile(String srcPath, String destDir, String destName) {
        File dir = new File(destDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(new File(dir, destName));
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 解压到目录，跳过指向目录之外的条目
     */
    public static boolean unzip(String zipPath, String destDir) {
        ZipInputStream zin = null;
        try {
            File dest = new File(destDir);
            // The trailing separator keeps a sibling such as "dest2" from passing the prefix check
            // below.
            String destRoot = dest.getCanonicalPath() + File.separator;
            zin = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                // Entries whose resolved path falls outside destDir, such as names containing
                // "../", are skipped.
                if (!out.getCanonicalPath().startsWith(destRoot)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream os = new FileOutputStream(out);
                try {
                    // ZipInputStream returns -1 at the end of the current entry, so copy writes
                    // only this entry. zin is left open for the next getNextEntry.
                    copy(zin, os);
                } finally {
                    os.close();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(zin);
        }
    }

    // ---- 读写 ----

    /**
     * 读出流的全部内容并关闭流
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        // The stream is closed even when reading fails. The whole content is held in memory.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            closeQuietly(in);
        }
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        return readBytes(in);
    }

    /**
     * 读出 saveObject 保存的对象，不存在或无法读出时为 null
     *
     * @param dir 相对存储根目录的目录
     */
    public static <T> T readObject(String dir, String tag, Class<T> cls) {
        // dir is resolved relative to the storage root. An empty file, unreadable data or JSON
        // that does not match cls all give null.
        File file = new File(ChapterDownloadUtils.getPath(dir), tag);
        if (!file.exists()) {
            return null;
        }
        try {
            String json = new String(readBytes(new FileInputStream(file)), UTF8);
            return new Gson().fromJson(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 以 JSON 保存对象，对象为 null 时删除已保存的
     */
    public static void saveObject(Object obj, String dir, String tag) {
        File folder = new File(ChapterDownloadUtils.getPath(dir));
        File file = new File(folder, tag);
        if (obj == null) {
            // Passing null removes the saved object. Write errors are only printed, so callers get
            // no signal.
            file.delete();
            return;
        }
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(new Gson().toJson(obj).getBytes(UTF8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 保存待下载的章节列表（DownloadServer 读取）
     */
    public static boolean writeBatchList(List<BatchDownloadListResultInfo> chapters, String dir, String name) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(new File(folder, name)));
            // The list is copied into an ArrayList, which is Serializable, before writing. An
            // element that cannot be serialized raises an IOException, and the method returns
            // false.
            out.writeObject(new ArrayList<>(chapters));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 保存待下载的章节列表，相对的章节地址先补上域名
     */
    public static boolean writeChapters(List<BatchDownloadListResultInfo> chapters, String dir, String name,
                                        String domain) {
        if (!TextUtils.isEmpty(domain)) {
            // The chapter objects passed in are updated in place before the list is saved.
            for (BatchDownloadListResultInfo chapter : chapters) {
                chapter.addChapterUrlDomain(domain);
            }
        }
        return writeBatchList(chapters, dir, name);
    }

    @SuppressWarnings("unchecked")
    public static List<BatchDownloadListResultInfo> readDownloadList(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(path));
            // The cast is unchecked. A file holding another type passes here and fails later, when
            // an element is used.
            return (List<BatchDownloadListResultInfo>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * 文件是否为能解析的安装包
     */
    public static boolean isValidApk(Context context, String path) {
        try {
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package, so
            // this gives false.
            return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Neither stream is closed here; the caller closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
