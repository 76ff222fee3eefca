/*
 * Declares the Retrofit endpoints behind the book info page, each returning an RxJava Observable
 * that emits the server's RetrofitResult wrapper. Reads are GETs with query parameters. Writes
 * (adding a comment, liking one, notifying the editor) are form-encoded POSTs, which is why those
 * methods carry @FormUrlEncoded and take @Field values in the request body rather than @Query
 * values in the URL. No request is sent until the returned Observable is subscribed.
 */
package com.tallatix.android.common.net.api.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BookInfoCommentData;
import com.tallatix.android.model.json.BookInfoData;
import com.tallatix.android.model.json.result.CommentAddData;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The book info page: its details and tabs, its comments, and the reader's actions on them.
 */
public interface BookApi {

    @GET("/api/book/detail")
    Observable<RetrofitResult<BookInfoData>> getBookInfo(@Query("bookId") String bookId,
                                                         @Query("tabType") int tabType,
                                                         @Query("pageNo") int pageNo,
                                                         @Query("statsKey") String statsKey);

    /**
     * Same path and same four query parameters as getBookInfo, so both methods build the same
     * request for the same arguments.
     */
    @GET("/api/book/detail")
    Observable<RetrofitResult<BookInfoData>> getBookInfoData(@Query("bookId") String bookId,
                                                             @Query("tabType") int tabType,
                                                             @Query("pageNo") int pageNo,
                                                             @Query("statsKey") String statsKey);

    /**
     * Both page and nextPageNo are sent exactly as given, and neither is derived from the other
     * here.
     */
    @GET("/api/comment/list")
    Observable<RetrofitResult<BookInfoCommentData>> getComments(@Query("bookId") String bookId,
                                                                @Query("page") int page,
                                                                @Query("nextPageNo") int nextPageNo);

    @FormUrlEncoded
    @POST("/api/comment/add")
    Observable<RetrofitResult<CommentAddData>> addComment(@Field("bookId") String bookId,
                                                          @Field("chapterId") String chapterId,
                                                          @Field("title") String title,
                                                          @Field("content") String content,
                                                          @Field("submitFlag") int submitFlag);

    /**
     * commentType and zanStatus are passed through as raw integers, and the server decides what
     * each value means.
     */
    @FormUrlEncoded
    @POST("/api/comment/zan")
    Observable<RetrofitResult<Object>> zanComment(@Field("bookId") String bookId,
                                                  @Field("commentId") String commentId,
                                                  @Field("commentType") int commentType,
                                                  @Field("zanStatus") int zanStatus);

    @FormUrlEncoded
    @POST("/api/book/notifyEditor")
    Observable<RetrofitResult<Object>> notifyEditor(@Field("bookId") String bookId);
}
