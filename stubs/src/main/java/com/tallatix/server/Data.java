// Part of the stand-in of the app's server: the data it keeps (users, sessions, books and chapters, comments, book lists, fonts) and the rules on it.
package com.tallatix.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/** Everything the server knows; the handlers use it under its own lock. */
final class Data {
    static final long MINUTE = 60_000L;
    static final long DAY = 24 * 60 * MINUTE;

    static final class User {
        final int id;
        final String name;
        String nick;
        boolean registered;
        String phone = "";
        String salt = "";
        String hash = "";
        String gender = "";
        String email = "";
        String birthday = "";
        int avatarVersion;
        int tadou;
        int taquan;
        int score;
        int growth;
        /** Tadou spent: the VIP experience. */
        int vipExp;
        int readLike;
        String gene = "";
        String hobbyLabels = "";
        /** Book id to {chapter number, book offset} of the reading progress, in shelf order. */
        final Map<String, int[]> shelf = new LinkedHashMap<>();
        /** "bookId:chapterNum" of bought chapters, "bookId:*" of bought books. */
        final Set<String> bought = new HashSet<>();
        final TreeSet<LocalDate> signDays = new TreeSet<>();
        /** Things done, by name, with the day (or "once") they were done: shares, shelf adds, downloads. */
        final Map<String, String> marks = new HashMap<>();
        /** Task id to the period key (day, week or "once") its reward was taken for. */
        final Map<Integer, String> claimed = new HashMap<>();
        final Set<Integer> levelGifts = new HashSet<>();
        final Map<String, String> settings = new HashMap<>();
        String readDay = "";
        long lastReadAt;
        long readMs;
        String readWeek = "";
        int weekChapters;
        long weekMs;
        String packetDay = "";
        long packetId;
        boolean packetOpened;

        User(int id, String name, String nick) {
            this.id = id;
            this.name = name;
            this.nick = nick;
        }
    }

    static final class Chapter {
        final String id;
        final int num;
        final String title;
        final String text;
        long updated;

        Chapter(String id, int num, String title, String text, long updated) {
            this.id = id;
            this.num = num;
            this.title = title;
            this.text = text;
            this.updated = updated;
        }
    }

    static final class Book {
        String id;
        String name;
        String author;
        String intro;
        String categoryId;
        String categoryName;
        String subId;
        String subName;
        /** "male" or "female": the channel of the rankings. */
        String gender;
        String tags;
        boolean serial;
        /** Every chapter free. */
        boolean free;
        /** The first chapters that are free in a paid book. */
        int freeChapters;
        /** Tadou per paid chapter. */
        int price;
        /** Price of the whole book when it is sold whole, else 0. */
        int wholePrice;
        int baseViews;
        String rate;
        long created;
        int color;
        int urges;
        final List<Chapter> chapters = new ArrayList<>();
        /** Times it was opened or read: the popularity of the rankings. */
        final List<Long> views = new ArrayList<>();
        /** Times a chapter or the book was bought. */
        final List<Long> sales = new ArrayList<>();

        Chapter chapter(int num) {
            return num >= 1 && num <= chapters.size() ? chapters.get(num - 1) : null;
        }

        Chapter byId(String id) {
            for (Chapter chapter : chapters) {
                if (chapter.id.equals(id)) {
                    return chapter;
                }
            }
            return null;
        }

        Chapter last() {
            return chapters.get(chapters.size() - 1);
        }

        int chars() {
            int total = 0;
            for (Chapter chapter : chapters) {
                total += chapter.text.length();
            }
            return total;
        }

        boolean isFree(Chapter chapter) {
            return free || chapter.num <= freeChapters;
        }

        int priceOf(Chapter chapter) {
            return isFree(chapter) ? 0 : price;
        }

        int count(List<Long> times, long since) {
            int n = 0;
            for (long time : times) {
                if (time >= since) {
                    n++;
                }
            }
            return n;
        }
    }

