// Part of the stand-in of the app's server: prices, balances and purchases of chapters and books, the reader's fonts; the billing calls answer unpaid.
package com.tallatix.server;

import com.tallatix.server.AppServer.ApiError;
import com.tallatix.server.AppServer.Raw;
import com.tallatix.server.AppServer.Req;
import com.tallatix.server.AppServer.Style;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tallatix.server.AppServer.m;

/**
 * Everything is paid from the balance the server keeps (vouchers first, then tadou); a purchase the
 * balance does not cover is refused (141). No call adds money: the payment channels answer unpaid.
 */
final class PayApi {
    private PayApi() {
    }

    static void register(AppServer s) {
        s.add("/api/chapter/subscribe", Style.INFO, PayApi::buyChapter);
        s.add("/api/book/purchase", Style.INFO, r -> buyBook(r, false));
        s.add("/api/book/buyWhole", Style.INFO, r -> buyBook(r, true));
        s.add("/api/book/wholeBuy", Style.RESULT, PayApi::wholeBookOffer);
        s.add("/api/bulkBuy/info", Style.RESULT, PayApi::bulkOffer);
        s.add("/api/bulkBuy/price", Style.RESULT, PayApi::bulkPrice);
        s.add("/api/bulkBuy/buy", Style.RESULT, r -> bulkBuy(r, r.p("bookId")));
        s.add("/api/bean/bookBulkBuyInfo", Style.BEAN, r -> bulkBuy(r, r.p("bookId")));
        s.add("/api/batchDownload/list", Style.RESULT, PayApi::batchList);
        s.add("/api/batchDownload/free", Style.RESULT, PayApi::batchFree);
        s.add("/api/batchDownload/pay", Style.RESULT, r -> batchPay(r, r.p("bookId")));
        s.add("/api/bean/batchDownloadCheckPay", Style.BEAN, r -> batchPay(r, r.p("book_id")));
        s.add("/api/pay/wechat/order", Style.INFO, r -> {
            throw new ApiError(101, "暂不支持微信支付");
        });
        s.add("/api/bean/qQPayResult", Style.BEAN, r -> {
            throw new ApiError(101, "暂不支持QQ钱包支付");
        });
        s.add("/api/bean/tipAdd", Style.BEAN, PayApi::tip);
        s.add("/api/font/list", Style.RESULT, PayApi::fonts);
        s.add("/api/font/buy", Style.RESULT, r -> {
            r.need();
            if (!r.data.fonts.containsKey(r.p("fontId"))) {
                throw new ApiError(101, "字体不存在");
            }
            return fonts(r);
        });
        s.add("/files/font/*", Style.RAW, r -> {
            for (Data.Font font : r.data.fonts.values()) {
                if (r.path.endsWith("/" + font.file + ".ttf")) {
                    return new Raw(200, "font/ttf", fontFile(font));
                }
            }
            throw new ApiError(404, "no such font");
        });
    }

    /** The fonts as the app's SettingFontModel reads them: all free (isCharged 0), with a placeholder preview. */
    private static Object fonts(Req r) {
        List<Object> fonts = new ArrayList<>();
        for (Data.Font font : r.data.fonts.values()) {
            fonts.add(m("fontId", font.id, "name", font.name, "image", r.base + "/files/img/font-" + font.id + ".png",
                    "url", r.base + "/files/font/" + font.file + ".ttf", "fileLength", fontFile(font).length,
                    "price", 0, "sale", 0, "isCharged", 0, "hashFontName", font.file));
        }
        return m("fontList", fonts);
    }

