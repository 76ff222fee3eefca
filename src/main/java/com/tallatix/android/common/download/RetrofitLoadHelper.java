/*
 * Downloads files into per-task target files with Retrofit, and uploads a single file as a
 * multipart request. Each download is registered in a map keyed by its full URL. That map merges
 * duplicate requests, lets callers cancel by URL, and lets resumeAll sweep entries when
 * connectivity changes. downloadInternal checks the task, reuses a valid file already on disk,
 * then builds a Retrofit service whose base URL is everything up to the last slash and hands it to
 * LoadTask.loadBytes. loadBytes fetches the last path segment and writes it through saveResponse;
 * a file that fails validation is deleted and fetched again until the retry count passes one.
 * Outcomes go to the task's progress listener, and exceptions thrown by the listener are caught
 * and ignored.
 */
package com.tallatix.android.common.download;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.tallatix.android.common.log.ExceptionLogger;
import com.tallatix.android.common.exception.LoadException;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.NetworkInfo;
import com.tallatix.android.model.UpdateInfo;
import com.tallatix.android.model.json.FileUploadBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;

public class RetrofitLoadHelper {
    private static final String LOG_TAG = "tadu:RetrofitLoadHelper";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static RetrofitLoadHelper INSTANCE = new RetrofitLoadHelper();
    /**
     * Holds one LoadTask per URL. An entry whose call is null or cancelled, or whose task has
     * failed, counts as finished and is replaced the next time that URL is downloaded.
     */
    private ConcurrentHashMap<String, LoadTask> tasks;

    private RetrofitLoadHelper() {
        tasks = new ConcurrentHashMap<>();
    }

    public static RetrofitLoadHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Passes sync as false, so onStart is reported before the request. Silent tasks block and
     * return the bytes; other tasks return null at once and deliver their bytes through onSuccess.
     */
    public byte[] download(DownloadTask task) {
        return downloadInternal(task, false);
    }

    /**
     * Synchronized on the helper, the same monitor resumeAll uses, so the check-then-register
     * steps on the map do not interleave with a resumeAll sweep. A silent task holds this lock for
     * its whole blocking request.
     */
    private synchronized byte[] downloadInternal(final DownloadTask task, boolean sync) {
        final String url = task != null ? task.getUrl() : null;
        // A null task or empty URL is logged, reported to the listener if a call to it succeeds,
        // and answered with null.
        if (task == null || TextUtils.isEmpty(url)) {
            try {
                AppUtils.logWithDefaultLevel(LOG_TAG, "请检查您要下载的实例");
                task.getProgressListener().onError(task, new NullPointerException("请检查您要下载的实例"));
            } catch (Exception e) {
            }
            return null;
        }

        // loadBytes raises the retry count each time a saved file fails isValid. Once the count is
        // above one, for example 2, the task stops with onRetryLimitReached instead of fetching
        // again.
        if (task.getRetryCount() > 1) {
            try {
                task.getProgressListener().onRetryLimitReached(task);
            } catch (Exception e) {
            }
            return null;
        }

        // A target file that already passes isValid is served from disk with no network request.
        if (task.isValid()) {
            byte[] bytes = task.readBytes();
            try {
                task.getProgressListener().onSuccess(task, bytes);
            } catch (Exception e) {
            }
            return bytes;
        }

        // Clears a failed flag left by an earlier cancelLoad, so the new LoadTask is not
        // immediately seen as finished.
        task.setFailed(false);

        LoadTask lt = null;
        // If an unfinished load of the same URL is registered, this request's settings are merged
        // into the registered task with copyFrom and only onAlreadyLoading is reported. A finished
        // or null entry is dropped so a fresh one can take its place.
        if (tasks.containsKey(url)) {
            lt = tasks.get(url);
            if (lt != null) {
                if (lt.isFinished()) {
                    tasks.remove(url);
                } else {
                    try {
                        task.getProgressListener().onAlreadyLoading(task);
                    } catch (Exception e) {
                    }
                    lt.task.copyFrom(task);
                    return null;
                }
            } else {
                tasks.remove(url);
            }
        }

        // Registered before the network check and without a call, so if the method returns early
        // the entry counts as finished and is replaced on the next attempt.
        final LoadTask lt_ = new LoadTask();
        lt_.task = task;
        tasks.put(url, lt_);

        NetworkInfo info = AppUtils.getNetworkInfo();
        if (!info.isConnectToNetwork()) {
            try {
                AppUtils.logWithDefaultLevel(LOG_TAG, "请检查网络");
                task.getProgressListener().onError(task, new LoadException("请检查网络"));
            } catch (Exception e) {
            }
            return null;
        }

        // For a URL ending in /dir/app.apk, last points just past the final slash, so baseUrl
        // keeps everything through /dir/ and loadBytes requests app.apk relative to it.
        int last = url.lastIndexOf("/") + 1;
        String baseUrl = url.substring(0, last);
        File file = task.getTargetFile();
        // A task already marked as downloaded has its file deleted and its saved value under the
        // URL key set to -1, then goes through download again. The lock is reentrant, and the
        // entry just registered has no call, so it counts as finished and is replaced.
        if (task.isDownloaded()) {
            file.delete();
            PrefUtil.putLong(url, -1l);
            return download(task);
        }
        // Each download builds its own Retrofit instance, with a client that HttpClientFactory
        // configures for this task.
        return lt_.loadBytes(sync, new Retrofit
                .Builder()
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .client(HttpClientFactory.builderFor(task).build())
                .build()
                .create(RetrofitService.class));
    }