    static final class Comment {
        final int id;
        final String bookId;
        final String chapterId;
        final String user;
        final String nick;
        final String title;
        final String content;
        final long time;
        final boolean tip;
        boolean top;
        final Set<String> zans = new HashSet<>();
        final List<String> replies = new ArrayList<>();

        Comment(int id, String bookId, String chapterId, String user, String nick, String title, String content,
                long time, boolean tip) {
            this.id = id;
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.user = user;
            this.nick = nick;
            this.title = title;
            this.content = content;
            this.time = time;
            this.tip = tip;
        }
    }

    static final class BookList {
        final int id;
        final String owner;
        final String title;
        final String recommendation;
        final int labelId;
        final List<String> bookIds = new ArrayList<>();
        int favorites;
        final long created;

        BookList(int id, String owner, String title, String recommendation, int labelId, long created) {
            this.id = id;
            this.owner = owner;
            this.title = title;
            this.recommendation = recommendation;
            this.labelId = labelId;
            this.created = created;
        }
    }

    /** A reader font; its file is the stand-in's resource fonts/<file>.ttf, a copy of a font of this machine. */
    static final class Font {
        final int id;
        final String name;
        final String file;

        Font(int id, String name, String file) {
            this.id = id;
            this.name = name;
            this.file = file;
        }
    }

    final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    /** Session id to user name. */
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Book> books = new LinkedHashMap<>();
    /** Category id to name; the sub-categories as well. */
    final Map<String, String> categories = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<BookList> bookLists = new ArrayList<>();
    /** Book list labels, id to name. */
    final Map<Integer, String> listLabels = new LinkedHashMap<>();
    /** Phone to {code, type, expiry}. */
    final Map<String, String[]> codes = new HashMap<>();
    /** "phone|day" to the codes sent that day. */
    final Map<String, Integer> codesSent = new HashMap<>();
    /** Phone to the time until which it may set a new password (after its code was checked). */
    final Map<String, Long> resetAllowed = new HashMap<>();
    final Map<String, Integer> searches = new HashMap<>();
    /** Download token to {user name, book id, chapter number}. */
    final Map<String, String[]> fileTokens = new HashMap<>();
    final Map<String, String> tokenOf = new HashMap<>();
    final Map<Integer, byte[]> avatars = new HashMap<>();
    /** Font id to font; every font is free. */
    final Map<String, Font> fonts = new LinkedHashMap<>();
    final List<String> reports = new ArrayList<>();
    /** The app version the server offers as an update; null while it offers none. */
    String latestVersion;
    int nextUserId = 10001;
    int nextCommentId = 1;

    long now() {
        return System.currentTimeMillis();
    }

    LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    String weekKey(LocalDate day) {
        return day.get(IsoFields.WEEK_BASED_YEAR) + "-W" + day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---- users and sessions

    User newUser(boolean registered) {
        int id = nextUserId++;
        User user = new User(id, (registered ? "u" : "g") + id, (registered ? "书友" : "游客") + id);
        user.registered = registered;
        users.put(user.name, user);
        return user;
    }

    User byPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    String newSession(User user) {
        String id = hex(16);
        sessions.put(id, user.name);
        return id;
    }

    void setPassword(User user, String password) {
        user.salt = hex(8);
        user.hash = digest(user.salt + password);
    }

    boolean checkPassword(User user, String password) {
        return !user.hash.isEmpty() && user.hash.equals(digest(user.salt + password));
    }

    static String digest(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static final int[] LEVELS = {0, 50, 150, 300, 600, 1000};
    static final int[] VIP_LEVELS = {0, 100, 500, 2000, 5000};

    int level(User user) {
        int level = 1;
        for (int i = 0; i < LEVELS.length; i++) {
            if (user.growth >= LEVELS[i]) {
                level = i + 1;
            }
        }
        return level;
    }

    int vipLevel(User user) {
        int level = 0;
        for (int i = 0; i < VIP_LEVELS.length; i++) {
            if (user.vipExp >= VIP_LEVELS[i]) {
                level = i;
            }
        }
        return level;
    }

    /** Days signed in a row, up to today (or up to yesterday when today is not signed yet). */
    int streak(User user) {
        LocalDate day = user.signDays.contains(today()) ? today() : today().minusDays(1);
        int n = 0;
        while (user.signDays.contains(day)) {
            n++;
            day = day.minusDays(1);
        }
        return n;
    }

    boolean done(User user, String mark, String period) {
        return period.equals(user.marks.get(mark));
    }

    // ---- reading and buying

    boolean canRead(User user, Book book, Chapter chapter) {
        return book.isFree(chapter) || user.bought.contains(book.id + ":*")
                || user.bought.contains(book.id + ":" + chapter.num);
    }

    List<Chapter> unbought(User user, Book book, int fromNum) {
        List<Chapter> list = new ArrayList<>();
        for (Chapter chapter : book.chapters) {
            if (chapter.num >= fromNum && !canRead(user, book, chapter)) {
                list.add(chapter);
            }
        }
        return list;
    }

    /** Takes the price from the vouchers first, then from the tadou; false (nothing taken) when they fall short. */
    boolean spend(User user, int price) {
        if (price < 0 || user.tadou + user.taquan < price) {
            return false;
        }
        int fromTaquan = Math.min(user.taquan, price);
        user.taquan -= fromTaquan;
        user.tadou -= price - fromTaquan;
        user.vipExp += price - fromTaquan;
        return true;
    }

    void buy(User user, Book book, List<Chapter> chapters) {
        for (Chapter chapter : chapters) {
            user.bought.add(book.id + ":" + chapter.num);
            book.sales.add(now());
        }
    }

    /** Counts a chapter read: the book's popularity, the reader's reading time today and this week, and chapters this week. */
    void recordRead(User user, Book book, Chapter chapter) {
        long now = now();
        book.views.add(now);
        String day = today().toString();
        if (!day.equals(user.readDay)) {
            user.readDay = day;
            user.readMs = 0;
            user.lastReadAt = now;
        }
        long read = Math.min(now - user.lastReadAt, 10 * MINUTE);
        user.readMs += read;
        user.lastReadAt = now;
        String week = weekKey(today());
        if (!week.equals(user.readWeek)) {
            user.readWeek = week;
            user.weekChapters = 0;
            user.weekMs = 0;
        }
        user.weekChapters++;
        user.weekMs += read;
        int[] progress = user.shelf.get(book.id);
        if (progress != null) {
            progress[0] = chapter.num;
        }
    }

    /** The download token of a chapter file for a user; the file is served only while the user may read it. */
    String fileToken(User user, Book book, Chapter chapter) {
        String key = user.name + "|" + book.id + "|" + chapter.num;
        String token = tokenOf.get(key);
        if (token == null) {
            token = hex(12);
            tokenOf.put(key, token);
            fileTokens.put(token, new String[]{user.name, book.id, String.valueOf(chapter.num)});
        }
        return token;
    }

    // ---- files

    /**
     * A chapter file as the reader reads it (.TDZ): two unused 4-byte fields, an 8-byte length and a
     * check block of that length (the MD5 of the text), 8 unused bytes, an 8-byte read-buffer size,
     * then the text as gzip-compressed UTF-16LE.
     */
    static byte[] tdz(String text) {
        try {
            byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
            byte[] check = MessageDigest.getInstance("MD5").digest(utf16);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[8]);
            out.write(le64(check.length));
            out.write(check);
            out.write(new byte[8]);
            out.write(le64(4096));
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(utf16);
            }
            out.write(zipped.toByteArray());
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] le64(long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (value >>> (8 * i));
        }
        return b;
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of one colour (0xRRGGBB), for covers and the red packet pictures. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                idat.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            ihdr.write(be32(width));
            ihdr.write(be32(height));
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws Exception {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(be32(body.length));
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.write(be32((int) crc.getValue()));
    }

    private static byte[] be32(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