    private static byte[] fontFile(Data.Font font) {
        return BookApi.file("font:" + font.file, () -> {
            try (InputStream in = PayApi.class.getResourceAsStream("fonts/" + font.file + ".ttf")) {
                return Req.readAll(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static int sum(Data.Book book, List<Data.Chapter> chapters) {
        int total = 0;
        for (Data.Chapter chapter : chapters) {
            total += book.priceOf(chapter);
        }
        return total;
    }

    /** Percent paid for a run of chapters: 95 from 10 chapters, 90 from 50. */
    static int discount(int count) {
        return count >= 50 ? 90 : count >= 10 ? 95 : 100;
    }

    private static ApiError shortOfMoney(Req r) {
        return new ApiError(141, "余额不足，请充值", m("rechargeUrl", r.base + "/android/recharge_type/"));
    }

    private static Object buyChapter(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        Data.Chapter chapter = book.byId(r.p("chapterId"));
        if (chapter == null) {
            throw new ApiError(101, "章节不存在");
        }
        if (d.canRead(u, book, chapter)) {
            return m("bookInfo", BookApi.bookInfo(r, book, u), "tip", "本章已可阅读");
        }
        int price = book.priceOf(chapter);
        if (!d.spend(u, price)) {
            throw shortOfMoney(r);
        }
        List<Data.Chapter> one = new ArrayList<>();
        one.add(chapter);
        d.buy(u, book, one);
        return m("bookInfo", BookApi.bookInfo(r, book, u), "tip", "购买成功，消费" + price + "塔豆");
    }

    /** The price of the rest of a book: its whole price when it is sold whole (and that is less), else its chapters. */
    private static int bookPrice(Data.Book book, List<Data.Chapter> unbought) {
        int chapters = sum(book, unbought);
        return book.wholePrice > 0 ? Math.min(book.wholePrice, chapters) : chapters;
    }

    private static Object buyBook(Req r, boolean whole) {
        Data d = r.data;
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        List<Data.Chapter> unbought = d.unbought(u, book, 1);
        if (unbought.isEmpty()) {
            return m("bookInfo", BookApi.bookInfo(r, book, u), "tip", "本书已可全部阅读");
        }
        int price = whole ? bookPrice(book, unbought) : sum(book, unbought);
        if (!d.spend(u, price)) {
            throw shortOfMoney(r);
        }
        d.buy(u, book, unbought);
        if (whole) {
            u.bought.add(book.id + ":*");
        }
        return m("bookInfo", BookApi.bookInfo(r, book, u), "tip", "购买成功，消费" + price + "塔豆");
    }

    private static Object wholeBookOffer(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        List<Data.Chapter> unbought = d.unbought(u, book, 1);
        if (unbought.isEmpty()) {
            throw new ApiError(143, "您已购买过本书");
        }
        int price = bookPrice(book, unbought);
        // The length in units of ten thousand characters: the app shows it followed by 万.
        return m("bookTitle", book.name, "numOfChars", String.format(java.util.Locale.ROOT, "%.1f", book.chars() / 10000.0), "accountTadou", u.tadou,
                "accountTaquan", u.taquan, "price", String.valueOf(price),
                "oriPrice", String.valueOf(sum(book, unbought)), "isEnoughTadou", u.tadou + u.taquan >= price ? 1 : 0);
    }

    private static int bulkCount(int buyType, int available) {
        return Math.min(available, buyType == 1 ? 10 : buyType == 2 ? 50 : available);
    }

    private static Object bulkOffer(Req r) {
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        List<Data.Chapter> unbought = r.data.unbought(u, book, r.i("chapterNum", 1));
        String[] names = {"后10章", "后50章", "剩余全部"};
        List<Object> offers = new ArrayList<>();
        for (int type = 1; type <= 3; type++) {
            int count = bulkCount(type, unbought.size());
            int percent = discount(count);
            offers.add(m("buyType", type, "type", String.valueOf(type), "text", names[type - 1],
                    "supText", percent < 100 ? (percent / 10.0) + "折" : ""));
        }
        return m("accountTadou", u.tadou, "accountTaquan", u.taquan, "canBuyMostPart", unbought.size(),
                "canBuyNums", unbought.size(), "price", String.valueOf(book.price), "discountDataList", offers);
    }

    private static Object bulkPrice(Req r) {
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        List<Data.Chapter> unbought = r.data.unbought(u, book, r.i("chapterNum", 1));
        List<Data.Chapter> run = unbought.subList(0, bulkCount(r.i("buyType", 3), unbought.size()));
        int full = sum(book, run);
        int price = full * discount(run.size()) / 100;
        return m("price", String.valueOf(price), "oriPrice", String.valueOf(full), "orderCount", run.size(),
                "isSale", price < full ? 1 : 0, "isVip", 0, "isEnoughTadou", u.tadou + u.taquan >= price ? 1 : 0);
    }

    /** Buys the next orderCount chapters not yet bought from partId on, at the price the app showed (105 when it changed). */
    private static Object bulkBuy(Req r, String bookId) {
        Data d = r.data;
        Data.User u = r.need();
        Data.Book book = r.book(bookId);
        Data.Chapter from = book.byId(r.p("partId"));
        List<Data.Chapter> unbought = d.unbought(u, book, from == null ? 1 : from.num);
        int count = r.i("orderCount", 0);
        if (count <= 0 || unbought.isEmpty()) {
            throw new ApiError(101, "没有需要购买的章节");
        }
        List<Data.Chapter> run = new ArrayList<>(unbought.subList(0, Math.min(count, unbought.size())));
        int price = sum(book, run) * discount(run.size()) / 100;
        if (r.i("price", -1) != price) {
            throw new ApiError(105, "价格已变化，请重新确认");
        }
        if (!d.spend(u, price)) {
            throw shortOfMoney(r);
        }
        d.buy(u, book, run);
        return m();
    }

    private static Object batchList(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        List<Object> chapters = new ArrayList<>();
        for (Data.Chapter chapter : book.chapters) {
            // every chapter gets its link, so that chapters bought from this list download; the
            // file itself is served only once the user may read it. downloadStatus -1 (not
            // downloaded) lets the app read "status" for whether the chapter is free, bought or not
            String url = r.base + "/files/chapter/" + d.fileToken(u, book, chapter) + ".TDZ";
            boolean free = book.isFree(chapter);
            chapters.add(m("bookId", book.id, "chapterId", chapter.id, "chapterNum", chapter.num, "downloadStatus", -1,
                    "status", free ? 0 : d.canRead(u, book, chapter) ? 1 : -1, "chapterName", chapter.title,
                    "chapterAbsoluteOffset", 0, "isFree", free ? 1 : 0, "freeEndTime", 0L,
                    "chapterUrl", url, "resourceUrl", "", "md5", Data.md5(BookApi.tdz(book, chapter)),
                    "resourceType", 0, "price", book.priceOf(chapter)));
        }
        List<Object> discounts = new ArrayList<>();
        discounts.add(m("chapterCount", 10, "discountValue", discount(10)));
        discounts.add(m("chapterCount", 50, "discountValue", discount(50)));
        int whole = bookPrice(book, d.unbought(u, book, 1));
        return m("bookInfo", BookApi.bookInfo(r, book, u), "chapters", chapters, "discounts", discounts,
                "domain", r.base, "userStatus", u.registered ? 1 : 0, "isOnlyWhole", 0, "wholePrice", whole,
                "onlyWholePrice", whole, "vipPrice", 0, "activity", false, "tadou", u.tadou, "taquan", u.taquan,
                "firstRechargeMsg", "");
    }

    private static List<Data.Chapter> chapters(Req r, Data.Book book) {
        List<Data.Chapter> list = new ArrayList<>();
        for (String id : r.list("chapterIds")) {
            Data.Chapter chapter = book.byId(id);
            if (chapter == null) {
                throw new ApiError(107, "章节不存在：" + id);
            }
            list.add(chapter);
        }
        return list;
    }

    /** Downloading chapters the user may already read; it counts for the download task. */
    private static Object batchFree(Req r) {
        Data.User u = r.need();
        Data.Book book = r.book(r.p("bookId"));
        for (Data.Chapter chapter : chapters(r, book)) {
            if (!r.data.canRead(u, book, chapter)) {
                throw new ApiError(107, "“" + chapter.title + "”需要购买后才能下载");
            }
        }
        u.marks.put("download", "once");
        return null;
    }

    /** Pays for the chosen chapters at the discounted price the app computed (105 with the server's price when it differs). */
    private static Object batchPay(Req r, String bookId) {
        Data d = r.data;
        Data.User u = r.need();
        Data.Book book = r.book(bookId);
        List<Data.Chapter> toBuy = new ArrayList<>();
        for (Data.Chapter chapter : chapters(r, book)) {
            if (!d.canRead(u, book, chapter)) {
                toBuy.add(chapter);
            }
        }
        int sum = sum(book, toBuy);
        int percent = discount(toBuy.size());
        int price = sum * percent / 100;
        Map<String, Object> check = m("sum", sum, "discountTadou", price, "discountValue", percent,
                "account", UserApi.account(u).get("account"));
        if (r.i("payment", -1) != price) {
            throw new ApiError(105, "价格已变化，请重新确认", check);
        }
        if (!d.spend(u, price)) {
            throw new ApiError(107, "余额不足，请充值");
        }
        d.buy(u, book, toBuy);
        u.marks.put("download", "once");
        check.put("account", UserApi.account(u).get("account"));
        return check;
    }

    /** A tip to the author, paid from the balance, with a message that goes into the book's comments. */
    private static Object tip(Req r) {
        Data d = r.data;
        Data.User u = r.account(102, "请先登录");
        Data.Book book = r.book(r.p("book_id"));
        int amount = r.i("tadou", 0);
        String message = r.p("comment");
        if (amount <= 0) {
            throw new ApiError(102, "打赏数额不正确");
        }
        if (!BookApi.clean(message).equals(message)) {
            throw new ApiError(142, "留言包含不当词语", m("data", m("tipStruct",
                    m("haveBadWord", true, "filterComment", BookApi.clean(message)))));
        }
        if (!d.spend(u, amount)) {
            throw new ApiError(150, "余额不足，请先充值");
        }
        d.comments.add(new Data.Comment(d.nextCommentId++, book.id, "", u.name, u.nick, "打赏" + amount + "塔豆",
                message, d.now(), true));
        return m();
    }
}
