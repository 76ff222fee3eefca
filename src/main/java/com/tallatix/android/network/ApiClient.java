/*
 * Talks to the app's server through Retrofit and OkHttp. One lazily made instance keeps a Retrofit
 * and its Api proxy, and rebuilds both when AppUtils.getHttpAddress() changes. Every request
 * passes an interceptor that adds the client headers and the session id current at that moment.
 * The blocking methods pass an Api call to execute(), which checks the network first and turns a
 * failed status or a missing body into an exception. The bean methods map a bean's class name to a
 * path and its primitive fields to parameters, and fetchDirectory also writes a good directory to
 * disk.
 */
package com.tallatix.android.network;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.exception.OfflineException;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookCommentChildInfo;
import com.tallatix.android.model.BookCommentInfo;
import com.tallatix.android.model.BookDirectoryList;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookInfoList;
import com.tallatix.android.model.BoundPhoneInfo;
import com.tallatix.android.model.ChangePasswordInfo;
import com.tallatix.android.model.ChapterCanRead;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.LoadingLogoInfos;
import com.tallatix.android.model.OperationBottom;
import com.tallatix.android.model.PushInfoList;
import com.tallatix.android.model.RegisterLoginInfo;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.model.SpeakerResponseInfo;
import com.tallatix.android.model.SubscribeInfo;
import com.tallatix.android.model.TextResponseInfo;
import com.tallatix.android.model.UpdateInfo;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.model.WeChatPayInfo;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.FileUploadBean;
import com.tallatix.android.network.client.ClientInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The client of the app's server, on AppUtils.getHttpAddress(). create() gives the Retrofit
 * services (Observable or Call results); the other methods are blocking requests for UserService,
 * which run them off the main thread. Every request carries the client's User-Agent, its client
 * string and the user's session id.
 */
public class ApiClient {
    /**
     * In seconds, applied separately to connect, write and read, so a slow answer can take longer
     * than 15 s in total.
     */
    private static final int TIME_OUT = 15;
    /**
     * Gson with default settings, used for bean parameters, bean answers and the directory file; a
     * Gson instance is thread-safe.
     */
    private static final Gson gson = new Gson();
    /**
     * volatile, so the double-checked getInstance() never hands another thread a half-built
     * object.
     */
    private static volatile ApiClient instance;

    /**
     * retrofit, address and api are read and written only inside the synchronized retrofit() and
     * api(), which keeps the three in step.
     */
    private Retrofit retrofit;
    private String address;
    private Api api;

    public static ApiClient getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Built on first use, and again when the server address has changed (host switch or a newly
     * resolved host).
     */
    private synchronized Retrofit retrofit() {
        // Read on every call, so a new address takes effect on the next request.
        String current = AppUtils.getHttpAddress();
        // For example, if the address moves from host A to host B, the next call builds a new
        // client and a new proxy for B; while it stays A, the existing ones are reused.
        if (retrofit == null || !current.equals(address)) {
            // A new OkHttpClient on each rebuild, so connections pooled for the old address are
            // not reused.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .addInterceptor(chain -> chain.proceed(withHeaders(chain.request())))
                    .build();
            // The RxJava 2 adapter lets services from create() return Observable types as well as
            // Call, and the Gson converter parses answers into the declared type.
            retrofit = new Retrofit.Builder()
                    .baseUrl(current)
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            // The proxy is recreated with the Retrofit so that it uses the new base URL.
            api = retrofit.create(Api.class);
            address = current;
        }
        return retrofit;
    }

    private synchronized Api api() {
        // Called for its side effect of rebuilding api when the address has changed.
        retrofit();
        return api;
    }

    private static Request withHeaders(Request request) {
        // header() replaces any value the request already had for these names.
        Request.Builder builder = request.newBuilder()
                .header("User-Agent", ClientInfo.getUserAgent())
                .header("X-Client", ClientInfo.getInfo());
        String sessionId = sessionId();
        // No sessionid header at all when there is no session, for example before login or after
        // clearSession().
        if (!TextUtils.isEmpty(sessionId)) {
            builder.header("sessionid", sessionId);
        }
        return builder.build();
    }

