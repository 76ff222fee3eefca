// Part of the stand-in of the app's server: the bookstore: search, categories, rankings, the community pages and the story page.
package com.tallatix.server;

import com.tallatix.server.AppServer.Raw;
import com.tallatix.server.AppServer.Req;
import com.tallatix.server.AppServer.Style;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.tallatix.server.AppServer.m;

final class StoreApi {
    private static final int PAGE = 10;
    /** Search types of the app: 1 author, 2 tag, 3 words, 5 category. */
    private static final int AUTHOR = 1;
    private static final int TAG = 2;
    private static final int WORDS = 3;
    private static final int CATEGORY = 5;

    private StoreApi() {
    }

    static void register(AppServer s) {
        s.add("/api/search/hotWords", Style.RESULT, r -> {
            List<Object> tags = new ArrayList<>();
            for (String word : hotWords(r.data, 8)) {
                tags.add(m("name", word, "type", WORDS));
            }
            return tags;
        });
        s.add("/api/search/tips", Style.RESULT, StoreApi::tips);
        s.add("/api/search/books", Style.RESULT, StoreApi::search);
        s.add("/api/category/books", Style.RESULT, StoreApi::category);
        s.add("/api/ranking/list", Style.RESULT, StoreApi::ranking);
        s.add("/api/yutang/bar", Style.RESULT, r -> m("bookbarDomain", r.base,
                "buttons", Arrays.asList(button("1", "书荒求助", r.base + "/android/yutang/?tab=ask", "1"),
                        button("2", "书友书评", r.base + "/android/yutang/?tab=comment", "1")),
                // the page addresses are paths: the app puts the bookbar domain before them
                "isHadMessage", 0, "questionUrl", "/android/yutang/ask/",
                "answerUrl", "/android/yutang/answer/", "messageUrl", "/android/yutang/message/",
                "myUrl", "/android/yutang/my/", "questionScreen", false, "answerScreen", false,
                "messageScreen", false, "myScreen", false));
        s.add("/api/yutang/search", Style.RESULT, StoreApi::community);
        s.add("/api/yutang/hotWords", Style.RESULT, r -> m("hotWords", hotWords(r.data, 6)));
        s.add("/api/yutang/openStatus", Style.RESULT, r -> m("qualified", r.need().registered ? 1 : 0));
        s.add("/api/yutang/questionQualified", Style.RESULT, r -> m("qualified", r.need().registered ? 1 : 0));
        s.add("/api/yutang/hobbyLabels", Style.RESULT, StoreApi::hobbyLabels);
        s.add("/android/story/", Style.RAW, StoreApi::storyPage);
    }

