// Part of the stand-in of the app's server: books, directories, chapter texts and files, covers and comments.
package com.tallatix.server;

import com.tallatix.server.AppServer.ApiError;
import com.tallatix.server.AppServer.Raw;
import com.tallatix.server.AppServer.Req;
import com.tallatix.server.AppServer.Style;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.tallatix.server.AppServer.m;

final class BookApi {
    private static final String[] BAD_WORDS = {"混蛋", "滚蛋", "去死", "垃圾作者"};
    private static final int PAGE = 10;
    private static final Map<String, byte[]> FILES = new HashMap<>();

    private BookApi() {
    }

    static void register(AppServer s) {
        s.add("/api/book/info", Style.INFO, r -> bookInfo(r, r.book(r.p("bookId")), r.user()));
        s.add("/api/book/detail", Style.RESULT, BookApi::detail);
        s.add("/api/book/directory", Style.RESP_INFO, r -> m("list", directory(r.book(r.p("bookId")), false)));
        s.add("/api/book/chapters", Style.RESULT, r -> m("chapters",
                directory(r.book(r.p("bookId")), "desc".equalsIgnoreCase(r.p("sort")))));
        s.add("/api/chapter/text", Style.INFO, r -> text(r, true));
        s.add("/api/chapter/preview", Style.INFO, r -> text(r, false));
        s.add("/api/chapter/free", Style.INFO, BookApi::canRead);
        s.add("/api/chapter/updates", Style.RESULT, BookApi::updates);
        s.add("/api/book/endPage", Style.RESULT, BookApi::endPage);
        s.add("/api/comment/list", Style.RESULT, r -> {
            // nextPageNo is the first page the book detail did not carry; page counts on from it
            Data.Book book = r.book(r.p("bookId"));
            return comments(r, book, Math.max(1, r.i("page", 1)) + Math.max(0, r.i("nextPageNo", 1) - 1));
        });
        s.add("/api/comment/add", Style.RESULT, r -> {
            addComment(r, r.p("chapterId"), r.p("title"), r.p("content"), "discordTitle", "discordContent");
            return m();
        });
        s.add("/api/book/comment", Style.INFO, r -> {
            addComment(r, "", "", r.p("content"), null, "content");
            return m("content", r.p("content"));
        });
        s.add("/api/book/comment/reply", Style.INFO, BookApi::reply);
        s.add("/api/comment/zan", Style.RESULT, BookApi::zan);
        s.add("/api/book/notifyEditor", Style.RESULT, r -> {
            r.need();
            r.book(r.p("bookId")).urges++;
            return null;
        });
        s.add("/api/share/info", Style.RESULT, r -> {
            Data.Book book = r.book(r.p("bookId"));
            // the app reads the share text from the message of a code 200 answer
            throw new ApiError(200, "《" + book.name + "》" + book.author + "：" + book.intro);
        });
        s.add("/files/chapter/*", Style.RAW, BookApi::chapterFile);
        s.add("/files/cover/*", Style.RAW, r -> {
            String name = r.path.substring(r.path.lastIndexOf('/') + 1);
            Data.Book book = r.data.books.get(name.replace(".png", ""));
            if (book == null) {
                throw new ApiError(404, "no such cover");
            }
            return new Raw(200, "image/png", file("cover:" + book.id, () -> Data.png(120, 160, book.color)));
        });
    }

    interface Maker {
        byte[] make();
    }

    static synchronized byte[] file(String key, Maker maker) {
        byte[] bytes = FILES.get(key);
        if (bytes == null) {
            bytes = maker.make();
            FILES.put(key, bytes);
        }
        return bytes;
    }

    static String cover(Req r, Data.Book book) {
        return r.base + "/files/cover/" + book.id + ".png";
    }