    private static String sessionId() {
        // Read fresh for each request, so a login or clearSession() changes the next request's
        // header without a client rebuild.
        return ApplicationData.instance.getUserManager().getSessionId();
    }

    public <T> T create(Class<T> service) {
        // The service is bound to the current Retrofit; if the address later changes, a service
        // the caller kept still targets the old address, so create a new one.
        return retrofit().create(service);
    }

    /**
     * A Retrofit on the app's server whose client is set up from the request bean.
     */
    public Retrofit build(BaseBeen baseBeen) {
        // A new helper on every call; this Retrofit is separate from the one kept by retrofit().
        return new SessionDialogHelper().buildRequest(baseBeen);
    }

    public boolean hasSession() {
        // Same source as the header, so true means the next request carries a sessionid.
        return !TextUtils.isEmpty(sessionId());
    }

    /**
     * Forgets the user's session id, so that the next login check asks the server for a new one.
     */
    public void clearSession() {
        UserInfo info = ApplicationData.instance.getUserManager().getUserInfo();
        // With no user info there is nothing to forget, and nothing is saved.
        if (info != null) {
            info.setSessionId(null);
            // Saved back through the user manager; withHeaders() sees the change on the next
            // request.
            ApplicationData.instance.getUserManager().saveUserInfo(info);
        }
    }

