// Part of the stand-in of the app's server: the user's bookshelf (added books, backups, reading progress) and the shared book lists.
package com.tallatix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallatix.server.AppServer.ApiError;
import com.tallatix.server.AppServer.Req;
import com.tallatix.server.AppServer.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.tallatix.server.AppServer.m;

final class ShelfApi {
    /** The books a new user's shelf starts with. */
    private static final String[] PRESET = {"1001", "1002"};
    private static final int PAGE = 10;

    private ShelfApi() {
    }

    static void register(AppServer s) {
        s.add("/api/bookshelf/add", Style.INFO, ShelfApi::add);
        s.add("/api/bookshelf/updates", Style.RESP_INFO, ShelfApi::updates);
        s.add("/api/bookshelf/preset", Style.RESULT, ShelfApi::shelf);
        s.add("/api/bean/cloudBookShelf", Style.BEAN, ShelfApi::backup);
        s.add("/api/bookList/categories", Style.RESULT, r -> {
            List<Object> labels = new ArrayList<>();
            for (Map.Entry<Integer, String> label : r.data.listLabels.entrySet()) {
                labels.add(m("id", label.getKey(), "name", label.getValue()));
            }
            return m("labels", labels);
        });
        s.add("/api/bookList/list", Style.RESULT, r -> lists(r, r.i("labelId", 0), r.i("sortType", 0) == 0, "", null));
        s.add("/api/bookList/preferred", Style.RESULT, r -> lists(r, 0, false, "", null));
        s.add("/api/bookList/search", Style.RESULT, r -> lists(r, 0, false, r.p("keyword"), null));
        s.add("/api/bookList/mine", Style.RESULT, r -> lists(r, 0, true, "", r.need().name));
    }

    private static Object add(Req r) {
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        if (!u.shelf.containsKey(book.id)) {
            u.shelf.put(book.id, new int[]{0, 0});
        }
        u.marks.put("shelf", "once");
        return BookApi.bookInfo(r, book, u);
    }

    /** The latest state (chapter count, last update) of the books named, "id|id|...". */
    private static Object updates(Req r) {
        Data.User u = r.user();
        List<Object> list = new ArrayList<>();
        for (String id : r.list("bookIds")) {
            Data.Book book = r.data.books.get(id);
            if (book != null) {
                list.add(BookApi.bookInfo(r, book, u));
            }
        }
        return m("list", list);
    }

    /**
     * The user's shelf as the server keeps it; an empty shelf gets the preset books first. Before
     * the app has a session (first launch) it gets the preset books alone.
     */
    private static Object shelf(Req r) {
        Data.User u = r.user();
        if (u != null && u.shelf.isEmpty()) {
            for (String id : PRESET) {
                u.shelf.put(id, new int[]{0, 0});
            }
        }
        List<Object> books = new ArrayList<>();
        for (String id : u == null ? Arrays.asList(PRESET) : u.shelf.keySet()) {
            Data.Book book = r.data.books.get(id);
            if (book != null) {
                books.add(BookApi.bookInfo(r, book, u));
            }
        }
        return m("booksInfo", books);
    }

    /** A shelf backup: {"cloudBookShelfList":[{bookId, readPartNum, bookOffset, backupTime}]}, merged in. */
    private static Object backup(Req r) {
        Data.User u = r.need();
        JsonArray list;
        try {
            JsonObject root = JsonParser.parseString(r.p("cloudBookShelfList")).getAsJsonObject();
            list = root.getAsJsonArray("cloudBookShelfList");
        } catch (RuntimeException e) {
            throw new ApiError(101, "书架数据格式错误");
        }
        if (list == null) {
            throw new ApiError(101, "书架数据格式错误");
        }
        for (JsonElement element : list) {
            JsonObject entry = element.getAsJsonObject();
            String id = entry.has("bookId") ? entry.get("bookId").getAsString() : "";
            if (r.data.books.containsKey(id)) {
                int chapter = entry.has("readPartNum") ? entry.get("readPartNum").getAsInt() : 0;
                int offset = entry.has("bookOffset") ? entry.get("bookOffset").getAsInt() : 0;
                u.shelf.put(id, new int[]{chapter, offset});
            }
        }
        return m();
    }

    /** A book list as BookEndRelatedBooksInfo carries it. */
    static Map<String, Object> bookList(Req r, Data.BookList list) {
        List<Object> covers = new ArrayList<>();
        String firstTitle = "";
        for (String id : list.bookIds) {
            Data.Book book = r.data.books.get(id);
            if (book != null) {
                covers.add(BookApi.cover(r, book));
                if (firstTitle.isEmpty()) {
                    firstTitle = book.name;
                }
            }
        }
        return m("id", String.valueOf(list.id), "title", list.title,
                "coverImage", covers.isEmpty() ? "" : covers.get(0), "recommendation", list.recommendation,
                "favoritesCount", list.favorites, "bookCount", list.bookIds.size(),
                "detailUrl", r.base + "/android/booklist/?id=" + list.id, "bookTitle", firstTitle,
                "bookCoverImageList", covers);
    }

    private static boolean matches(Data d, Data.BookList list, String keyword) {
        if (keyword.isEmpty() || list.title.contains(keyword) || list.recommendation.contains(keyword)) {
            return true;
        }
        for (String id : list.bookIds) {
            Data.Book book = d.books.get(id);
            if (book != null && (book.name.contains(keyword) || book.author.contains(keyword))) {
                return true;
            }
        }
        return false;
    }

    private static Object lists(Req r, int labelId, boolean newest, String keyword, String owner) {
        List<Data.BookList> found = new ArrayList<>();
        for (Data.BookList list : r.data.bookLists) {
            if ((labelId == 0 || list.labelId == labelId) && (owner == null || owner.equals(list.owner))
                    && matches(r.data, list, keyword)) {
                found.add(list);
            }
        }
        if (newest) {
            found.sort((a, b) -> Long.compare(b.created, a.created));
        } else {
            found.sort((a, b) -> b.favorites - a.favorites);
        }
        int page = Math.max(1, r.i("pageNo", 1));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            if (i >= (page - 1) * PAGE && i < page * PAGE) {
                out.add(bookList(r, found.get(i)));
            }
        }
        return m("selectedBooks", out, "hasNextPage", page * PAGE < found.size(), "count", found.size(),
                "selectedBookCount", found.size());
    }
}