    static String detailUrl(Req r, Data.Book book) {
        return r.base + "/android/book/info/?type=1&bookId=" + book.id;
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    static int views(Data.Book book, long since) {
        return book.baseViews + book.count(book.views, since);
    }

    /** The book as BookInfo carries it, with the user's reading progress when it is on the user's shelf. */
    static Map<String, Object> bookInfo(Req r, Data.Book book, Data.User u) {
        int[] progress = u == null ? null : u.shelf.get(book.id);
        Data.Chapter at = book.chapter(progress == null ? 1 : Math.max(1, progress[0]));
        String cover = cover(r, book);
        return m("bookId", book.id, "bookName", book.name, "bookAuthor", book.author, "classify", book.categoryName,
                "bookTotalSize", book.chars(), "chapterTotalSize", book.chapters.size(), "bookCoverPageUrl", cover,
                "bookCoverPicUrl", cover, "bookStatus", !book.serial, "isSerial", book.serial, "isSingleBook", false,
                "lineText", book.intro, "canRead", 1, "bookCopyrightOwner", "示例书城",
                "updataChaperTime", book.last().updated, "timeStamp", String.valueOf(book.last().updated),
                "chapterInfo", m("bookID", book.id, "chapterId", at.id, "chapterNum", progress == null ? 0 : progress[0],
                        "chapterName", at.title, "bookOffset", progress == null ? 0 : progress[1], "chapterOffset", 0));
    }

    static List<Object> directory(Data.Book book, boolean descending) {
        List<Object> list = new ArrayList<>();
        for (Data.Chapter chapter : book.chapters) {
            list.add(m("chapterId", chapter.id, "chapterNum", chapter.num, "chapterName", chapter.title));
        }
        if (descending) {
            Collections.reverse(list);
        }
        return list;
    }

    /** The chapter asked for: by its id when that belongs to the book, else by number (0 is the first). */
    static Data.Chapter resolve(Req r, Data.Book book) {
        Data.Chapter byId = book.byId(r.p("chapterId"));
        int num = r.i("chapterNum", 0);
        if (byId != null && (num <= 0 || byId.num == num)) {
            return byId;
        }
        return book.chapter(num <= 0 ? 1 : num);
    }

    static Map<String, Object> chapterInfo(Req r, Data.User u, Data.Book book, Data.Chapter chapter) {
        boolean readable = r.data.canRead(u, book, chapter);
        int price = book.priceOf(chapter);
        String url = "";
        String md5 = "";
        if (readable) {
            url = r.base + "/files/chapter/" + r.data.fileToken(u, book, chapter) + ".TDZ";
            md5 = Data.md5(tdz(book, chapter));
        }
        return m("bookID", book.id, "chapterId", chapter.id, "chapterNum", chapter.num, "chapterName", chapter.title,
                "bookOffset", 0, "chapterOffset", r.i("chapterOffset", 0), "size", chapter.text.length(),
                "chapterType", readable ? 0 : 2, "chapterUrl", url, "isFree", book.isFree(chapter) ? 1 : 0,
                "freeEndTime", 0L, "resourceUrl", "", "resourceType", 0, "md5", md5, "price", String.valueOf(price),
                "costprice", String.valueOf(price), "accountTadou", String.valueOf(u.tadou),
                "accountTaquan", String.valueOf(u.taquan), "needRecharge", u.tadou + u.taquan < price ? 1 : 0,
                "showVipFlag", 0, "vipPrice", 0, "isLastChapter", chapter == book.last() ? 1 : 0,
                "userStatus", u.registered ? 1 : 0, "isOnlyWhole", 0, "wholePrice", book.wholePrice,
                "onlyWholePrice", book.wholePrice);
    }

    static byte[] tdz(Data.Book book, Data.Chapter chapter) {
        return file("chapter:" + chapter.id + ":" + chapter.updated, () -> Data.tdz(chapter.text));
    }

    /**
     * A chapter to read: 100 with its file link when the user may read it, 149 with its price (a buy
     * page, chapterType 2) when it must be bought, 121 past the last chapter.
     */
    private static Object text(Req r, boolean reading) {
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        Data.Chapter chapter = resolve(r, book);
        if (chapter == null) {
            throw new ApiError(121, book.serial ? "已是最新章节，作者正在努力更新" : "全书完",
                    m("bookInfo", bookInfo(r, book, u), "bookEndInfo", book.serial ? "未完待续" : "全书完"));
        }
        Data.Chapter prev = book.chapter(chapter.num - 1);
        Data.Chapter next = book.chapter(chapter.num + 1);
        Map<String, Object> answer = m("bookInfo", bookInfo(r, book, u), "chapterInfo", chapterInfo(r, u, book, chapter),
                "preChapterID", prev == null ? "" : prev.id, "nextChapterID", next == null ? "" : next.id,
                "chapterPreAdURL", "", "chapterEndAdURL", "", "adID", "", "isCleanAD", true,
                "bookEndInfo", next == null ? (book.serial ? "未完待续" : "全书完") : "");
        if (!r.data.canRead(u, book, chapter)) {
            throw new ApiError(149, "本章为付费章节，购买后即可阅读", answer);
        }
        if (reading) {
            r.data.recordRead(u, book, chapter);
        }
        return answer;
    }

    private static Object canRead(Req r) {
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        Data.Chapter chapter = resolve(r, book);
        if (chapter == null) {
            throw new ApiError(121, "章节不存在");
        }
        return m("chapterInfo", chapterInfo(r, u, book, chapter), "canRead", r.data.canRead(u, book, chapter) ? 1 : 0,
                "freeEndTime", 0L);
    }

    /** The .TDZ file of a chapter, for the token the user was given, while the user may still read it. */
    private static Object chapterFile(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".TDZ", "");
        String[] grant = r.data.fileTokens.get(name);
        Data.User u = grant == null ? null : r.data.users.get(grant[0]);
        Data.Book book = grant == null ? null : r.data.books.get(grant[1]);
        Data.Chapter chapter = book == null ? null : book.chapter(Integer.parseInt(grant[2]));
        if (u == null || chapter == null) {
            throw new ApiError(404, "no such chapter file");
        }
        if (!r.data.canRead(u, book, chapter)) {
            throw new ApiError(403, "chapter not bought");
        }
        return new Raw(200, "application/octet-stream", tdz(book, chapter));
    }