    private static <T> T execute(Call<T> call) throws Exception {
        // Checked before sending: with no network it throws OfflineException and no request is
        // made.
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            throw new OfflineException("no network");
        }
        // Blocks the calling thread until an answer or a timeout; transport errors surface here as
        // IOException.
        Response<T> response = call.execute();
        // A non-2xx status, or a 2xx with no body such as 204, becomes an IOException naming the
        // code and URL. An error reported inside a 200 body passes through, so callers still check
        // the answer's own status.
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("HTTP " + response.code() + " " + call.request().url());
        }
        return response.body();
    }

    public RegisterLoginInfo loginByPassword(String username, String password, String protocol) throws Exception {
        // Sent as a form; a null argument is left out of the form by Retrofit rather than sent as
        // empty.
        return execute(api().loginByPassword(username, password, protocol));
    }

    /**
     * Login with a phone number and the code sent to it.
     */
    public RegisterLoginInfo loginByCredentials(String phone, String verifyCode, String nickname, String type,
                                                String checkToken) throws Exception {
        return execute(api().loginByCredentials(phone, verifyCode, nickname, type, checkToken));
    }

    public RegisterLoginInfo loginByPhone(String account, String password, String protocol) throws Exception {
        return execute(api().loginByPhone(account, password, protocol));
    }

    /**
     * Login through a third party (WeChat, QQ or Weibo, named by platform).
     */
    public RegisterLoginInfo weChatLogin(String platform, String openId, String accessToken, String nickname,
                                         String avatarUrl, boolean isRec, String loginType) throws Exception {
        // isRec is sent as the text true or false.
        return execute(api().weChatLogin(platform, openId, accessToken, nickname, avatarUrl, isRec, loginType));
    }

    public RegisterLoginInfo fetchSession() throws Exception {
        // Takes no arguments; the user is identified only by the headers, including sessionid when
        // one is set.
        return execute(api().fetchSession());
    }

    public ChangePasswordInfo changePassword(String oldPassword, String newPassword) throws Exception {
        return execute(api().changePassword(oldPassword, newPassword));
    }

    public ResponseInfo sendVerifyCode(String phone, String username, String type, boolean checkToken) throws Exception {
        // checkToken is a boolean here but a String in loginByCredentials; both reach the server
        // as text.
        return execute(api().sendVerifyCode(phone, username, type, checkToken));
    }

    public ResponseInfo sendPhoneCode(String phone) throws Exception {
        return execute(api().sendPhoneCode(phone));
    }

    public BoundPhoneInfo bindPhone(String phone, String username, String type, String verifyCode) throws Exception {
        return execute(api().bindPhone(phone, username, type, verifyCode));
    }

    public LoadingLogoInfos fetchLoadingLogos() throws Exception {
        return execute(api().fetchLoadingLogos());
    }

    public PushInfoList fetchPushInfo(String username, String publicTime, String privateTime) throws Exception {
        return execute(api().fetchPushInfo(username, publicTime, privateTime));
    }

    public UpdateInfo fetchUpdateInfo() throws Exception {
        // The version parameter comes from AppUtils.getVersionName(), not from the caller.
        return execute(api().fetchUpdateInfo(AppUtils.getVersionName()));
    }

    public OperationBottom fetchOperationBottom(String params) throws Exception {
        // Sent as one query value that Retrofit URL-encodes, so pass it unencoded.
        return execute(api().fetchOperationBottom(params));
    }

    public SpeakerResponseInfo fetchSpeakers() throws Exception {
        return execute(api().fetchSpeakers());
    }

    public BookInfo fetchBookInfo(String bookId) throws Exception {
        return execute(api().fetchBookInfo(bookId));
    }

    /**
     * Buys the whole book; the answer carries the book for the shelf.
     */
    public SubscribeInfo fetchCoverInfo(String bookId) throws Exception {
        // Uses the buyWhole endpoint, not the purchase endpoint that fetchPurchaseInfo uses.
        return execute(api().buyWholeBook(bookId));
    }

    public BookInfo addBookToShelf(String bookId) throws Exception {
        return execute(api().addBookToShelf(bookId));
    }

    public BookInfoList fetchBookUpdates(String bookIds) throws Exception {
        // One query value; how several ids are joined is up to the caller.
        return execute(api().fetchBookUpdates(bookIds));
    }

    /**
     * A directory that comes back complete is also kept in the book's cache folder, where the
     * reader and the directory page read it when offline.
     */
    public BookDirectoryList fetchDirectory(String bookId, boolean online, boolean isFixedPrice) throws Exception {
        // If execute() throws, the exception passes straight up and nothing is saved.
        BookDirectoryList result = execute(api().fetchDirectory(bookId, online, isFixedPrice));
        // Saved only for status 100 with at least one entry, so an error answer or an empty list
        // never overwrites the file already on disk.
        if (result.getRespInfo() != null && result.getRespInfo().getStatus() == 100
                && result.getList() != null && !result.getList().isEmpty()) {
            // Written on the calling thread before returning; a write failure stays inside
            // saveDirectory, and the fetched result is still returned.
            saveDirectory(bookId, result);
        }
        return result;
    }

    private static void saveDirectory(String bookId, BookDirectoryList directory) {
        // One folder per book under AppPaths.getBookDir().
        File dir = new File(AppPaths.getBookDir() + bookId + "/");
        // If the folder cannot be made, the directory is simply not kept, and no error reaches the
        // caller.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // FileOutputStream truncates, so each good fetch replaces the old file, and
        // try-with-resources closes it even if Gson fails. The file name is AppUtils.md5 of a
        // fixed string, so any reader must build the same name.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, AppUtils.md5("directorys"))), "UTF-8")) {
            gson.toJson(directory, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BookCommentInfo commentOnBook(String bookId, String content) throws Exception {
        return execute(api().commentOnBook(bookId, content));
    }

    public BookCommentChildInfo replyToComment(String bookId, String commentId, String content) throws Exception {
        return execute(api().replyToComment(bookId, commentId, content));
    }

    public TextResponseInfo fetchChapterText(String bookId, int chapterNum, String chapterId, int chapterOffset,
                                             boolean isNextChapter, int preChapterNum, String preChapterId,
                                             String adType1, String adType2, int adNum, String adId,
                                             boolean isFixedPrice) throws Exception {
        // Each argument becomes a query parameter of the same name; null Strings are left out of
        // the URL.
        return execute(api().fetchChapterText(bookId, chapterNum, chapterId, chapterOffset, isNextChapter,
                preChapterNum, preChapterId, adType1, adType2, adNum, adId, isFixedPrice));
    }

    public TextResponseInfo fetchChapterPreview(String bookId, int chapterNum, String chapterId, int chapterOffset,
                                                int preChapterNum, String preChapterId, String adType1,
                                                String adType2, int adNum, String adId,
                                                boolean isFixedPrice) throws Exception {
        // Same parameters as fetchChapterText, except isNextChapter.
        return execute(api().fetchChapterPreview(bookId, chapterNum, chapterId, chapterOffset, preChapterNum,
                preChapterId, adType1, adType2, adNum, adId, isFixedPrice));
    }

    public ChapterCanRead fetchFreeChapter(BookInfo bookInfo, ChapterInfo chapterInfo) throws Exception {
        // The ids are read from the two objects, so a null bookInfo or chapterInfo throws
        // NullPointerException before any request is made.
        return execute(api().fetchFreeChapter(bookInfo.getBookId(), chapterInfo.getChapterId(),
                chapterInfo.getChapterNum()));
    }

    public SubscribeInfo subscribeChapter(String bookId, String chapterId, boolean isOrderChapter) throws Exception {
        return execute(api().subscribeChapter(bookId, chapterId, isOrderChapter));
    }

    public SubscribeInfo fetchPurchaseInfo(String bookId) throws Exception {
        // Posts to the purchase endpoint, unlike fetchCoverInfo.
        return execute(api().purchaseBook(bookId));
    }

    public WeChatPayInfo createWeChatOrder(String bookId, String chapterId) throws Exception {
        return execute(api().createWeChatOrder(bookId, chapterId));
    }

    /**
     * Sends the bean's fields as query parameters to /api/bean/{its class name, lower camel case}
     * and reads the answer into a bean of the same class.
     */
    public BaseBeen getBaseBeen(BaseBeen bean) throws Exception {
        // Both the path and the parameters come from the bean. For example, a bean of class
        // ChapterListBean with bookId "12" and page 2 is sent as GET
        // /api/bean/chapterListBean?bookId=12&page=2.
        ResponseBody body = execute(api().getBean(beanName(bean), beanParams(bean)));
        // Parsed into the bean's runtime class, so a subclass gets its own fields filled. string()
        // reads the whole body into memory and closes it.
        return gson.fromJson(body.string(), bean.getClass());
    }

    /**
     * As getBaseBeen, with the fields sent as a form.
     */
    public BaseBeen postBaseBeen(BaseBeen bean) throws Exception {
        // A bean with no primitive fields sends an empty form.
        ResponseBody body = execute(api().postBean(beanName(bean), beanParams(bean)));
        return gson.fromJson(body.string(), bean.getClass());
    }

    private static String beanName(BaseBeen bean) {
        // The simple name without the package, and only its first character is lowered; for
        // example, UserInfoBean becomes userInfoBean.
        String name = bean.getClass().getSimpleName();
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static Map<String, String> beanParams(BaseBeen bean) {
        // LinkedHashMap keeps the order in which Gson lists the fields, so the parameters go out
        // in a stable order.
        Map<String, String> params = new LinkedHashMap<>();
        // Null fields are either absent from the tree or JsonNull, and neither passes the
        // primitive check below, so nulls are never sent.
        JsonElement tree = gson.toJsonTree(bean);
        if (tree.isJsonObject()) {
            JsonObject object = tree.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // Only strings, numbers and booleans are sent; nested objects and arrays are
                // dropped. Numbers and booleans become text, for example 2 becomes "2" and true
                // becomes "true".
                if (entry.getValue().isJsonPrimitive()) {
                    params.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        // Holds no null values, which matters because Retrofit rejects a null value in @QueryMap
        // or @FieldMap.
        return params;
    }

    /**
     * Posts the bean's file as a multipart "file" part to the bean's url and reads the answer into
     * a bean of the same class.
     */
    public BaseBeen uploadFile(FileUploadBean bean) throws Exception {
        File file = bean.getFile();
        // Sent as generic binary whatever the file type. The file is read only when the request
        // body is written, so it must still exist then.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        // The part is named file and carries the file's own name as its filename.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        // @Url takes bean.getUrl() as given: a full URL is used as is, and a relative one is
        // resolved against the current base address.
        ResponseBody body = execute(api().upload(bean.getUrl(), part));
        return gson.fromJson(body.string(), bean.getClass());
    }

    public BaseBeen fetchUploadResult(FileUploadBean bean) throws Exception {
        // Delegates to uploadFile, so each call sends the file again.
        return uploadFile(bean);
    }

    /**
     * The content the server sends Base64-encoded in a message.
     */
    public byte[] decodeMessage(String message) {
        // Null or empty input gives null, not an empty array.
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        // Input with incorrect padding makes Base64.decode throw IllegalArgumentException.
        return Base64.decode(message, Base64.DEFAULT);
    }

    private interface Api {
        @FormUrlEncoded
        @POST("/api/user/login")
        Call<RegisterLoginInfo> loginByPassword(@Field("username") String username, @Field("password") String password,
                                                @Field("protocol") String protocol);

        @FormUrlEncoded
        @POST("/api/user/login/verifyCode")
        Call<RegisterLoginInfo> loginByCredentials(@Field("phone") String phone, @Field("verifyCode") String verifyCode,
                                                   @Field("nickname") String nickname, @Field("type") String type,
                                                   @Field("checkToken") String checkToken);

        @FormUrlEncoded
        @POST("/api/user/login/phone")
        Call<RegisterLoginInfo> loginByPhone(@Field("account") String account, @Field("password") String password,
                                             @Field("protocol") String protocol);

        @FormUrlEncoded
        @POST("/api/user/login/wechat")
        Call<RegisterLoginInfo> weChatLogin(@Field("platform") String platform, @Field("openId") String openId,
                                            @Field("accessToken") String accessToken, @Field("nickname") String nickname,
                                            @Field("avatarUrl") String avatarUrl, @Field("isRec") boolean isRec,
                                            @Field("loginType") String loginType);

        @GET("/api/user/session")
        Call<RegisterLoginInfo> fetchSession();

        @FormUrlEncoded
        @POST("/api/user/password")
        Call<ChangePasswordInfo> changePassword(@Field("oldPassword") String oldPassword,
                                                @Field("newPassword") String newPassword);

        @FormUrlEncoded
        @POST("/api/user/verifyCode")
        Call<ResponseInfo> sendVerifyCode(@Field("phone") String phone, @Field("username") String username,
                                          @Field("type") String type, @Field("checkToken") boolean checkToken);

        @FormUrlEncoded
        @POST("/api/user/phone/code")
        Call<ResponseInfo> sendPhoneCode(@Field("phone") String phone);

        @FormUrlEncoded
        @POST("/api/user/phone/bind")
        Call<BoundPhoneInfo> bindPhone(@Field("phone") String phone, @Field("username") String username,
                                       @Field("type") String type, @Field("verifyCode") String verifyCode);

        @GET("/api/app/loadingLogos")
        Call<LoadingLogoInfos> fetchLoadingLogos();

        @GET("/api/app/push")
        Call<PushInfoList> fetchPushInfo(@Query("username") String username, @Query("publicTime") String publicTime,
                                         @Query("privateTime") String privateTime);

        @GET("/api/app/update")
        Call<UpdateInfo> fetchUpdateInfo(@Query("version") String version);

        @GET("/api/app/operationBottom")
        Call<OperationBottom> fetchOperationBottom(@Query("params") String params);

        @GET("/api/speech/speakers")
        Call<SpeakerResponseInfo> fetchSpeakers();

        @GET("/api/book/info")
        Call<BookInfo> fetchBookInfo(@Query("bookId") String bookId);

        @FormUrlEncoded
        @POST("/api/book/buyWhole")
        Call<SubscribeInfo> buyWholeBook(@Field("bookId") String bookId);

        @GET("/api/book/directory")
        Call<BookDirectoryList> fetchDirectory(@Query("bookId") String bookId, @Query("online") boolean online,
                                               @Query("isFixedPrice") boolean isFixedPrice);

        @FormUrlEncoded
        @POST("/api/book/comment")
        Call<BookCommentInfo> commentOnBook(@Field("bookId") String bookId, @Field("content") String content);

        @FormUrlEncoded
        @POST("/api/book/comment/reply")
        Call<BookCommentChildInfo> replyToComment(@Field("bookId") String bookId, @Field("commentId") String commentId,
                                                  @Field("content") String content);

        @FormUrlEncoded
        @POST("/api/book/purchase")
        Call<SubscribeInfo> purchaseBook(@Field("bookId") String bookId);

        @FormUrlEncoded
        @POST("/api/bookshelf/add")
        Call<BookInfo> addBookToShelf(@Field("bookId") String bookId);

        @GET("/api/bookshelf/updates")
        Call<BookInfoList> fetchBookUpdates(@Query("bookIds") String bookIds);

        @GET("/api/chapter/text")
        Call<TextResponseInfo> fetchChapterText(@Query("bookId") String bookId, @Query("chapterNum") int chapterNum,
                                                @Query("chapterId") String chapterId,
                                                @Query("chapterOffset") int chapterOffset,
                                                @Query("isNextChapter") boolean isNextChapter,
                                                @Query("preChapterNum") int preChapterNum,
                                                @Query("preChapterId") String preChapterId,
                                                @Query("adType1") String adType1, @Query("adType2") String adType2,
                                                @Query("adNum") int adNum, @Query("adId") String adId,
                                                @Query("isFixedPrice") boolean isFixedPrice);

        @GET("/api/chapter/preview")
        Call<TextResponseInfo> fetchChapterPreview(@Query("bookId") String bookId, @Query("chapterNum") int chapterNum,
                                                   @Query("chapterId") String chapterId,
                                                   @Query("chapterOffset") int chapterOffset,
                                                   @Query("preChapterNum") int preChapterNum,
                                                   @Query("preChapterId") String preChapterId,
                                                   @Query("adType1") String adType1, @Query("adType2") String adType2,
                                                   @Query("adNum") int adNum, @Query("adId") String adId,
                                                   @Query("isFixedPrice") boolean isFixedPrice);

        @GET("/api/chapter/free")
        Call<ChapterCanRead> fetchFreeChapter(@Query("bookId") String bookId, @Query("chapterId") String chapterId,
                                              @Query("chapterNum") int chapterNum);

        @FormUrlEncoded
        @POST("/api/chapter/subscribe")
        Call<SubscribeInfo> subscribeChapter(@Field("bookId") String bookId, @Field("chapterId") String chapterId,
                                             @Field("isOrderChapter") boolean isOrderChapter);

        @FormUrlEncoded
        @POST("/api/pay/wechat/order")
        Call<WeChatPayInfo> createWeChatOrder(@Field("bookId") String bookId, @Field("chapterId") String chapterId);

        @GET("/api/bean/{name}")
        Call<ResponseBody> getBean(@Path("name") String name, @QueryMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/api/bean/{name}")
        Call<ResponseBody> postBean(@Path("name") String name, @FieldMap Map<String, String> params);

        @Multipart
        @POST
        Call<ResponseBody> upload(@Url String url, @Part MultipartBody.Part file);
    }
}
