/*
 * Reads a cover image out of a local epub zip so Glide can display it. Glide asks Factory for a
 * CoverLoader, whose fetcher calls readCover with the model's path when it loads. readCover reads
 * META-INF/container.xml and follows its full-path to the OPF package file. It then picks an image
 * href there with findCoverHref and resolves it against the OPF's folder. If that gives no entry,
 * findImageEntry scans the zip instead. The whole image is copied into memory and the zip is
 * closed before Glide receives the bytes.
 */
package com.tallatix.android.model;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 本地 epub 书籍，作为 Glide 的 model 加载其封面图片（由 EpubCoverGlideModule 注册 Loader）。
 */
public class EpubFileModel {

    /**
     * Path of the epub on the filesystem, reopened as a ZipFile on every load.
     */
    private final String path;

    public EpubFileModel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares paths through String.valueOf, so a null path compares as the text "null", and
        // two null paths are equal; this matches hashCode.
        return obj instanceof EpubFileModel && String.valueOf(path).equals(String.valueOf(((EpubFileModel) obj).path));
    }

    @Override
    public int hashCode() {
        return String.valueOf(path).hashCode();
    }

    public static class Factory implements ModelLoaderFactory<EpubFileModel, InputStream> {

        @Override
        public ModelLoader<EpubFileModel, InputStream> build(Context context, GenericLoaderFactory factories) {
            // CoverLoader holds no state, so a new one for each build is enough.
            return new CoverLoader();
        }

        @Override
        public void teardown() {
        }
    }

    static class CoverLoader implements StreamModelLoader<EpubFileModel> {

        /**
         * width and height are not used: the fetcher always returns the stored image bytes
         * unchanged.
         */
        @Override
        public DataFetcher<InputStream> getResourceFetcher(final EpubFileModel model, int width, int height) {
            return new DataFetcher<InputStream>() {

                @Override
                public InputStream loadData(Priority priority) throws Exception {
                    // All zip reading happens here; when no image is found, the
                    // FileNotFoundException from readCover propagates to Glide.
                    return new ByteArrayInputStream(readCover(model.getPath()));
                }

                @Override
                public void cleanup() {
                }

                @Override
                public String getId() {
                    // The id depends only on the path, so a file replaced at the same path gets
                    // the same id.
                    return "epub-cover:" + model.getPath();
                }

                @Override
                public void cancel() {
                }
            };
        }
    }

    /**
     * Takes the first full-path value in container.xml; only double-quoted values match.
     */
    private static final Pattern FULL_PATH = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"");
    /**
     * Matches one meta tag, in any case, up to its first '>'; the \b keeps a tag such as
     * <metadata> from matching.
     */
    private static final Pattern META_TAG = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * The \b skips <itemref> spine tags, so only manifest items are scanned.
     */
    private static final Pattern ITEM_TAG = Pattern.compile("<item\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * 封面：OPF 中标为 cover-image 的图片，其次是 meta cover 指向的图片，
     * 再次是名字含 cover 的图片，最后是第一张图片。
     */
    static byte[] readCover(String path) throws IOException {
        // Opening throws IOException for a missing or non-zip file; the finally below closes the
        // zip on every path, including the no-cover throw.
        ZipFile zip = new ZipFile(path);
        try {
            String cover = null;
            ZipEntry container = zip.getEntry("META-INF/container.xml");
            if (container != null) {
                // container.xml is decoded as UTF-8 and searched with a regex, not parsed as XML;
                // if it has no full-path, the OPF step is skipped and scanning decides.
                Matcher m = FULL_PATH.matcher(readText(zip, container));
                if (m.find()) {
                    String opfPath = m.group(1);
                    ZipEntry opf = zip.getEntry(opfPath);
                    if (opf != null) {
                        String href = findCoverHref(readText(zip, opf));
                        if (href != null) {
                            // The href is relative to the OPF's folder: for "OEBPS/content.opf"
                            // the base is "OEBPS/", and for an OPF at the zip root it is "".
                            int slash = opfPath.lastIndexOf('/');
                            cover = resolve(slash >= 0 ? opfPath.substring(0, slash + 1) : "", href);
                        }
                    }
                }
            }
            // A resolved path that names no entry falls back to scanning, the same as when the OPF
            // gave no cover.
            ZipEntry entry = cover != null ? zip.getEntry(cover) : null;
            if (entry == null) {
                entry = findImageEntry(zip);
            }
            if (entry == null) {
                throw new FileNotFoundException("no cover in " + path);
            }
            // The entry is read fully while the zip is still open.
            return readBytes(zip, entry);
        } finally {
            zip.close();
        }
    }

    /**
     * Works in two passes over the OPF text. The first pass keeps the content of the first meta
     * whose name is cover, in any case. The second pass walks image items in document order. A
     * properties value containing cover-image returns at once. Example: meta content "img2" with
     * items a.jpg (id img1) and b.jpg (id img2) returns b.jpg. The method returns null when no
     * item has both an href and an image/ media-type.
     */
    private static String findCoverHref(String opf) {
        String coverId = null;
        Matcher meta = META_TAG.matcher(opf);
        while (meta.find()) {
            if ("cover".equalsIgnoreCase(attr(meta.group(), "name"))) {
                coverId = attr(meta.group(), "content");
                break;
            }
        }
        String byId = null;
        String byName = null;
        String first = null;
        Matcher item = ITEM_TAG.matcher(opf);
        while (item.find()) {
            String tag = item.group();
            String href = attr(tag, "href");
            String type = attr(tag, "media-type");
            // The filter runs before every check, so any href returned has an image/ media-type.
            if (href == null || type == null || !type.startsWith("image/")) {
                continue;
            }
            String properties = attr(tag, "properties");
            if (properties != null && properties.contains("cover-image")) {
                return href;
            }
            String id = attr(tag, "id");
            // byId, byName and first each keep only their earliest match; later items cannot
            // replace them.
            if (byId == null && coverId != null && coverId.equals(id)) {
                byId = href;
            }
            if (byName == null && (href.toLowerCase().contains("cover") || (id != null && id.toLowerCase().contains("cover")))) {
                byName = href;
            }
            if (first == null) {
                first = href;
            }
        }
        return byId != null ? byId : byName != null ? byName : first;
    }

    /**
     * Walks entries in zip order and takes only files ending in .jpg, .jpeg, .png or .gif, in any
     * case. It returns at once the first one whose whole lowercased path contains cover, so
     * "Covers/x.png" also counts. Otherwise it returns the first image, or null if the zip has
     * none.
     */
    private static ZipEntry findImageEntry(ZipFile zip) {
        ZipEntry first = null;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String name = e.getName().toLowerCase();
            if (e.isDirectory() || !(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif"))) {
                continue;
            }
            if (name.contains("cover")) {
                return e;
            }
            if (first == null) {
                first = e;
            }
        }
        return first;
    }

    /**
     * Returns the first value written as name="..." or name='...' in the tag, or null. The value
     * stops at the first quote of either kind. The \b means the name must start on a word
     * boundary, so href does not match inside xhref.
     */
    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    /**
     * 把 OPF 中的相对地址转为 zip 内的路径，处理 ../ 与 URL 编码
     */
    private static String resolve(String baseDir, String href) {
        // Decodes first, then normalises the joined path. Example: base "OEBPS/Text/" and href
        // "../Images/cover%20a.jpg" give the segments OEBPS, Text, .., Images, "cover a.jpg" and
        // the result "OEBPS/Images/cover a.jpg".
        try {
            // + is escaped first because URLDecoder turns + into a space, while + in a zip entry
            // name is literal. A malformed escape throws and is caught, so the raw href is kept.
            href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
        }
        String[] parts = (baseDir + href).split("/");
        StringBuilder sb = new StringBuilder();
        LinkedList<String> stack = new LinkedList<String>();
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                // A .. with nothing left to pop is dropped, so the path can never climb above the
                // zip root.
                if (!stack.isEmpty()) {
                    stack.removeLast();
                }
            } else {
                stack.add(part);
            }
        }
        for (String part : stack) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static String readText(ZipFile zip, ZipEntry entry) throws IOException {
        // Entry bytes are always decoded as UTF-8.
        return new String(readBytes(zip, entry), "UTF-8");
    }

    /**
     * Copies the entry into memory in 8192-byte chunks; the entry stream is closed in finally even
     * if a read fails.
     */
    private static byte[] readBytes(ZipFile zip, ZipEntry entry) throws IOException {
        InputStream in = zip.getInputStream(entry);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