    /** The story tab's page (the config's navigationUrl): the books with their intros, each linking to its page. */
    private static Raw storyPage(Req r) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>故事</title>"
                + "</head><body>");
        for (Data.Book book : r.data.books.values()) {
            html.append("<p><a href=\"tadu:bookinfo/").append(book.id).append("\">").append(book.name)
                    .append("</a> ").append(book.author).append("<br>").append(book.intro).append("</p>");
        }
        return new Raw(200, "text/html; charset=UTF-8", html.append("</body></html>").toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> button(String id, String name, String url, String type) {
        return m("id", id, "name", name, "url", url, "type", type);
    }

    /** The most searched words, then the names of the most read books. */
    static List<String> hotWords(Data d, int count) {
        Set<String> words = new LinkedHashSet<>();
        List<Map.Entry<String, Integer>> searched = new ArrayList<>(d.searches.entrySet());
        searched.sort((a, b) -> b.getValue() - a.getValue());
        for (Map.Entry<String, Integer> entry : searched) {
            words.add(entry.getKey());
        }
        for (Data.Book book : sorted(d, "manHot", 0)) {
            words.add(book.name);
        }
        List<String> list = new ArrayList<>(words);
        return list.subList(0, Math.min(count, list.size()));
    }

    private static Object tips(Req r) {
        String keyword = r.p("keyword");
        Set<String> seen = new LinkedHashSet<>();
        List<Object> tips = new ArrayList<>();
        if (keyword.isEmpty()) {
            return tips;
        }
        for (Data.Book book : r.data.books.values()) {
            if (book.author.contains(keyword) && seen.add("1" + book.author)) {
                tips.add(m("name", book.author, "type", AUTHOR));
            }
            for (String tag : book.tags.split(",")) {
                if (tag.contains(keyword) && seen.add("2" + tag)) {
                    tips.add(m("name", tag, "type", TAG));
                }
            }
            if (book.name.contains(keyword) && seen.add("3" + book.name)) {
                tips.add(m("name", book.name, "type", WORDS));
            }
        }
        for (String name : r.data.categories.values()) {
            if (name.contains(keyword) && seen.add("5" + name)) {
                tips.add(m("name", name, "type", CATEGORY));
            }
        }
        return tips;
    }

    static boolean found(Data.Book book, String keyword, int type) {
        switch (type) {
            case AUTHOR:
                return book.author.contains(keyword);
            case TAG:
                return Arrays.asList(book.tags.split(",")).contains(keyword);
            case CATEGORY:
                return keyword.equals(book.categoryName) || keyword.equals(book.subName);
            default:
                return book.name.contains(keyword) || book.author.contains(keyword);
        }
    }

    static Map<String, Object> searchBook(Req r, Data.Book book) {
        return m("bookId", book.id, "name", book.name, "picUrl", BookApi.cover(r, book), "author", book.author,
                "description", book.intro, "pop", BookApi.views(book, 0) + "人气", "categoryName", book.categoryName,
                "categoryNextName", book.subName, "countOfChars", book.chars() + "字",
                "bookDetailUrl", BookApi.detailUrl(r, book), "status", book.serial ? 0 : 1);
    }

    /** Books by name or author (type 3), author (1), tag (2) or category (5); words that find books are counted for the hot list. */
    private static Object search(Req r) {
        String keyword = r.p("keyword");
        int type = r.i("type", WORDS);
        int page = Math.max(1, r.i("pageNo", 1));
        List<Data.Book> hits = new ArrayList<>();
        if (!keyword.isEmpty()) {
            for (Data.Book book : r.data.books.values()) {
                if (found(book, keyword, type)) {
                    hits.add(book);
                }
            }
        }
        if (page == 1 && type == WORDS && !hits.isEmpty()) {
            r.data.searches.merge(keyword, 1, Integer::sum);
        }
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i < Math.min(hits.size(), page * PAGE); i++) {
            list.add(searchBook(r, hits.get(i)));
        }
        List<Object> hot = new ArrayList<>();
        if (hits.isEmpty()) {
            for (Data.Book book : sorted(r.data, "manHot", 0)) {
                if (hot.size() < 3) {
                    hot.add(searchBook(r, book));
                }
            }
        }
        return m("type", type, "rowCount", hits.size(), "nextPageNum", page + 1, "hasNextPage", page * PAGE < hits.size(),
                "bookList", list, "hotSearchBookList", hot);
    }

    private static Object category(Req r) {
        String id = r.p("categoryId");
        int page = Math.max(1, r.i("pageNo", 1));
        List<Data.Book> books = new ArrayList<>();
        for (Data.Book book : sorted(r.data, "manHot", 0)) {
            if (id.equals(book.categoryId) || id.equals(book.subId)) {
                books.add(book);
            }
        }
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i < Math.min(books.size(), page * PAGE); i++) {
            Data.Book book = books.get(i);
            list.add(m("title", book.name, "authors", book.author, "intro", book.intro,
                    "coverImage", BookApi.cover(r, book), "secondCategory", book.categoryName,
                    "thirdCategory", book.subName, "numOfChars", String.valueOf(book.chars()),
                    "readingRate", book.rate, "limitFree", book.free ? 1 : 0, "url", BookApi.detailUrl(r, book)));
        }
        return m("page", page, "sumPage", (books.size() + PAGE - 1) / PAGE, "bookList", list);
    }

    /**
     * The books in ranking order: manHot and popularity by views since the time given, manNew by
     * creation, manPraised by likes and comments, sale by purchases since the time given.
     */
    static List<Data.Book> sorted(Data d, String key, long since) {
        List<Data.Book> books = new ArrayList<>(d.books.values());
        Comparator<Data.Book> order;
        switch (key) {
            case "manNew":
                order = Comparator.comparingLong(b -> -b.created);
                break;
            case "manPraised":
                order = Comparator.comparingInt(b -> -praise(d, b));
                break;
            case "sale":
                order = Comparator.comparingInt(b -> -b.count(b.sales, since));
                break;
            default:
                order = Comparator.comparingInt(b -> -BookApi.views(b, since));
                break;
        }
        books.sort(order);
        return books;
    }

    private static int praise(Data d, Data.Book book) {
        int n = 0;
        for (Data.Comment comment : BookApi.commentsOf(d, book.id)) {
            n += 1 + comment.zans.size();
        }
        return n;
    }

    /** Type 98 is the boys' list, 122 the girls', 79 published books and 270 anime-style (none here); id a category. */
    private static Object ranking(Req r) {
        Data d = r.data;
        String key = r.p("key");
        long since = "week".equals(r.p("rankingKey")) ? d.now() - 7 * Data.DAY
                : "month".equals(r.p("rankingKey")) ? d.now() - 30 * Data.DAY : 0;
        int type = r.i("type", 98);
        String id = r.p("id");
        List<Data.Book> books = new ArrayList<>();
        for (Data.Book book : sorted(d, key, since)) {
            boolean channel = type == 98 ? "male".equals(book.gender) : type == 122 && "female".equals(book.gender);
            boolean inList = "wholebook".equals(key) ? !book.serial : !"free".equals(key) || book.free;
            if (channel && inList && (id.isEmpty() || id.equals(book.categoryId) || id.equals(book.subId))) {
                books.add(book);
            }
        }
        int page = Math.max(1, r.i("pageNo", 1));
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i < Math.min(books.size(), page * PAGE); i++) {
            Data.Book book = books.get(i);
            list.add(m("id", book.id, "title", book.name, "authors", book.author,
                    "coverImage", BookApi.cover(r, book), "intro", book.intro));
        }
        return m("bookList", list, "end", page * PAGE >= books.size());
    }

    /** The community search looks through the book comments. */
    private static Object community(Req r) {
        String keyword = r.p("keyword");
        int offset = Math.max(0, r.i("offset", 0));
        List<Object> docs = new ArrayList<>();
        List<Data.Comment> hits = new ArrayList<>();
        for (Data.Comment comment : r.data.comments) {
            Data.Book book = r.data.books.get(comment.bookId);
            if (!keyword.isEmpty() && (comment.content.contains(keyword) || comment.title.contains(keyword)
                    || (book != null && book.name.contains(keyword)))) {
                hits.add(comment);
            }
        }
        for (int i = offset; i < Math.min(hits.size(), offset + PAGE); i++) {
            Data.Comment comment = hits.get(i);
            Data.Book book = r.data.books.get(comment.bookId);
            docs.add(m("content", comment.title.isEmpty() ? comment.content : comment.title,
                    "answerContent", comment.content, "answerCount", comment.replies.size(),
                    "followCount", comment.zans.size(), "labels", Arrays.asList(book == null ? "" : book.name),
                    "url", r.base + "/android/book/comment/detail/?commentId=" + comment.id));
        }
        return m("communityDocss", docs, "end", offset + PAGE >= hits.size(),
                "questionUrl", r.base + "/android/yutang/ask/", "questionScreen", false, "communityScreen", false);
    }

    /**
     * The categories as hobby labels, those the user chose marked with type "1": sub-categories as genre labels, the others
     * as girl labels when all their books are for girls, else as boy labels; a POST saves the choice (ids joined by "_").
     */
    private static Object hobbyLabels(Req r) {
        Data.User u = r.need();
        if (r.post()) {
            u.hobbyLabels = r.p("labels");
            return null;
        }
        List<String> chosen = Arrays.asList(u.hobbyLabels.split("_"));
        List<Object> boys = new ArrayList<>(), girls = new ArrayList<>(), genres = new ArrayList<>();
        for (Map.Entry<String, String> category : r.data.categories.entrySet()) {
            boolean sub = false, male = false;
            for (Data.Book book : r.data.books.values()) {
                sub |= category.getKey().equals(book.subId);
                male |= category.getKey().equals(book.categoryId) && !"female".equals(book.gender);
            }
            (sub ? genres : male ? boys : girls).add(button(category.getKey(), category.getValue(), "",
                    chosen.contains(category.getKey()) || chosen.contains(category.getValue()) ? "1" : "0"));
        }
        return m("boyLabels", boys, "girlLabels", girls, "hobbyLabels", genres, "bookbarDomain", r.base);
    }
}