    private static Object updates(Req r) {
        Data.Book book = r.book(r.p("bookId"));
        long since = r.l("pullDate", 0);
        List<Object> changes = new ArrayList<>();
        for (Data.Chapter chapter : book.chapters) {
            if (chapter.updated > since) {
                changes.add(m("bookId", book.id, "partId", chapter.num));
            }
        }
        return m("chapterChange", m("pullDate", r.data.now(), "deleteAllChapterCache", false, "chapterChanges", changes));
    }

    static Map<String, Object> shortBook(Req r, Data.Book book) {
        return m("bookId", book.id, "title", book.name, "authors", book.author, "coverImage", cover(r, book),
                "intro", book.intro);
    }

    static List<Object> similar(Req r, Data.Book book) {
        List<Object> list = new ArrayList<>();
        for (Data.Book other : r.data.books.values()) {
            if (other != book && other.categoryId.equals(book.categoryId)) {
                list.add(shortBook(r, other));
            }
        }
        return list;
    }

    static List<Object> byAuthor(Req r, Data.Book book) {
        List<Object> list = new ArrayList<>();
        for (Data.Book other : r.data.books.values()) {
            if (other != book && other.author.equals(book.author)) {
                list.add(shortBook(r, other));
            }
        }
        return list;
    }

    static List<Object> listsWith(Req r, Data.Book book) {
        List<Object> list = new ArrayList<>();
        for (Data.BookList bookList : r.data.bookLists) {
            if (bookList.bookIds.contains(book.id)) {
                list.add(ShelfApi.bookList(r, bookList));
            }
        }
        return list;
    }

    static List<Data.Comment> commentsOf(Data d, String bookId) {
        List<Data.Comment> list = new ArrayList<>();
        for (Data.Comment comment : d.comments) {
            if (comment.bookId.equals(bookId)) {
                list.add(comment);
            }
        }
        list.sort((a, b) -> a.top != b.top ? (a.top ? -1 : 1) : Long.compare(b.time, a.time));
        return list;
    }

    static Map<String, Object> comment(Req r, Data.Comment c, Data.User u) {
        return m("commentId", String.valueOf(c.id), "commentTitle", c.title, "comment", c.content, "nickname", c.nick,
                "userHeadImage", "", "submitDate", date(c.time), "replyCount", c.replies.size(),
                "zanCount", c.zans.size(), "zanStatus", u != null && c.zans.contains(u.name), "author", false,
                "top", c.top, "highLight", c.zans.size() >= 10, "tip", c.tip,
                "detailUrl", r.base + "/android/book/comment/detail/?commentId=" + c.id);
    }

