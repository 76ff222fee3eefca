package com.tallatix.android.common.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.tallatix.android.common.exception.ObjectReadException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads objects that were cached as JSON files, and book titles from epub package files.
 */
public class FileObjectReader {
    private static final Pattern DC_TITLE = Pattern.compile("<dc:title[^>]*>(.*?)</dc:title>", Pattern.DOTALL);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL);

    /**
     * Fills target from the JSON file at path and returns it. A missing file gives null and leaves
     * target as it was.
     */
    @SuppressWarnings("unchecked")
    public static <T> T read(final T target, String path) throws ObjectReadException {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        Gson gson = new GsonBuilder().registerTypeAdapter(target.getClass(), new InstanceCreator<T>() {
            @Override
            public T createInstance(Type type) {
                return target;
            }
        }).create();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            return (T) gson.fromJson(reader, target.getClass());
        } catch (Exception e) {
            throw new ObjectReadException(e);
        }
    }

    /**
     * The title of an epub package document (its dc:title, else its title element), or null. The
     * stream is read to its end and left open.
     */
    public static String readTitle(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        String text = out.toString("UTF-8");
        Matcher m = DC_TITLE.matcher(text);
        if (!m.find()) {
            m = TITLE.matcher(text);
            if (!m.find()) {
                return null;
            }
        }
        String title = m.group(1).trim();
        return title.isEmpty() ? null : title;
    }
}