    /**
     * Streams the body into the target file in 8 KB chunks. Only when task.isCompleted() is true
     * does it also copy the chunks into memory and return them; otherwise it returns null. Read
     * and write exceptions reach the caller after the streams are closed, and any failure while
     * closing, including on a stream that was never opened, is ignored.
     */
    private byte[] saveResponse(DownloadTask task, Response<ResponseBody> response) throws Exception {
        InputStream is = null;
        FileOutputStream fos = null;
        ByteArrayOutputStream buffer = null;
        try {
            if (task.isCompleted()) {
                buffer = new ByteArrayOutputStream();
            }
            is = response.body().byteStream();
            File file = task.getTargetFile();
            // The file is opened in append mode only for a 206 partial response, which extends bytes
            // already on disk; a full 200 response replaces the file.
            fos = new FileOutputStream(file, response.code() == 206);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                if (task.isCompleted()) {
                    buffer.write(buf, 0, len);
                }
            }
            if (task.isCompleted()) {
                return buffer.toByteArray();
            }
            return null;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
            try {
                is.close();
            } catch (Exception e) {
            }
            try {
                buffer.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uploads the bean's file to the bean's URL as one multipart part. The callback receives the
     * parsed FileUploadBean on HTTP 200, and null on any other status or on failure.
     */
    public void upload(final CallBackInterface callback, FileUploadBean bean, Activity activity, String s, boolean
            gzip, boolean noencrypt, boolean useType) {
        String url = bean.getUrl();
        File file = bean.getFile();
        int last = url.lastIndexOf("/") + 1;
        String baseUrl = url.substring(0, last);
        String subUrl = url.substring(last);
        // Unlike downloads, the base URL goes through AppUtils.toFullUrl and the client comes from
        // the default builder rather than a per-task one.
        RetrofitService retrofitService = new Retrofit
                .Builder()
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(AppUtils.toFullUrl(baseUrl))
                .client(HttpClientFactory.defaultBuilder().build())
                .build()
                .create(RetrofitService.class);
        // The MIME type comes from the file extension and falls back to application/octet-stream
        // when the extension is not recognized.
        String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap
                .getFileExtensionFromUrl(file.getPath()));
        if (TextUtils.isEmpty(fileType)) {
            fileType = "application/octet-stream";
        }
        MediaType fileTypeMT = MediaType.parse(fileType);
        RequestBody requestBody = RequestBody.create(fileTypeMT, file);
        Map<String, RequestBody> fileinfoMap = new HashMap<>();
        // the part name also carries the file name of the multipart entry
        fileinfoMap.put(file.getName() + "\"; filename=\"" + file.getName(), requestBody);
        Call<FileUploadBean> call = retrofitService.uploadFile(fileinfoMap, subUrl);
        call.enqueue(new Callback<FileUploadBean>() {
            @Override
            public void onResponse(Call<FileUploadBean> uploadCall, Response<FileUploadBean> response) {
                if (response.code() == HttpURLConnection.HTTP_OK)
                    callback.callBack(response.body());
                else
                    callback.callBack(null);
            }

            @Override
            public void onFailure(Call<FileUploadBean> uploadCall, Throwable throwable) {
                throwable.printStackTrace();
                callback.callBack(null);
            }
        });
    }

    /**
     * Takes the same lock as downloadInternal and does nothing while offline.
     */
    public void resumeAll() {
        synchronized (this) {
            NetworkInfo info = AppUtils.getNetworkInfo();
            if (!info.isConnectToNetwork()) return;

            // With no update source set, an update check is started. Otherwise a task for the
            // update URL, flagged as cancelled and with no call, is registered unless that URL is
            // already present.
            if (TextUtils.isEmpty(UpdateInfo.getSrc())) {
                new UserService().checkUpdate((Activity) null, false);
            } else {
                DownloadTask t = new DownloadTask();
                t.setUrl(UpdateInfo.getSrc());
                t.setMd5(UpdateInfo.getMD5());
                t.setCancelled(true);
                if (!tasks.containsKey(t.getUrl())) {
                    LoadTask lt = new LoadTask();
                    lt.task = t;
                    tasks.put(t.getUrl(), lt);
                }
            }

            // Keys with a null LoadTask or an empty URL are collected during the loop and removed
            // after it.
            ArrayList<String> idsToRemove = new ArrayList<>();
            Set<Map.Entry<String, LoadTask>> set = tasks.entrySet();
            // Whether the connection is Wi-Fi selects which cancellation rule resumeIfNeeded
            // applies.
            boolean isWifi = (info.getType() == ConnectivityManager.TYPE_WIFI);
            for (Map.Entry<String, LoadTask> entry : set) {
                LoadTask lt = entry.getValue();
                if (lt == null || TextUtils.isEmpty(entry.getKey())) {
                    idsToRemove.add(entry.getKey());
                    continue;
                }
                lt.resumeIfNeeded(idsToRemove, isWifi);
            }
            for (String id : idsToRemove) {
                tasks.remove(id);
            }
        }
    }

    /**
     * Stops any call in flight through cancelLoad, then removes the entry so the next download of
     * the URL starts fresh.
     */
    public void cancel(String url) {
        if (TextUtils.isEmpty(url)) return;
        LoadTask lt = tasks.get(url);
        if (lt != null) {
            lt.cancelLoad();
            tasks.remove(url);
        }
    }

    /**
     * Registers a task without starting it. If the URL is already present, its settings are merged
     * into the registered task instead, and a failure during that merge is only printed.
     */
    public void enqueue(DownloadTask t) {
        if (t == null) return;
        if (tasks.containsKey(t.getUrl())) {
            try {
                tasks.get(t.getUrl()).task.copyFrom(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LoadTask lt = new LoadTask();
            lt.task = t;
            tasks.put(t.getUrl(), lt);
        }
    }

    public void cancelTask(DownloadTask t) {
        if (t != null) {
            cancel(t.getUrl());
        }
    }

    /**
     * Counts every entry, finished or not, that is still in the map.
     */
    public boolean hasTasks() {
        return !tasks.isEmpty();
    }

    public interface RetrofitService {
        @GET("{path}")
        Call<ResponseBody> fetchFileStream(@Path("path") String path);

        @GET("{path}")
        @Streaming
        Call<ResponseBody> fetchFile(@Path("path") String path);

        @GET("{path}")
        @Streaming
        Call<ResponseBody> fetchFileWithQuery(@Path("path") String path, @QueryMap(encoded = true)
                Map<String, String> options);

        @Multipart
        @POST("{path}")
        @Streaming
        Call<FileUploadBean> uploadFile(
                @PartMap Map<String, RequestBody> map,
                @Path("path") String path);
    }

    /**
     * Pairs a DownloadTask with its in-flight call. The call is set when a request starts and set
     * back to null when it ends or is cancelled, and a null call makes the entry count as
     * finished.
     */
    public class LoadTask {
        private Call<ResponseBody> call;
        private DownloadTask task;

        private LoadTask() {
        }

        /**
         * Only cancels entries. Off Wi-Fi, an unfinished load whose task is flagged cancelled is
         * stopped. On Wi-Fi, a finished load flagged cancelled is dropped when the isautodownload
         * preference, default true, allows it. For example, the update task registered by
         * resumeAll has no call, so on Wi-Fi it is removed at once, while off Wi-Fi it stays.
         */
        private void resumeIfNeeded(ArrayList<String> idsToRemove, boolean isWifi) {
            if (!isWifi) {
                if (!isFinished() && task.isCancelled()) {
                    cancelTask(task);
                }
            } else {
                if (isFinished() && task.isCancelled() && PrefUtil.getBoolean("isautodownload", true)) {
                    cancelTask(task);
                }
            }
        }

        /**
         * Finished means nothing is left in flight: there is no task, the task has failed, there
         * is no call, or the call was cancelled.
         */
        private boolean isFinished() {
            return (task == null || task.isFailed() || call == null || call.isCanceled());
        }

        private void cancelLoad() {
            if (call != null && !call.isCanceled()) {
                // Set before cancelling, so isFinished is already true when the cancelled call's
                // failure path runs and reports onCancel rather than onError.
                task.setFailed(true);
                call.cancel();
            }
            call = null;
        }

        /**
         * Silent tasks run synchronously on the calling thread and return the saved bytes. Other
         * tasks are enqueued and return null at once, with results going to the listener. In both
         * cases the URL entry is removed after saving, and a file that fails isValid is deleted,
         * its retry count is raised, and downloadInternal runs again.
         */
        private byte[] loadBytes(boolean sync, RetrofitService rs) {
            final String url = task.getUrl();
            int index = url.lastIndexOf("/") + 1;
            String path = url.substring(index);
            byte[] pictureBytes = null;
            if (task.isSilent()) {
                // Executed on the calling thread; when reached from downloadInternal, the helper's
                // lock is still held.
                call = rs.fetchFileStream(path);
                if (!sync) {
                    try {
                        task.getProgressListener().onStart(task);
                    } catch (Exception e) {
                    }
                }
                try {
                    Response<ResponseBody> response = call.execute();
                    pictureBytes = saveResponse(task, response);
                    tasks.remove(url);
                    if (!task.isValid()) {
                        task.getTargetFile().delete();
                        task.setRetryCount(task.getRetryCount() + 1);
                        // The result of the retry is returned in place of the invalid bytes.
                        return downloadInternal(task, false);
                    }
                    try {
                        task.getProgressListener().onSuccess(task, pictureBytes);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    AppUtils.logWithDefaultLevel(LOG_TAG, "load:" + e.getMessage());
                    try {
                        // A load stopped through cancelLoad is already finished at this point, so
                        // it is reported as onCancel rather than onError.
                        if (isFinished()) {
                            task.getProgressListener().onCancel(task);
                        } else {
                            task.getProgressListener().onError(task, e);
                        }
                    } catch (Exception e1) {
                    }
                    e.printStackTrace();
                    call = null;
                }
            } else {
                // Splits a query off the path before it reaches @Path. For example,
                // app.apk?v=3&k=x becomes path app.apk with query {v=3, k=x}.
                boolean hasQuery = path.contains("?");
                if (hasQuery) {
                    String singlePath = path.substring(0, path.indexOf("?"));
                    HashMap<String, String> query = parseQuery(path);
                    call = rs.fetchFileWithQuery(singlePath, query);
                } else {
                    call = rs.fetchFile(path);
                }
                if (!sync) {
                    try {
                        task.getProgressListener().onStart(task);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(final Call<ResponseBody> responseCall, final Response<ResponseBody> response) {
                        // The body is written on a new thread, so the file copy does not run on
                        // Retrofit's callback thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only 200 and 206 are saved; a 206 makes saveResponse append
                                    // to the existing file.
                                    if (response.code() == HttpURLConnection.HTTP_OK || response.code() == 206) {
                                        byte[] pictureBytes = saveResponse(task, response);
                                        tasks.remove(url);
                                        if (!task.isValid()) {
                                            task.getTargetFile().delete();
                                            task.setRetryCount(task.getRetryCount() + 1);
                                            // Starts the retry and does not use its result here.
                                            downloadInternal(task, false);
                                            return;
                                        }
                                        try {
                                            task.getProgressListener().onSuccess(task, pictureBytes);
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        try {
                                            // Any other status is logged and reported as a
                                            // LoadException that carries the code.
                                            AppUtils.logWithDefaultLevel(LOG_TAG, "出错了，返回的状态吗是" + response.code());
                                            task.getProgressListener().onError(task, new LoadException("出错了，返回的状态吗是" + response.code()));
                                        } catch (Exception e) {
                                        }
                                    }
                                } catch (Exception err) {
                                    AppUtils.logWithDefaultLevel(LOG_TAG, err.getClass().getSimpleName() + "---onResponse:code:" +
                                            response.code() +
                                            ",body:" +
                                            response.body() +
                                            ",msg:" +
                                            response.message() +
                                            ",isSuccessful:" +
                                            response.isSuccessful() +
                                            "-------err:" +
                                            err.getMessage());
                                    try {
                                        if (isFinished()) {
                                            task.getProgressListener().onCancel(task);
                                        } else {
                                            // Socket timeouts and closed sockets are reported as
                                            // interruptions. Other non-socket errors are written
                                            // to exception.txt and reported through onError.
                                            if (err instanceof SocketException) {
                                                String errMsg = err.getMessage();
                                                if (TextUtils.isEmpty(errMsg)) {
                                                    task.getProgressListener().onError(task, err);
                                                } else if (errMsg.contains("ETIMEDOUT") || errMsg.contains("Socket closed")) {
                                                    task.getProgressListener().onInterrupted(task);
                                                } else {
                                                    task.getProgressListener().onError(task, err);
                                                }
                                            } else {
                                                ExceptionLogger.appendToFile("exception.txt", err.getClass().getSimpleName()
                                                        +
                                                        "---onResponse:code:" +
                                                        response.code() +
                                                        ",body:" +
                                                        response.body() +
                                                        ",msg:" +
                                                        response.message() +
                                                        ",isSuccessful:" +
                                                        response.isSuccessful() +
                                                        "-------err:" +
                                                        err.getMessage());
                                                task.getProgressListener().onError(task, err);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    err.printStackTrace();
                                }
                                // Clearing the call marks the entry as finished, whatever the
                                // outcome was.
                                call = null;
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> responseCall, Throwable throwable) {
                        // Network failures and cancelled calls arrive here, and the same
                        // isFinished test separates a cancel from an error.
                        AppUtils.logWithDefaultLevel(LOG_TAG, "onFailure:" + throwable.getMessage());
                        try {
                            if (isFinished()) {
                                task.getProgressListener().onCancel(task);
                            } else {
                                task.getProgressListener().onError(task, throwable);
                            }
                        } catch (Exception e) {
                        }
                        call = null;
                    }
                });
            }
            return pictureBytes;
        }

        /**
         * Takes the text after the last '?' and splits it on '&' and then '='. A pair with no
         * value, such as flag or a=, throws NoSuchElementException on the second nextToken and is
         * skipped. For a=1=2 only the key a with value 1 is kept, and a repeated key keeps its
         * last value.
         */
        private HashMap<String, String> parseQuery(String path) {
            HashMap<String, String> query = new HashMap<>();
            path = path.substring(path.lastIndexOf("?") + 1);
            StringTokenizer st = new StringTokenizer(path, "&");
            while (st.hasMoreTokens()) {
                try {
                    StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
                    query.put(st2.nextToken(), st2.nextToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return query;
        }
    }
}