    static Map<String, Object> comments(Req r, Data.Book book, int page) {
        List<Data.Comment> all = commentsOf(r.data, book.id);
        List<Object> list = new ArrayList<>();
        Data.User u = r.user();
        for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) {
            list.add(comment(r, all.get(i), u));
        }
        return m("commentList", list, "hasNext", page * PAGE < all.size(),
                "commentUrl", r.base + "/android/book/comment/?bookId=" + book.id);
    }

    private static Object detail(Req r) {
        Data d = r.data;
        Data.Book book = r.book(r.p("bookId"));
        book.views.add(d.now());
        Data.User u = r.user();
        int page = Math.max(1, r.i("pageNo", 1));
        Map<String, Object> comments = comments(r, book, page);
        Data.Chapter last = book.last();
        int commentCount = commentsOf(d, book.id).size();
        Map<String, Object> info = m("id", book.id, "title", book.name, "authors", book.author, "authorUrl", "",
                "coverImage", cover(r, book), "intro", book.intro, "copyrightOwner", "示例书城",
                "categoryId", book.categoryId, "categoryName", book.categoryName, "categoryNextId", book.subId,
                "categoryNextName", book.subName, "numOfChars", String.valueOf(book.chars()),
                "totalView", String.valueOf(views(book, 0)), "readingRate", book.rate,
                "commentCount", String.valueOf(commentCount), "commentMore", commentCount > PAGE,
                "commentUrl", comments.get("commentUrl"), "tipUrl", "", "hbookDetailUrl", detailUrl(r, book),
                "price", book.price, "wholePrice", book.wholePrice, "onlyWholePrice", book.wholePrice,
                "bookPartsCount", book.chapters.size(), "newPartId", last.id, "newPartNum", last.num,
                "newPartTitle", last.title, "newPartUpdateDate", date(last.updated),
                "newPartIsCharge", !book.isFree(last), "serial", book.serial, "whole", book.wholePrice > 0,
                "free", book.free, "special", false);
        return m("bookInfo", info, "commentList", comments.get("commentList"), "similarBooks", similar(r, book),
                "authorOtherBooks", byAuthor(r, book), "relatedBooksList", listsWith(r, book), "isOnlyWhole", 0,
                "nextPageNO", page + 1, "hasNextPage", comments.get("hasNext"),
                "binding", u != null && !u.phone.isEmpty(), "level", true);
    }

    private static Object endPage(Req r) {
        Data.Book book = r.book(r.p("bookId"));
        return m("serial", book.serial, "tipUrl", "",
                "ms", m("msTitle", book.serial ? "作者正在努力更新中" : "全书完", "msUrl", ""),
                "commentInfo", comments(r, book, 1), "communityInfo", new ArrayList<>(),
                "authorOtherBooks", byAuthor(r, book), "similarBooks", similar(r, book),
                "relatedBooksList", listsWith(r, book), "hasNextPage", false);
    }

    static String clean(String text) {
        for (String word : BAD_WORDS) {
            StringBuilder stars = new StringBuilder();
            for (int i = 0; i < word.length(); i++) {
                stars.append('*');
            }
            text = text.replace(word, stars.toString());
        }
        return text;
    }

    /** Comments need an account with a bound phone and a text; words not allowed send it back masked (142). */
    private static void addComment(Req r, String chapterId, String title, String content, String titleKey,
                                   String contentKey) {
        Data d = r.data;
        Data.User u = r.account(101, "请先登录后再发表书评");
        if (u.phone.isEmpty()) {
            throw new ApiError(101, "请先绑定手机号再发表书评");
        }
        Data.Book book = r.book(r.p("bookId"));
        if (content.isEmpty()) {
            throw new ApiError(101, "内容不能为空");
        }
        if (content.length() > 2000 || title.length() > 50) {
            throw new ApiError(101, "书评太长了");
        }
        if (!clean(content).equals(content) || !clean(title).equals(title)) {
            throw new ApiError(142, "内容包含不当词语，已替换为*", titleKey == null ? m(contentKey, clean(content))
                    : m(titleKey, clean(title), contentKey, clean(content)));
        }
        d.comments.add(new Data.Comment(d.nextCommentId++, book.id, chapterId, u.name, u.nick, title, content,
                d.now(), false));
    }

    private static Data.Comment findComment(Req r) {
        for (Data.Comment comment : r.data.comments) {
            if (String.valueOf(comment.id).equals(r.p("commentId")) && comment.bookId.equals(r.p("bookId"))) {
                return comment;
            }
        }
        throw new ApiError(101, "书评不存在");
    }

    private static Object reply(Req r) {
        Data.User u = r.account(101, "请先登录后再回复");
        Data.Comment comment = findComment(r);
        String content = r.p("content");
        if (content.isEmpty()) {
            throw new ApiError(101, "内容不能为空");
        }
        if (!clean(content).equals(content)) {
            throw new ApiError(142, "内容包含不当词语，已替换为*", m("childCommentText", clean(content)));
        }
        comment.replies.add(u.nick + "：" + content);
        return m("childCommentText", content);
    }

    private static Object zan(Req r) {
        Data.User u = r.need();
        Data.Comment comment = findComment(r);
        if (r.i("zanStatus", 1) == 1) {
            comment.zans.add(u.name);
        } else {
            comment.zans.remove(u.name);
        }
        return null;
    }
}
