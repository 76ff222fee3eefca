/*
 * Static helpers shared across the app, which reach global state through ApplicationData.instance.
 * String resources drive server addresses, feature flags and version text, and the URL builders
 * such as toFullUrl rest on getBaseAddress, which switches to AppSessionManager once the server
 * has been switched. Other groups format times, decode and scale bitmaps, read device and network
 * facts, set window flags, brightness and navigation-bar colour, and show toasts and a loading
 * dialog. Static fields carry state between calls: the reused toast and centerToast, the single
 * tracked loading dialog, and lastClickTime for rapid-click checks. Many helpers catch exceptions
 * and return an empty string, 0, false or null instead of throwing.
 */
package com.tallatix.android.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallatix.android.AppSessionManager;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.api.network.service.ConfigService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.ormlite.dao.PreDeleteBookDao;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.common.update.ReaderPreferences;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.media.MediaServerConfig;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.customControls.SharePopupWindow;
import com.tallatix.android.view.dialog.LoadingDialog;
import com.tallatix.android.view.homepage.bookshelf3.HomeBookShelfPresenter;
import com.tallatix.xiangcunread.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 通用工具类
 */
public class AppUtils {
    private final static String TAG = "Tools";

    /**
     * 使用默认tag输出日志
     *
     * @param msg
     */
    public static void logTadu(String msg) {
        // Routes to logWithDefaultLevel with a fixed tag, so the message is written at error level
        // and only when isDebugLog is true.
        logWithDefaultLevel("novelapp", msg);
    }

    /**
     * debug log, use default level error
     *
     * @param tag
     * @param msg
     */
    public static void logWithDefaultLevel(String tag, String msg) {
        // Passes Log.ERROR, which logAtLevel handles in its default branch, so these messages come
        // out through Log.e.
        logAtLevel(tag, msg, Log.ERROR);
    }

    /**
     * debug log with level
     *
     * @param tag
     * @param msg
     */
    public static void logAtLevel(String tag, String msg, int level) {
        // Every call rereads the isDebugLog string resource; when that does not read as true,
        // nothing is logged at any level.
        if (isDebugLog()) {
            // DEBUG, WARN, INFO and VERBOSE map to their own Log methods; ERROR, ASSERT and any
            // other int fall to the default branch and use Log.e.
            switch (level) {
                case Log.DEBUG:
                    Log.d(tag, msg);
                    break;
                case Log.WARN:
                    Log.w(tag, msg);
                    break;
                case Log.INFO:
                    Log.i(tag, msg);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, msg);
                    break;
                default:
                    Log.e(tag, msg);
                    break;
            }
        }
    }

    /**
     * Picks the root for relative API paths: the address string resource normally, or
     * AppSessionManager's address for the current server type once the server has been switched.
     * toFullUrl, appendReadLike, buildBookDetailUrl and getBookCommentUrl all prefix with this
     * value.
     */
    public static String getBaseAddress() {

        if (!AppSessionManager.isServerSwitched()) {
            return AppUtils.getStringRes(R.string.address);
        } else {
            return AppSessionManager.getServerAddress(AppSessionManager.getServerType());
        }
    }

    /**
     * 根据配置文件获取接口地址
     */
    public static String getHttpAddress() {

        if (!AppSessionManager.isServerSwitched()) {
            String url = ApplicationData.instance.getHostResolver().getServerIp(AppUtils.getHost2());
            if (TextUtils.isEmpty(url))
                return AppUtils.getStringRes(R.string.address);
            else
                return "http://" + url;
        } else {
            return AppSessionManager.getServerAddress(AppSessionManager.getServerType());
        }
    }

    //获取书吧的地址
    public static String getBookBarAddress() {
        return AppUtils.getStringRes(R.string.bookBarAddress);
    }

    //转换图片的路径
    public static String resolveBookBarUrl(String url) {
        return (url == null || "".equals(url) || url.toLowerCase().contains("http://") ? url :
                (AppUtils.getBookBarAddress() + url));
    }

    /**
     * Makes the same switched/unswitched choice as getBaseAddress but returns only the host, via
     * getHostFromUrl.
     */
    public static String getHost2() {
        if (!AppSessionManager.isServerSwitched()) {
            return getHostFromUrl(AppUtils.getStringRes(R.string.address));
        } else {
            return getHostFromUrl(AppSessionManager.getServerAddress(AppSessionManager.getServerType()));
        }
    }

    public static String getHostFromUrl(String url) {
        String tempHost = "";

        // java.net.URL accepts only known protocols, so a bare host without a scheme throws
        // MalformedURLException and the method returns an empty string.
        try {
            URL URL = new URL(url);
            tempHost = URL.getHost();

        } catch (MalformedURLException e) {

        }
        return tempHost;
    }

    public static boolean isAnalysisHost() {
        // Boolean.valueOf yields true only for the text "true" in any letter case; any other
        // resource text, including an empty one, reads as false. The other flag getters below
        // follow the same rule.
        return Boolean.valueOf(AppUtils.getStringRes(R.string.isAnalysisHost));
    }

    public static String getMediaAddress() {
        return AppUtils.getStringRes(R.string.mediaAddress);
    }

    public static String getMediaAddressOrDefault() {
        // Prefers the server held by MediaServerConfig and falls back to the media7Address
        // resource when that is null or empty; toFullMediaUrl prefixes relative media paths with
        // the result.
        String mediaServer = MediaServerConfig.getInstance().getMediaServer();
        if (TextUtils.isEmpty(mediaServer)) {
            mediaServer = AppUtils.getMedia7Address();
        }
        return mediaServer;
    }

    public static String getMedia7Address() {
        return AppUtils.getStringRes(R.string.media7Address);
    }

    public static String getMedia7Host() {
        return parseHost(getMedia7Address());
    }


    public static String parseHost(String uri) {

        // Uri.parse does not validate its input, so a string without a scheme and authority yields
        // a null host rather than an exception.
        Uri parsed = Uri.parse(uri);

        return parsed.getHost();
    }

    /**
     * 半角字符转换为全角字符
     *
     * @param str
     * @return
     */
    public static String toFullWidth(String str) {
        // Null and empty input return an empty string rather than null.
        if (TextUtils.isEmpty(str))
            return "";
        char[] c = str.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // The ASCII space maps to 12288 (U+3000, the ideographic space), which lies outside
            // the fixed-offset block used for the other characters.
            if (c[i] == ' ') {
                c[i] = (char) 12288;
                continue;
            }
            // Every other char below 127 is shifted by 65248 (0xFEE0) into the Unicode full-width
            // forms, e.g. 'A' (65) becomes 65313 'Ａ'; control characters below 32 get the same
            // shift, and chars of 127 and above stay unchanged.
            if (c[i] < 127) {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    /**
     * Ping网络连接是否正常
     *
     * @param num 执行次数
     * @param ip 执行的Host
     * @return true网络正常，false网络异常
     * @throws Exception
     */
    public static boolean pingHost(int num, String ip) throws Exception {
        Process p = null;

        // Runs the device's ping binary with -c num and blocks in waitFor until the process exits,
        // so the calling thread waits for the whole run; exit status 0 gives true and any other
        // status false.
        p = Runtime.getRuntime().exec("/system/bin/ping -c " + num + " " + ip);
        int status = p.waitFor();

        // 当status=0时执行成功
        return status == 0;
    }

    /**
     * 客户端是否在内网环境
     *
     * @return true在内网，false在外网
     */
    public static boolean isInternal() {
        return Boolean.valueOf(AppUtils.getStringRes(R.string.isInternal));
    }

    /**
     * 是否再次显示引导页
     *
     * @return 配置值
     */
    public static boolean isShowGuidePageAgain() {
        return Boolean.valueOf(AppUtils.getStringRes(R.string.isShowGuidePageAgain));
    }


    /**
     * 是否跳过第三方登录界面
     *
     * @return true跳过第三方登录界面
     */
    public static boolean isSkipThirdLoginView() {
        return Boolean.valueOf(AppUtils.getStringRes(R.string.isSkipThirdLoginView));
    }


    /**
     * 是否内置指定本地书
     *
     * @return 配置值
     */
    public static boolean isBuildInAppointBook() {
        return Boolean.valueOf(AppUtils.getStringRes(R.string.isBuildInAppointBook));
    }

    /**
     * @param res
     * @return
     */
    public static String getStringRes(int res) {
        // Every resource helper here reads through the ApplicationData.instance singleton, so the
        // application object must exist before the first call.
        return ApplicationData.instance.getString(res);
    }

    /**
     * @param res
     * @return
     */
    public static Boolean getBooleanRes(int res) {
        return ApplicationData.instance.getResources().getBoolean(res);
    }


    /**
     * @param resId
     * @param formatArgs
     * @return
     */
    public static String getFormattedString(int resId, Object... formatArgs) {
        // Substitutes formatArgs into the resource's format specifiers the way String.format does.
        return ApplicationData.instance.getString(resId, formatArgs);
    }


    /***
     * 返回是否推送开启/关闭
     *
     * @return true 开启
     */
    public static boolean isPush() {
        return Boolean.valueOf(AppUtils.getStringRes(R.string.isPush));
    }


    /**
     * 得到应用存储目录名
     *
     * @return 返回目录名
     */
    public static String getAppFolderName() {
        return AppUtils.getStringRes(R.string.applacation_folder_name);
    }


    /**
     * 写字节流到文件
     *
     * @param bt       数据源
     * @param fullfile 文件路径
     */
    public static void writeBytesToFile(byte[] bt, String fullfile) {
        DataOutputStream dos = null;
        try {
            // The file is created when missing, but its parent directory must already exist;
            // otherwise createNewFile throws IOException, which is printed and swallowed like
            // every other failure here, so callers get no signal of a failed write.
            File file = new File(fullfile);
            if (!file.exists()) {
                file.createNewFile();
            }
            // A FileOutputStream opened without append truncates existing content, so the file
            // ends up holding exactly bt.
            dos = new DataOutputStream(new FileOutputStream(fullfile));
            dos.write(bt);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when write throws.
            try {
                if (dos != null)
                    dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 获取图片类型，通过图片
     *
     * @param b 要分析的数据源
     * @return 图片类型
     */
    public static String getImageType(byte[] b) {
        // Compares the leading bytes against the standard BMP, GIF, JPEG and PNG signatures in
        // that order and returns the first match's extension, or null for anything else. The
        // checks index as far as b[3], so an array too short for the bytes a check reaches throws
        // ArrayIndexOutOfBoundsException.
        if (b[0] == 0x42 && b[1] == 0x4D) {
            return "bmp";
        }
        if (b[0] == 0x47 && b[1] == 0x49 && b[2] == 0x46
                && b[3] == 0x38) {
            return "gif";
        }
        // Java bytes are signed, so values above 0x7F are cast to byte; without the cast 0xFF
        // would be the int 255 and could never equal an array element.
        if (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) {
            return "jpg";
        }
        if (b[0] == (byte) 0x89 && b[1] == (byte) 0x50
                && b[2] == (byte) 0x4E && b[3] == (byte) 0x47) {
            return "png";
        }
        return null;
    }


    /**
     * 根据包名获取Apk版本代码
     *
     * @return 获取当前apk的版本号
     */
    public static int getVersionCode() {
        int versionCode = 0;

        try {
            // Looks up this app's own PackageInfo; any failure leaves versionCode at 0, so 0 means
            // the lookup failed.
            versionCode = ApplicationData.instance.getPackageManager()
                    .getPackageInfo(AppUtils.getPackageName(), 0).versionCode;
        } catch (Exception e2) {

            e2.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 获取应用包名
     *
     * @return 获取当前应用的包名
     */
    public static String getPackageName() {
        return ApplicationData.instance.getPackageName();
    }

    /**
     * 是否输出log
     *
     * @return true输出log，false不输出log
     */
    public static boolean isDebugLog() {
        try {
            // Only a resource value reading "true" enables logging; if reading the resource
            // throws, the catch returns true and logging stays on.
            return Boolean.parseBoolean(AppUtils.getStringRes(R.string.isDebugLog));
        } catch (Exception e) {
            return true;
        }
    }

    public static int getVersionPatch(String versionName) {
        try {
            versionName = versionName.substring(4, versionName.lastIndexOf("."));
            return Integer.parseInt(versionName);
        } catch (Exception e) {
            Logger.e("Get after novelapp version error: " + e.getMessage());
            return 0;
        }
    }

    public static int getVersionMajor(String versionName) {
        int sub = 0;
        try {
            sub = (versionName.length() > 3) ? Integer.parseInt(versionName.substring(2, 3)) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sub;
    }

    public static float getVersionNumber(String versionName) {
        return Float.parseFloat(String.valueOf(getVersionMajor(versionName) + "." + getVersionPatch(versionName)));

    }

    /**
     * 获取apk版本号
     *
     * @return 获取当前apk的版本号
     */
    public static String getVersionLabel() {
        String versionName = "";

        try {
            versionName = ApplicationData.instance.getPackageManager()
                    .getPackageInfo(AppUtils.getPackageName(), 0).versionName;

            if (versionName != null) {
                // 渠道号添加的到版本号中
                return AppUtils.getStringRes(R.string.platformNo) + "." + versionName + "." + AppUtils.getStringRes(R.string.channelsNo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 获取apk版本名
     *
     * @return 获取当前apk的版本名
     */
    public static String getVersionName() {
        String versionName = "";

        try {
            versionName = ApplicationData.instance.getPackageManager()
                    .getPackageInfo(AppUtils.getPackageName(), 0).versionName;

            // Same lookup as getVersionLabel without the platform and channel parts; null or
            // failure gives an empty string.
            if (versionName != null) {
                return versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getLogVersion() {
        return AppUtils.getStringRes(R.string.logversion);
    }

    /**
     * 是否是单书
     *
     * @return True 单书，False 多书
     */
    public static Boolean isSingleBook() {
        Boolean result = false;
        try {
            // The boxed result is never null: it starts false and stays false on any exception.
            result = Boolean.valueOf(AppUtils.getStringRes(R.string.isSingleBook));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取存储目录
     *
     * @return
     */
    public static String getStorageDir() {
        // Single-book builds use a directory built from a fixed prefix and the application folder
        // name resource, wrapped in slashes; other builds share AppPaths.DEFAULT_DIR.
        if (AppUtils.isSingleBook()) {
            return "/tadu_" + AppUtils.getAppFolderName() + "/";
        } else {
            return AppPaths.DEFAULT_DIR;
        }
    }

    /**
     * 是否默认展示新手教程组
     *
     * @return True:展示新手教程组。False:展示教程
     */
    public static Boolean isShowNewUserGuide() {
        Boolean result = false;
        try {
            result = Boolean.valueOf(AppUtils.getStringRes(R.string.isShowNewUserGuide));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 检查网络是否连通
     *
     * @return true 连接 ，false无网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        // Scans every network the ConnectivityManager reports, not only the active one, and
        // returns true as soon as any of them is CONNECTED; a missing service or null array gives
        // false.
        NetworkInfo[] info = cm.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 得到当前连接的网络信息
     *
     * @return NetworkInfo
     */
    public static com.tallatix.android.model.NetworkInfo getNetworkInfo() {
        // The model object is returned even when lookup fails partway, carrying whatever fields
        // were set before the exception; with no active, available and connected network only
        // connectToNetwork is set, to false.
        com.tallatix.android.model.NetworkInfo info = new com.tallatix.android.model.NetworkInfo();

        try {
            ConnectivityManager conn = (ConnectivityManager) ApplicationData.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo networkInfo = conn.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                info.setConnectToNetwork(true);
                info.setType(networkInfo.getType());

                // Wi-Fi is treated as a direct connection: no proxy, and the type name stored as
                // proxyName.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // wifi
                    info.setProxy(false);
                    info.setProxyName(networkInfo.getTypeName());

                } else {
                    // 非wifi，读取代理设置
                    String proxyHost = android.net.Proxy.getDefaultHost();

                    // android.net.Proxy.getDefaultHost returns null when no mobile proxy is
                    // configured; then proxy is false and host and port stay unset. proxyName
                    // receives the network's extra info in both cases.
                    if (proxyHost != null) {
                        info.setProxy(true);
                        info.setProxyHost(proxyHost);
                        info.setProxyPort(android.net.Proxy.getDefaultPort());
                    } else {
                        info.setProxy(false);
                    }

                    info.setProxyName(networkInfo.getExtraInfo());
                }

            } else {
                info.setConnectToNetwork(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * 获取目标主机的IP地址
     *
     * @param url url路径
     * @return 返回目标主机的IP
     */
    public static String getHostIp(String url) {
        String ip = "";

        try {
            // Performs a DNS lookup of the URL's host, which blocks on the network; an unknown
            // host gives an empty string. A URL without a host passes null to getByName, which
            // resolves to the loopback address.
            InetAddress in = InetAddress.getByName(Uri.parse(url).getHost());
            ip = in.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return ip;
    }

    /**
     * 获取本机IP，内网地址返回空
     *
     * @return 返回本机IP
     */
    public static String getLocalIpAddress() {
        String ip = "";

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    // The first non-loopback IPv4 address found ends the search, even when it is
                    // then blanked as private, so later interfaces are never examined.
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress().toString();
                        if (ip.startsWith("10.")) {
                            ip = "";
                        } else if (ip.startsWith("192.168.")) {
                            ip = "";
                        } else if (ip.startsWith("172")) {
                            if (Integer.valueOf(ip.split("\\.")[1]) >= 16
                                    && Integer.valueOf(ip.split("\\.")[1]) <= 31) {
                                ip = "";
                            }
                        }
                        return ip;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a SocketException while listing interfaces, yields an empty
            // string.
            e.printStackTrace();
            ip = "";
        }

        return ip;
    }


    /**
     * 获取当前系统时间的时间戳,到分钟(yyyy-MM-dd HH:mm)
     *
     * @return
     */
    public static String getNowMinute() {
        Date date = new Date();
        // Each call builds its own SimpleDateFormat, so no formatter instance is shared between
        // threads; the device's default time zone and locale apply to all the time formatters
        // here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    /**
     * 获取系统当前时间，到秒(yyyy-MM-dd HH:mm:ss)
     *
     * @return
     */
    public static String getNowSeconds() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * 获取当前系统时间(yyyy-MM-dd HH:mm:ss:SS)时分秒毫秒
     *
     * @return
     */
    public static String getNowMillis() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
        return sdf.format(date);
    }

    public static String formatMillis(long time) {
        Date date = new Date(time);
        // "SS" prints the milliseconds with at least two digits: 5 ms becomes "05" and 123 ms
        // stays "123".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
        return sdf.format(date);
    }

    /**
     * 返回当前日期(格式：20140712)
     * @return
     */
    public static String getTodayDateCompact() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(date);
    }

    /**
     * 获取当前日期的周键
     * @return
     */
    public static String getCurrentWeekKey() {
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        // Re-setting today's date after changing the first day of the week makes WEEK_OF_YEAR be
        // computed with Monday as the week's start.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Year and week number are concatenated without padding, so week 7 gives the four-digit
        // year followed by "7" and week 12 the year followed by "12".
        String week = String.valueOf(c.get(Calendar.YEAR)) + String.valueOf(c.get(Calendar.WEEK_OF_YEAR));
        return week;
    }

    /**
     *
     * @param toCheckTime 要校验的时间
     * @return 如果两个时间点都在一周内返回True,否则返回False
     */
    public static boolean isInSameWeek(long toCheckTime) {
        long currentTime = getCurrentTimeMillis();

        long diffTime = Math.abs(toCheckTime - currentTime);

        // 7*24*60*60*1000 is 604,800,000 ms and still fits in an int; times further apart than
        // that cannot share a week, so calendars are built only for closer pairs.
        if (diffTime > 7 * 24 * 60 * 60 * 1000) {  // 相差7天以上 肯定不是同一星期
            return false;
        }

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        currentCalendar.set(
                currentCalendar.get(Calendar.YEAR),
                currentCalendar.get(Calendar.MONTH),
                currentCalendar.get(Calendar.DAY_OF_MONTH));

        // Both calendars start weeks on Monday and only their WEEK_OF_YEAR numbers are compared: a
        // Sunday and the following Monday, one day apart, land in different weeks and give false.
        int currentWeek = currentCalendar.get(Calendar.WEEK_OF_YEAR);
        // The week numbers go through logWithDefaultLevel, so they appear only when debug logging
        // is on.
        logWithDefaultLevel("verifyIsInOneWeekWithCurrTime", "currWeek : " + currentWeek);

        Calendar goalCalendar = Calendar.getInstance();
        goalCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        goalCalendar.setTimeInMillis(toCheckTime);
        goalCalendar.set(goalCalendar.get(Calendar.YEAR), goalCalendar.get(Calendar.MONTH), goalCalendar.get(Calendar.DAY_OF_MONTH));
        int goalWeek = goalCalendar.get(Calendar.WEEK_OF_YEAR);
        logWithDefaultLevel("verifyIsInOneWeekWithCurrTime", "goalWeek : " + goalWeek);


        return currentWeek == goalWeek;
    }


    /**
     * 获取当前小时分钟(HH:mm)
     *
     * @return
     */
    public static String getCurrentHourMinute() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    /**
     * 获取当前的分钟(mm)
     *
     * @return 分钟
     */
    public static String getCurrentMinute() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("mm");
        return sdf.format(date);
    }



    /**
     * 取得以毫秒为单位的当前时间。
     *
     * @return 返回当前毫秒时间
     */
    public static long getCurrentTimeMillis() {
        // Time source used by isInSameWeek and getNowDate.
        return System.currentTimeMillis();
    }

    /**
     * 获取当前日期(yyyy-MM-dd)
     *
     * @return
     */
    public static String getNowDate() {
        return formatDate(AppUtils.getCurrentTimeMillis());
    }

    /**
     * 获取日期(yyyy-MM-dd)
     *
     * @return
     */
    public static String formatDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Converts a millisecond span to whole days, rounding any remainder up. A day is 86,400,000
     * ms, so 90,000,000 ms is one day plus a remainder and returns 2, exactly 172,800,000 returns
     * 2, and 0 returns 0.
     */
    public static int getDaysCeil(long timeDifference) {
        // 不足一天的部分按一天计
        int daysCeil = (timeDifference % (24 * 3600 * 1000) == 0) ? (int) (timeDifference / (24 * 3600 * 1000)) : (int) (timeDifference / (24 * 3600 * 1000)) + 1;

        return daysCeil;
    }

    /**
     * 格式化几分钟之前，今天09:08，昨天09:08
     *
     * @param lasttime 相对时间
     * @param millis   毫秒
     * @return 返回格式化后的相对时间戳字符串
     */
    public static String formatRelativeTime(long lasttime, long millis) {

        long detaTime = millis - lasttime;

        String relative = "";
        // A lasttime later than millis is clamped to "0秒前" instead of being shown as a future
        // time.
        if (detaTime < 0) {
            relative = "0秒前";
        } else if (detaTime < 1 * 60 * 1000) {
            relative = (detaTime / 1000)
                    + "秒前";
        } else if (detaTime < 60 * 60 * 1000) {

            // 计算相差的分钟数
            long minute = detaTime / 1000 / 60;

            relative = minute + "分钟前";
        } else {

            // From one hour on, lasttime's calendar date is compared with millis's date and with
            // the date exactly 24 hours earlier: a match gives "今天" or "昨天" with HH:mm, anything
            // older the full yyyy-MM-dd HH:mm.
            Date lastdate = new Date(lasttime);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = sdf.format(new Date(millis));
            String lastString = sdf.format(new Date(millis - 24 * 60 * 60 * 1000));
            String lastdateString = sdf.format(lastdate);

            if (lastdateString.equals(dateString)) {

                sdf = new SimpleDateFormat("HH:mm");
                String time = sdf.format(lastdate);
                relative = "今天  " + time;
            } else if (lastdateString.equals(lastString)) {
                sdf = new SimpleDateFormat("HH:mm");
                String time = sdf.format(lastdate);
                relative = "昨天  "
                        + time;
            } else {

                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                relative = sdf.format(lastdate);
            }
        }
        return relative;
    }

    /**
     * 判断两个时间戳的差值是否大于指定间隔
     *
     * @param start 开始时间
     * @param end   结束时间
     * @param gap   时间间隔
     * @return true差值大于间隔
     */
    public static boolean isTimeWithin(String start, String end, long gap) {
        try {

            // Both strings must parse as longs; null or non-numeric values are caught and give
            // false. The answer comes from isGapGreaterThan, so "1000", "5000" with gap 3000 is
            // true (5000 - 1000 - 3000 = 1000 > 0) and with gap 4000 is false.
            long startLong = Long.valueOf(start);
            long endLong = Long.valueOf(end);
            return isGapGreaterThan(startLong, endLong, gap);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否为白天
     *
     * @return true为白天，false为黑夜
     */
    public static Boolean isDaytime() {
        String currentTime = getCurrentHourMinute();
        // The hour is parsed from the HH:mm text; 08:00 through 21:59 count as daytime, so 22:00
        // and 07:59 return false.
        int currenHour = Integer.valueOf(currentTime.substring(0,
                currentTime.lastIndexOf(":")));
        if (currenHour < 22 && currenHour >= 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 复制选择的文字
     *
     * @param content 复制的文字
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void copyToClipboard(String content) {
        Context context = ApplicationData.instance;
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            // The text is trimmed before copying and stored under an empty label; a null content
            // throws inside the try and shows the failure toast instead of the success one.
            clipboard.setPrimaryClip(ClipData.newPlainText("", content.trim()));

            AppUtils.showToast(context.getString(R.string.menu_select_text_copy_tip), false);
        } catch (Exception e) {
            AppUtils.showToast(context.getString(R.string.menu_select_text_copy_tip_err), false);
        }
    }


    /**
     * 安装apk
     *
     * @param activity context
     * @param apkPath  apk路径
     */
    public static void installApk(Activity activity, String apkPath) {
        File installFile = new File(apkPath);
        if (installFile.exists()) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);

            // From Android 7.0 getFileUri returns a FileProvider content URI, which the installer
            // can open only with these URI grants; earlier versions receive a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.setDataAndType(getFileUri(activity, installFile), "application/vnd.android.package-archive");
            activity.startActivity(intent);
        } else {
            // A missing file shows the update-failed toast and launches nothing.
            AppUtils.showToast(activity.getString(R.string.menu_update_fail), false);
        }
    }

    // 添加快捷方式至桌面
    public static void createShortcut(final Activity activity, final int iconResId, final Activity clazz) {
        try {
            // Any existing shortcut is removed first, and a failure there is ignored so the
            // install below still runs.
            removeShortcut(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The install broadcast is posted 2000 ms after the removal; new Handler() binds to the
        // calling thread's Looper, so this must be called from a thread that has one, such as the
        // main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 添加快捷方式
                Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                // 快捷方式的名字
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
                // 不允许重复创建
                intent.putExtra("duplicate", false);
                // The shortcut launches the runtime class of the clazz instance with ACTION_MAIN,
                // CATEGORY_LAUNCHER and the same task flags removeShortcut uses.
                Intent intent2 = new Intent(activity,
                        clazz.getClass());
                intent2.setAction(Intent.ACTION_MAIN);
                intent2.addCategory(Intent.CATEGORY_LAUNCHER);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
                Parcelable parcelable = Intent.ShortcutIconResource.fromContext(activity, iconResId);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, parcelable);
                activity.sendBroadcast(intent);
            }
        }, 2000);
    }

    // 删除桌面快捷方式
    public static void removeShortcut(Context c) {
        // Builds the uninstall broadcast with the app name and a launcher intent for c's own class
        // as extras; launchers read these extras to pick the shortcut to remove.
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        String title = c.getString(R.string.app_name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        Intent intent2 = new Intent();
        intent2.setClass(c, c.getClass());
        intent2.setAction(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);

        c.sendBroadcast(intent);
    }

    /**
     * 检查是否为有效的用户名，由6-16位字母或数字组成
     *
     * @param userName 用户名
     * @return true：是有效名称 false：不是有效名称
     */
    public static boolean isValidUsername(String userName) {
        // matches requires the whole string to fit: 6 to 16 ASCII letters or digits, so "abc12" (5
        // characters) and names with underscores fail; a null name throws NullPointerException.
        String pattern = "[A-Za-z0-9]{6,16}";
        return userName.matches(pattern);
    }

    /**
     * 为相对url添加base路径
     *
     * @param url 图片引用路径
     * @return 更换路径后的图片路径
     */
    public static String toFullUrl(String url) {
        return (url == null || "".equals(url) || url.toLowerCase().contains("http://")
                || url.toLowerCase().contains("https://") ? url :
                AppUtils.getBaseAddress() + url);
    }


    /**
     * 为相对url添加媒体服务器路径
     *
     * @param url 图片引用路径
     * @return 更换路径后的图片路径
     */
    public static String toFullMediaUrl(String url) {
        // Same rule as toFullUrl, but the prefix comes from getMediaAddressOrDefault.
        return (TextUtils.isEmpty(url) || url.toLowerCase().contains("http://")
                || url.toLowerCase().contains("https://") ? url :
                AppUtils.getMediaAddressOrDefault() + url);
    }

    /**
     * 为url添加base路径并追加readLike参数
     *
     * @param url 路径
     * @return 更换路径后的路径
     */
    public static String appendReadLike(String url) {
        // "&readLike=" is appended unconditionally, so url is expected to carry a query string
        // already; the value is read from ReaderPreferences at call time.
        return (AppUtils.getBaseAddress()
                + url + "&readLike=" + ReaderPreferences.getInstance().getReadLike());
    }

    /**
     * 获取存储根目录
     */
    public static String getStorageRoot() {
        String sdPath;
        String storageInternalRoot = AppPaths.INTERNAL_ROOT;
        String storageExternalRoot = AppPaths.EXTERNAL_ROOT;

        try {
            // 如果有SD卡
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && Environment.getExternalStorageDirectory().canWrite()) {
                sdPath = storageExternalRoot;
            } else {
                sdPath = storageInternalRoot;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sdPath = storageInternalRoot;
        }
        return sdPath;
    }


    public static int dpToPx(float dp) {
        try {
            float density = ApplicationData.instance.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus
            // 0.5 gives 5 px. If the metrics cannot be read, the dp value itself is returned,
            // truncated.
            return (int) (dp * density + 0.5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (int) dp;
    }

    /**
     * 获取45dp对应的像素值
     */
    public static int getDefaultIconSize(Context context) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        // Truncates rather than rounds: density 2.0 gives 90 px, density 1.33 gives 59 (59.85 cut
        // down).
        int width = (int) (45 * metric.density);
        return width;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Width and height scale independently, so the aspect ratio is not kept: 200x100 to
            // 100x100 scales x by 0.5 and y by 1.0. A null input or a failure in createBitmap
            // returns null.
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap sizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            return sizedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 解析图片文件
     */
    public static Bitmap decodeFile(String filePath) {
        // Null or empty paths and missing files return null without touching BitmapFactory, which
        // itself returns null for data it cannot decode.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        Bitmap bitmap = null;

        try {
            File file = new File(filePath);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    /**
     * 按尺寸解析图片文件
     */
    public static Bitmap decodeSampledFile(String file) {

        if (file == null) {
            return null;
        }

        Bitmap result = null;

        try {

            File toFile = new File(file);

            if (!toFile.exists()) {
                return null;
            }

            // 获得图片的宽高，并不把图片加载到内存中
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight; no pixel memory is allocated.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(new FileInputStream(file), null, options);

            int width = options.outWidth;
            int height = options.outHeight;

            // 提取缩略图
            int scale = 1;

            // Each halving that keeps both sides at 70 or more adds one to scale rather than
            // doubling it: 600x400 halves to 300x200 (scale 2) and 150x100 (scale 3), then stops
            // because 100/2 is under 70. Images under 140 px on a side keep scale 1.
            while (true) {
                if ((width / 2 < 70)
                        || (height / 2 < 70)) {
                    break;
                }
                width /= 2;
                height /= 2;
                scale++;
            }

            BitmapFactory.Options factory = new BitmapFactory.Options();
            factory.inSampleSize = scale;

            // The second decode reopens the file with that sample size; any failure leaves result
            // null.
            result = BitmapFactory.decodeStream(new FileInputStream(file), null, factory);

        } catch (Exception e) {

            e.printStackTrace();

        }
        return result;
    }

    /**
     * 设置圆角 Bitmap
     *
     * @param bitmap
     * @return
     */
    public static Bitmap toRoundedCorners(Bitmap bitmap) {

        Bitmap output = null;

        if (bitmap != null) {

            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = 4;

            paint.setAntiAlias(true);
            // The output starts fully transparent, and the rounded rectangle with a 4 px corner
            // radius is painted as an opaque mask.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps the source bitmap only where the mask is already drawn, so the corners
            // outside the rounded rectangle stay transparent and the mask colour never shows. A
            // null input returns null.
            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }

        return output;
    }

    /**
     * 读取assets中的bitmap
     *
     * @param assetsName
     * @return
     */
    public static Bitmap loadAssetBitmap(String assetsName) {

        InputStream in = null;
        Bitmap bitmap = null;

        try {

            // A null name leaves the stream null, and the method returns null.
            if (assetsName != null) {
                in = ApplicationData.instance.getAssets().open(assetsName);
            }

            if (in != null) {
                // If decodeStream returns null for undecodable data, createBitmap throws, and the
                // catch leaves bitmap null.
                bitmap = Bitmap.createBitmap(BitmapFactory.decodeStream(in));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * 获取设备型号
     *
     * @return
     */
    public static String getDeviceModel() {

        String model = "";

        try {
            if (Build.MODEL != null) {
                model = Build.MODEL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;
    }

    /**
     * 拨打电话
     *
     * @param phoneNum 电话号码
     */
    public static void dialPhone(Activity activity, String phoneNum) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri
                    .parse("tel:" + phoneNum));
            activity.startActivity(callIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在系统浏览器中打开
     *
     * @param url 打开的地址
     */
    public static void openUrlInBrowser(Activity a, String url) {
        try {
            Intent intent = new Intent();
            ComponentName comp;
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));

            // The stock browser component is tried first; where that package is absent,
            // startActivity throws and the catch retries with a plain ACTION_VIEW that any handler
            // can take. Failure of both is only printed.
            comp = new ComponentName("com.android.browser",
                    "com.android.browser.BrowserActivity");
            intent.setClassName(comp.getPackageName(), comp.getClassName());
            a.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                a.startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 发送邮件
     *
     * @param c Activity of context object
     */
    public static void sendEmail(Activity c, String address) {
        try {
            // ACTION_SENDTO with a mailto: URI limits handlers to email apps; when none is
            // installed the exception is dropped silently.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + address));
            c.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * 打开网络设置界面
     */
    public static void openWirelessSettings(Activity a) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            // NEW_TASK lets the settings screen open in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取屏幕宽度
     *
     * @return 返回屏幕宽度
     */
    public static int getScreenWidth() {
        int width = 0;
        WindowManager wm = (WindowManager) ApplicationData.instance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // Display.getSize reports the area available to the app, which can exclude system bars;
        // getRealScreenHeight uses getRealMetrics to include them.
        display.getSize(point);
        width = point.x;
        return width;
    }

    /**
     * 获取屏幕高度
     *
     * @return 返回屏幕高度
     */
    public static int getScreenHeight() {
        int height = 0;
        WindowManager wm = (WindowManager) ApplicationData.instance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        height = point.y;
        return height;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeightFromContext(Context context) {
        int height = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        height = point.y;
        return height;
    }

    /**
     * 获取屏幕实际高度
     */
    public static int getRealScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        int height = 0;
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            // getRealMetrics is looked up by reflection; when the lookup or call fails the
            // exception is printed and 0 is returned.
            method.invoke(display, metrics);

            height = metrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    /**
     * 获取屏幕密度
     *
     * @return 屏幕密度
     */
    public static float getScreenDensity() {

        // Falls back to a freshly constructed DisplayMetrics when the resources cannot be read.
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            metrics = ApplicationData.instance.getApplicationContext()
                    .getResources().getDisplayMetrics();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return metrics.density;
    }

    /**
     * 取得应用存储目录的大小(KB)
     *
     * @return
     */
    public static long getStorageSize() {
        File buildRoot = new File(getStorageRoot() + AppPaths.APP_DIR);
        // Integer division by 1024 drops any remainder, so 2,047 bytes report as 1 KB.
        long size = FileUtil.getDirSize(buildRoot) / 1024;

        return size;
    }


    public static String getHardwareId() {
        return DeviceUtils.getHardwareId();
    }

    /**
     * 获取IMSI
     *
     * @return
     */
    public static String getSubscriberId() {

        String subId = "";

        try {
            TelephonyManager tm = (TelephonyManager) ApplicationData.instance.getSystemService(Context.TELEPHONY_SERVICE);

            // TelephonyManager can return null, e.g. with no SIM; that and any exception, such as
            // a missing phone permission, give an empty string.
            String subscriberId = tm.getSubscriberId();
            if (subscriberId != null) {
                subId = subscriberId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subId;
    }

    /**
     * 获取设备IMEI
     *
     * @return
     */
    public static String getDeviceId() {
        String deviceId;
        try {
            TelephonyManager tm = (TelephonyManager) ApplicationData.instance.getSystemService(Context.TELEPHONY_SERVICE);
            // Unlike getSubscriberId, a null from getDeviceId is passed back as null; only an
            // exception turns into an empty string.
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * 获取ANDROID_ID
     *
     * @return
     */
    public static String getAndroidId() {
        // Reads the "android_id" key through Settings.System, which returns null when the key is
        // absent.
        return Settings.System.getString(ApplicationData.instance.getContentResolver(), "android_id");
    }


    /**
     * 设置状态栏信息
     *
     * @param fullscreen
     */
    public static void setActivityFullscreen(Activity activity, boolean fullscreen) {
        Window window = activity.getWindow();

        // The flag and system-UI work is done by setWindowFullscreen.
        setWindowFullscreen(window, fullscreen);

        activity.getMenuInflater();
    }

    public static void setWindowFullscreen(Window window, boolean fullscreen) {
        // The two flags swap with the argument: true clears FLAG_FULLSCREEN and adds
        // FLAG_FORCE_NOT_FULLSCREEN, false does the reverse; clearing before adding keeps the two
        // from being set together.
        int clearFlag = fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        int addFlag = fullscreen ? WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        try {
            window.clearFlags(clearFlag);
            window.addFlags(addFlag);

            // The same boolean goes to applySystemUiVisibility, where false is the value that
            // turns on the immersive flags.
            applySystemUiVisibility(window, fullscreen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void applyActivitySystemUi(Activity activity, boolean fullscreen) {
        applySystemUiVisibility(activity.getWindow(), fullscreen);
    }


    public static void applySystemUiVisibility(Window window, boolean fullscreen) {
        // Windows whose device has no navigation bar, as hasNavigationBar judges it, are left
        // untouched, navigation-bar colour included.
        if (!hasNavigationBar(window.getContext())) {
            return;
        }

        View decorView = window.getDecorView();
        int systemUi = 0;
        // true leaves systemUi at 0, which clears every visibility flag previously set on the
        // decor view. false picks the raw value 8 on API 12 to 18 and the sticky immersive set
        // hiding status and navigation bars on API 19 and later; API 11 and below also get 0.
        if (!fullscreen) {
            if (isApiAbove11() && isApiBelow19()) {
                systemUi = 8;
            } else if (isApiAtLeast19()) {
                systemUi = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }
        decorView.setSystemUiVisibility(systemUi);

        // The navigation-bar colour is reapplied after every visibility change.
        applyNavigationBarColor(window);
    }

    public static void applyNavigationBarColor(Window window) {
        if (!isApiAtLeast21()) {
            return;
        }

        // While the "show_book_guide" preference is true, which is also its default, the colour is
        // left alone.
        if (PrefUtil.getBoolean("show_book_guide", true)) {
            return;
        }
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setNavigationBarColor to take effect.
        // In day mode a stored colour of exactly Color.WHITE clears the flag again instead of
        // painting, so the system's default bar shows; any other stored colour is applied.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (PrefUtil.isNightMode()) {
            window.setNavigationBarColor(ApplicationData.instance.getResources().getColor(R.color.comment_title_background_night));
        } else {
            int navigationbarcolor = PrefUtil.getNavigationBarColor();
            if (navigationbarcolor == Color.WHITE) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                window.setNavigationBarColor(navigationbarcolor);
            }
        }
    }


    public static boolean isApiAbove27() {
        // O_MR1 is API 27, so this is true from API 28 on.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1;
    }

    public static boolean isApiAtLeast16() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isApiAtLeast21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isApiAbove11() {
        // Strictly greater than HONEYCOMB (API 11), so true from API 12; together with
        // isApiBelow19 it bounds the API 12 to 18 branch of applySystemUiVisibility.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isApiBelow19() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static boolean isApiAtLeast19() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static int getNavigationBarHeight(Context context) {
        int height = 0;
        if (hasNavigationBar(context)) {
            Resources res = context.getResources();
            // Looks up the framework's "navigation_bar_height" dimension by name; no navigation
            // bar, or an identifier of 0, gives 0 px.
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = res.getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        // The framework bool config_showNavigationBar is the primary source; when it is not found,
        // the fallback treats any device without a permanent menu key as having a navigation bar.
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getMainKeysProperty();
            // The qemu.hw.mainkeys property overrides the config: "1" means hardware keys and no
            // bar, "0" forces a bar, and null or any other value keeps the config value.
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    private static String getMainKeysProperty() {
        String result = null;
        // Reads the hidden SystemProperties.get(String) by reflection; below KitKat, or when any
        // Throwable is raised, null is returned, which hasNavigationBar treats as no override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method get = c.getDeclaredMethod("get", String.class);
                get.setAccessible(true);
                result =
                        (String) get.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return result;
    }

    /**
     * 设置屏幕亮度
     *
     * @param activity 主activity
     * @param value    设置的亮度值
     */
    public static void setWindowBrightness(Activity activity, int value) {
        float temp = 0;
        try {
            WindowManager.LayoutParams params = activity.getWindow()
                    .getAttributes();
            // 如果亮度值小于0，则设置为系统默认亮度
            if (value < 0) {
                // Negative values are passed through unchanged, and a negative screenBrightness
                // tells WindowManager to follow the system setting. Values from 0 up are
                // percentages: 50 becomes 0.5f.
                temp = value;
            } else {
                // 否则设置屏幕亮度
                temp = (float) (value * 0.01);
            }

            params.screenBrightness = temp;
            activity.getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置父activity窗口的屏幕亮度
     *
     * @param activity 当前activity
     * @param value   设置的亮度值
     */
    public static void setParentBrightness(Activity activity, int value) {
        float temp = 0;
        try {
            WindowManager.LayoutParams params = activity.getWindow()
                    .getAttributes();
            // The value is always scaled as a percentage here, negatives included: 5 becomes
            // 0.05f.
            temp = (float) (value * 0.01);
            params.screenBrightness = temp;

            // The value is written into this activity's own attributes object, but only the parent
            // window receives it through setAttributes; an activity without a parent gets nothing
            // applied.
            if (activity != null && activity.getParent() != null) {
                Window window = activity.getParent().getWindow();

                if (window != null) {
                    activity.getParent().getWindow().setAttributes(params);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得指定路径可用的空间
     *
     * @param path sdcard路径
     * @return 可用字节数
     */
    public static long getAvailableStorage(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        // Both results are held in long before multiplying, so large volumes do not overflow:
        // 1,000,000 blocks of 4,096 bytes is 4,096,000,000, above Integer.MAX_VALUE.
        return availableBlocks * blockSize;
    }

    /**
     * 判断当前线程是主UI线程
     *
     * @return true主UI线程，false非主UI线程
     */
    public static boolean isMainThread() {
        // Compares threads; isRunningOnMainLooper reaches the same answer by comparing loopers.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * 取得操作系统版本号
     *
     * @return
     */
    public static String getOsVersion() {

        String osVersion = "";

        try {

            if (Build.VERSION.RELEASE != null) {
                osVersion = Build.VERSION.RELEASE;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return osVersion;
    }

    /**
     * Shared across showToast calls: the first call creates it, later calls replace its view and
     * duration on the same instance before show().
     */
    private static Toast toast = null;

    /**
     * 气泡提示
     *
     * @param text     提示文字
     * @param duration 显示的长度
     */
    public static void showToast(String text, boolean duration) {
        ApplicationData mContext = ApplicationData.instance;

        // A null text or an application object that does not exist yet shows nothing.
        if (null == text || null == mContext) {
            return;
        }
        boolean isDay = !PrefUtil.isNightMode();

        // A fresh toast_layout is inflated for every call; text is white in day mode and gray in
        // night mode, as PrefUtil reports.
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.toast_layout, null);
        TextView toast_content = (TextView) view
                .findViewById(R.id.toast_layout_tv);

        toast_content.setTextColor(isDay ? Color.WHITE : Color.GRAY);
        toast_content.setText(text);

        if (toast == null) {

            toast = new Toast(mContext);
            toast.setView(view);
            toast.setDuration(duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        } else {

            toast.setView(view);
            toast.setDuration(duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    /**
     * Separate shared Toast for showCenterToast; CENTER gravity is set only when it is first
     * created and stays on the instance for later calls.
     */
    private static Toast centerToast = null;

    public static void showCenterToast(String text, boolean duration) {
        ApplicationData mContext = ApplicationData.instance;
        boolean isDay = !PrefUtil.isNightMode();
        if (null == text || null == mContext) {
            return;
        }

        View view = LayoutInflater.from(mContext).inflate(
                R.layout.toast_layout, null);
        TextView toast_content = (TextView) view
                .findViewById(R.id.toast_layout_tv);



        toast_content.setTextColor(isDay ? Color.WHITE : Color.GRAY);
        toast_content.setText(text);

        if (centerToast == null) {

            centerToast = new Toast(mContext);
            centerToast.setView(view);
            centerToast.setDuration(duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            centerToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            centerToast.setView(view);
            centerToast.setDuration(duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }

        centerToast.show();
    }

    public static void showResToast(int textId, boolean duration) {
        ApplicationData mContext = ApplicationData.instance;
        String text = AppUtils.getStringRes(textId);

        if (null == text || null == mContext) {
            return;
        }

        View view = LayoutInflater.from(mContext).inflate(
                R.layout.toast_layout, null);
        TextView toast_content = (TextView) view
                .findViewById(R.id.toast_layout_tv);

        toast_content.setText(text);

        // Unlike showToast, a new Toast is built every time, and the text colour is left as the
        // layout defines it, with no night-mode change.
        Toast showToast = new Toast(mContext);
        showToast.setView(view);
        showToast.setDuration(duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        showToast.show();

    }

    /**
     * 气泡提示
     *
     * @param textId   提示文字资源Id
     * @param duration 显示的长度
     */
    public static void showResToastShort(int textId, boolean duration) {
        String text = AppUtils.getStringRes(textId);
        // Resolves the string and defers to showToast, passing duration through unchanged, so true
        // gives LENGTH_LONG.
        showToast(text, duration);
    }

    public static void showResToastCentered(int textId, boolean duration) {
        String text = AppUtils.getStringRes(textId);
        showCenterToast(text, duration);
    }

    /**
     * The one loading dialog this class tracks; showLoadingDialog cancels any previous dialog
     * before replacing it, and dismissLoadingDialog clears it.
     */
    private static LoadingDialog dialog;

    /**
     * 显示加载中......(无背景)
     */
    public static void showLoadingDialog(Context mContext, String tipInfo, boolean hasHead) {

        if (mContext == null)
            return;

        try {
            // Cancelling first keeps at most one tracked dialog, so a second show does not leave
            // the first one without a reference.
            dismissLoadingDialog();
            // mContext must be an Activity: any other Context fails the cast, which is caught and
            // printed, and no dialog is created.
            dialog = new LoadingDialog((Activity) mContext, tipInfo,
                    hasHead, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示加载中......(无头无背景)
     */
    public static void showLoadingDialogDefault(Context mContext, String tipInfo) {
        showLoadingDialog(mContext, tipInfo, false);
    }

    /**
     * 关闭加载窗口
     */
    public static void dismissLoadingDialog() {
        try {
            if (dialog != null) {
                // The field is cleared only after cancel returns; if cancel throws, the old
                // reference stays.
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 判断应用是否在后台
     *
     * @param context
     * @return
     */
    public static boolean isAppInBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
        // 获取栈顶任务的包名
        if (taskList.size() > 0) {
            // An empty task list skips this block and returns true. If this package owns the top
            // activity of any listed task, the app counts as foreground.
            String mStr = taskList.get(0).topActivity.getPackageName();
            // 遍历判断本应用是否在任务列表中
            for (int i = 0; i < taskList.size(); i++) {
                // 返回false，说明应用是在前台显示
                if (context.getPackageName().equals(
                        taskList.get(i).topActivity.getPackageName())) {
                    return false;
                }
            }
            // Otherwise the app counts as background only when the first task's top activity
            // belongs to a home-screen package, so another app in front gives false.
            List<String> launcherPackageNames = getLauncherPackages(context);
            boolean isLauncherTop = false;
            for (int i = 0; i < launcherPackageNames.size(); i++) {
                if (launcherPackageNames.get(i).equals(mStr)) {
                    isLauncherTop = true;
                }
            }
            return isLauncherTop;
        }
        return true;
    }

    private static List<String> getLauncherPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Collects the package of every activity answering ACTION_MAIN with CATEGORY_HOME; when
        // none resolve, names stays null and null is returned rather than an empty list.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, 0);
        List<String> names = null;
        if (resolveInfo.size() != 0) {
            names = new ArrayList<String>();
        }
        for (int i = 0; i < resolveInfo.size(); i++) {
            names.add(resolveInfo.get(i).activityInfo.packageName);
        }
        return names;
    }

    /**
     * 判断字符串是否是数字
     *
     * @param str 要判断的字符串
     * @return 是true/ 不是false
     */
    public static boolean isNumeric(String str) {
        // \d with matches() accepts only ASCII 0 to 9 over the whole string, so signs, decimal
        // points and spaces fail, while the empty string counts as numeric; null throws.
        Pattern pattern = Pattern.compile("\\d*");
        return pattern.matcher(str).matches();
    }

    /**
     * 根据资源文件ID设置按钮的背景
     */
    public static StateListDrawable createStateListDrawable(Context context,
                                                            int[] resId) {
        final StateListDrawable stateListDrawable = new StateListDrawable();
        // resId[0] supplies the normal drawable and resId[1] the pressed one; -1 in either slot
        // means no drawable (null). Both focused states reuse resId[1], and the window-focused
        // state reuses resId[0].
        Drawable normalBg = resId[0] == -1 ? null : context.getResources()
                .getDrawable(resId[0]);
        Drawable pressedBg = resId[1] == -1 ? null : context.getResources()
                .getDrawable(resId[1]);

        Drawable disableBg = resId[1] == -1 ? null : context.getResources()
                .getDrawable(resId[1]);
        Drawable noPressedBg = resId[0] == -1 ? null : context.getResources()
                .getDrawable(resId[0]);

        // StateListDrawable uses the first entry whose states all match, so order matters:
        // pressed-and-enabled is tested before plain enabled, and the empty set added last is the
        // catch-all; moving it up would hide every entry after it.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed,
                        android.R.attr.state_enabled },
                pressedBg);
        stateListDrawable.addState(
                new int[] { android.R.attr.state_enabled,
                        android.R.attr.state_focused }, disableBg);
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled },
                normalBg);
        stateListDrawable.addState(new int[] { android.R.attr.state_focused },
                disableBg);
        stateListDrawable.addState(
                new int[] { android.R.attr.state_window_focused }, noPressedBg);
        stateListDrawable.addState(new int[] {}, normalBg);
        return stateListDrawable;
    }

    /**
     * 显示软键盘
     *
     * @param activity 当前activity
     */
    public static void showSoftKeyboard(Activity activity, View v) {
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly; any failure is
        // printed and ignored.
        try {
            ((InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(v, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 根据软键盘的打开状态切换软键盘
     *
     * @param activity 当前activity
     */
    public static void toggleSoftKeyboard(Activity activity) {
        try {
            InputMethodManager manager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput runs only when the input method manager reports active; otherwise
            // the call does nothing.
            if (manager.isActive()) {
                manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 强制性隐藏软键盘
     *
     * @param activity 当前activity
     */
    public static void hideSoftKeyboard(Activity activity, View v) {
        // Hides using v's window token; exceptions, such as from a null v, are swallowed silently.
        try {
            ((InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(),
                            0);
        } catch (Exception e) {

        }
    }

    /**
     * 隐藏键盘
     *
     * @param activity
     */
    public static void hideSoftKeyboardFromFocus(Activity activity) {
        // With no focused view getCurrentFocus returns null; the resulting NullPointerException is
        // swallowed and nothing is hidden.
        try {
            ((InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus()
                                    .getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {

        }
    }



    public static String md5(String inString) {

        MessageDigest md5 = null;

        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            // The text is hashed as UTF-8 bytes, so the digest matches any other system hashing
            // the same UTF-8 text.
            md5.update(inString.getBytes("UTF-8"));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte datas[] = md5.digest();

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < datas.length; i++) {
            // Each byte is masked with 0xFF to its unsigned value and written as two lowercase hex
            // digits, padding a single digit with "0": byte 0x0A becomes "0a" and byte -1 becomes
            // "ff", so 16 bytes give 32 characters.
            if (Integer.toHexString(0xFF & datas[i]).length() == 1) {
                buf.append("0").append(Integer.toHexString(0xFF & datas[i]));
            } else {
                buf.append(Integer.toHexString(0xFF & datas[i]));
            }
        }

        return buf.substring(0, buf.length()).toString();
    }

    /**
     * 生成时间戳id 格式：yyyy-MM-dd HH:mm:ss+10位随机正整数
     */
    public static String generateTimestampId() {
        StringBuilder builder = new StringBuilder();
        String time = AppUtils.getNowSeconds();
        // nextInt(1000000000) returns 0 to 999,999,999, and the ten-zero pattern left-pads it to
        // ten digits: 12345 becomes "0000012345", so the first digit is always 0. The digits
        // follow the seconds timestamp with no separator.
        int ranNum = new Random().nextInt(1000000000);
        String random = new DecimalFormat("0000000000").format(ranNum);
        return builder.append(time).append(random).toString();
    }

    /**
     * 生成10位随机数字
     */
    public static String generateRandomDigits() {
        // Same ten-digit padding as generateTimestampId, without the time prefix.
        return new DecimalFormat("0000000000").format(new Random().nextInt(1000000000));
    }


    /**
     * 上次点击时间，用于判断快速点击
     */
    private static long lastClickTime;

    /**
     * lastClickTime is shared by every caller. A call returns true when the time since the last
     * accepted click is above 0 and below MIN_CLICK_DELAY_TIME, and then leaves lastClickTime
     * alone; otherwise it records now and returns false. With 500, clicks at t, t+300 and t+600
     * give false, true and false, since t+600 is measured from t.
     */
    public static boolean isRapidClick(int MIN_CLICK_DELAY_TIME) {
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastClickTime;
        if (0 < timeInterval && timeInterval < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * 循环移动字符串，count是移动的个数，left为true时左移. 如：abcd左移一位得bcda
     */
    public static String rotateText(String orignal, int count, boolean left) {
        String toCut = "";
        String needChangeStr = "";
        String result = "";
        if (left) {
            // Left rotation moves the first count characters to the end: "abcd" with 1 gives "bcd"
            // + "a" = "bcda". String.replace removes every occurrence of the cut text, not only
            // the leading one.
            toCut = orignal.substring(0, count);
            result = orignal.replace(toCut, "") + toCut;
        } else {
            // Right rotation splits off the first length-count characters: for "abcd" with 1 that
            // is "abc", toCut "a" and needLast "bc"; removing "abc" from the original leaves "d",
            // and appending gives "dabc". A count above the length throws
            // StringIndexOutOfBoundsException.
            needChangeStr = orignal.substring(0, orignal.length() - count);
            toCut = needChangeStr.substring(0, count);
            String needLast = needChangeStr.replace(toCut, "");
            result = orignal.replace(needChangeStr, "") + toCut + needLast;
        }
        return result;
    }


    /**
     * 设定当前的屏幕亮度
     */
    public static void applyBrightnessForTheme(Activity activity) {
        boolean themeMode = PrefUtil.getBoolean("isOpenAppNightKey", PrefUtil.DEFAULT_APP_NIGHT.booleanValue());
        // With the app night flag on, the stored "appLightKey" level (default 5) goes to
        // setParentBrightness, which divides by 100, so 5 becomes 0.05f; otherwise the raw system
        // SCREEN_BRIGHTNESS value goes through the same percentage scaling.
        if (themeMode) {
            int lightness = PrefUtil.getInt("appLightKey", 5);
            AppUtils.setParentBrightness(activity, lightness);
        } else {
            int systemBrightness = AppUtils.getSystemBrightness(activity);
            AppUtils.setParentBrightness(activity, systemBrightness);
        }
    }


    /**
     * 获取系统亮度
     */
    public static int getSystemBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        int defVal = 0;
        try {
            // A missing setting is caught, and 0 is returned.
            defVal = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defVal;
    }

    /**
     * 获取亮度调节模式
     */
    public static int getBrightnessMode(Activity activity, int defVal) {
        try {
            // defVal comes back unchanged when the setting does not exist.
            defVal = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException localSettingNotFoundException) {
        }
        return defVal;
    }

    /**
     * 设置margin
     */
    public static void setViewMargins(View v, int left, int top, int right, int bottom) {
        // The new RelativeLayout params are built from a MarginLayoutParams copy of the current
        // params, carrying width and height; RelativeLayout rules on the old params are not
        // copied, and the parent should accept RelativeLayout params.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                new ViewGroup.MarginLayoutParams(v.getLayoutParams()));
        lp.setMargins(left, top, right, bottom);
        v.setLayoutParams(lp);
    }

    /**
     * 按最大高度宽度适配bitmap
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Fits the bitmap inside newWidth x newHeight while keeping its aspect ratio by
            // comparing cross-multiplied sizes: for 200x100 into 100x100, boundArea is 10,000 and
            // 200*100 = 20,000 exceeds it, so newHeight becomes 10,000/200 = 50 and the result is
            // 100x50.
            int boundArea = newWidth * height;
            if (width * newHeight > boundArea) {
                newHeight = boundArea / width;
            }
            int scaledArea = width * newHeight;
            // For 100x200 into 100x100 the first test fails, scaledArea 10,000 is below boundArea
            // 20,000, and newWidth becomes 10,000/200 = 50, giving 50x100.
            if (scaledArea < boundArea) {
                newWidth = scaledArea / height;
            }

            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap sizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            return sizedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure the original bitmap comes back, where scaleBitmap would return null.
        return bitmap;
    }

    public static String getStorageRootShort() {

        String rootPath = getStorageRoot();
        try {

            // Keeps the path up to its second separator: "/storage/emulated/0/" gives "/storage".
            // A path with no separator returns from the lastSlash check; one whose only separator
            // is at index 0 makes substring throw, and the catch returns the full path.
            if (rootPath != null && rootPath.length() != 0) {
                // 第二个“/”
                int secondSlash = rootPath.indexOf(File.separator, 1);
                // rootPath中最后一个“/”
                int lastSlash = rootPath.lastIndexOf(File.separator);
                if (lastSlash == -1) {
                    return rootPath;
                }
                rootPath = rootPath.substring(0, secondSlash);
            }
        } catch (StringIndexOutOfBoundsException e) {
            return rootPath;
        }

        return rootPath;
    }

    /**
     * 得到 sdk_int
     *
     * @return 返回 sdk 的版本
     */
    public static int getSdkVersion() {
        int sdkVer = 0;
        try {
            // Parses the string field Build.VERSION.SDK, which carries the same number as
            // Build.VERSION.SDK_INT; a parse failure returns 0.
            sdkVer = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdkVer;
    }

    /**
     * 读取原生资源
     *
     * @param resId
     * @return
     */
    public static Bitmap decodeRawResource(int resId) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha; inPurgeable
            // and inInputShareable let platform versions that honour them reclaim the pixel
            // memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;

            stream = ApplicationData.instance.getResources()
                    .openRawResource(resId);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public static float getDimensionRes(int dimen) {
        // Returns the dimension already converted to pixels as a float, without rounding.
        return ApplicationData.instance.getResources().getDimension(dimen);
    }

    /**
     * 得到状态栏的高度
     *
     * @param context 上下文
     * @return 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int statusHeight = 0;

        try {
            // context must be an Activity; otherwise the cast fails and 0 is returned. Once the
            // window is laid out, the top of the visible display frame equals the status-bar
            // height.
            Rect localRect = new Rect();
            ((Activity) context).getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(localRect);
            statusHeight = localRect.top;
            // A top of 0, as before layout or with a hidden status bar, falls back to reading the
            // internal status_bar_height resource id by reflection and converting it to pixels.
            if (0 == statusHeight) {
                try {
                    Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                    Object dimenObject = dimenClass.newInstance();
                    int resId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenObject).toString());
                    statusHeight = context.getResources().getDimensionPixelSize(resId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusHeight;
    }

    /**
     * 获取电话号码
     *
     * @param activity
     * @return
     */
    public static String getPhoneNumber(Activity activity) {
        String number = "";
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                // getLine1Number can return null or an empty string. Longer numbers keep only
                // their last 11 characters, so a "+86" prefix followed by 11 digits is cut back to
                // the 11 digits; any exception, such as a missing phone permission, is swallowed
                // and the value so far returned.
                number = tm.getLine1Number();
            }

            // 只保留后11位
            if (null != number && number.length() > 11) {
                number = number.substring(number.length() - 11);
            }
        } catch (Exception e) {

        }

        return number;
    }

    public static String getAppPhoneNumber() {
        // Same trimming as getPhoneNumber, but through the application context, so no Activity is
        // needed.
        String number = "";
        try {
            TelephonyManager tm = (TelephonyManager) ApplicationData.instance.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                number = tm.getLine1Number();
            }

            // 只保留后11位
            if (null != number && number.length() > 11) {
                number = number.substring(number.length() - 11);
            }
        } catch (Exception e) {

        }

        return number;
    }


    public static boolean isValidPhone(final String phone) {
        // Accepts exactly 11 digits whose first is 1 and second is 3 to 9; country prefixes,
        // spaces and dashes fail, and a null phone throws.
        String pattern = "^((13[0-9])|(14[0-9])|(15[0-9])|(16[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$";
        return Pattern.compile(pattern).matcher(phone).matches();
    }


    /**
     * 显示分享弹窗
     *
     * @param bookInfo
     * @param activity
     * @param presenter
     * @param path
     * @param source
     */
    public static void showSharePopup(BookInfo bookInfo, BaseActivity activity, HomeBookShelfPresenter presenter, String path, int source) {
        SharePopupWindow mSharePopupWindow = new SharePopupWindow(activity, bookInfo, path, source);
        // The popup is anchored at the bottom edge of the decor view.
        mSharePopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        //用于设置popwindow消失事件
        mSharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Only sources 1 and 4 record a dismiss event, each under its own name; other
                // sources record nothing. After every dismiss a non-null presenter shows its batch
                // menu again.
                switch (source) {
                    case 1:
                        EventTracker.track("bookshelf_holddown_share_return");
                        break;
                    case 4:
                        EventTracker.track("reader_holddown_share_return");
                        break;
                }
                if (presenter != null) {
                    presenter.showBatchMenu();
                }
            }
        });
    }


    /**
     * 根据listView的adapter设置高度
     */
    public static void fitListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            try {
                // measure(0, 0) passes UNSPECIFIED on both axes, so each row reports its natural
                // height regardless of the list's width; a row whose getView or measure throws is
                // skipped and adds nothing.
                View listItem = listAdapter.getView(i, null, listView);
                // 计算子项View 的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            } catch (Exception e) {
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider is counted between each pair of rows: 3 rows of 100 px with 2 px dividers
        // give 300 + 2*2 = 304, enough for every row to show without scrolling.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * 判断服务是否开启
     */
    public static boolean isServiceRunning(Context context,String ServiceName)
    {
        ActivityManager myManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(40);
        if (runningService.size() <= 0)
            return false;
        for (int i = 0; i < runningService.size(); i++)
        {
            if (runningService.get(i).service.getClassName().toString()
                    .equals(ServiceName))
            {
                return true;
            }
        }
        return false;
    }


    // 获取栈顶
    public static String getTopActivityName(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
        // Returns the short class name of the first task's top activity, relative to its package
        // when the class lies inside it (e.g. ".MainActivity"); an empty task list throws
        // IndexOutOfBoundsException.
        return (rti.get(0).topActivity.getShortClassName());
    }

    /**
     * 判断list 集合是否为空
     *
     * @param objects
     * @return true 为空  false 不为空
     */
    public static boolean isListEmpty(List objects) {
        return null == objects || objects.isEmpty();
    }


    public static boolean isHttpUrl(String url) {
        // Case-insensitive prefix check; unlike isHttpsUrl and isUrlStartsWithScheme, a null url
        // throws here instead of returning false.
        return url.toLowerCase().startsWith("http://")
                || url.toLowerCase().startsWith("https://");
    }

    public static boolean isHttpsUrl(String url) {
        try {
            return url.toLowerCase().startsWith("https://");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断以http、https或file开头的路径
     *
     * @return
     */
    public static boolean isUrlStartsWithScheme(String url) {
        try {
            return (url.toLowerCase().startsWith("http://")
                    || url.toLowerCase().startsWith("https://"))
                    || url.toLowerCase().startsWith("file://");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * true url是正常的链接。否则不正常
     * 包括
     * 1.http
     * 2.https
     * 3.安卓本地
     *
     * @param url
     * @return
     */
    public static boolean containsUrlScheme(String url) {
        try {
            return url.toLowerCase().contains("http://")
                    || url.toLowerCase().contains("https://")
                    || url.toLowerCase().contains("file://");

        } catch (Exception e) {
            return false;
        }
    }

    public static String localizeErrorPage(String url) {
        if (!TextUtils.isEmpty(url)) {
            // The two local page names are compared after trimming and replaced with display
            // titles; any other value, null and empty included, comes back unchanged and
            // untrimmed.
            if (url.trim().equals("default_page.html")) {
                url = "努力加载中";
            } else if (url.trim().equals("error_page.html")) {
                url = "出错了";
            }
        }
        return url;
    }


    /**
     * 是否是vm环境
     *
     * @return True vm环境 ，False 非vm环境
     */
    public static Boolean isVmIp() {
        try {
            // True only when the resource reads "true"; an exception such as a missing resource
            // gives false.
            if (Boolean.valueOf(AppUtils.getStringRes(R.string.isVmIp))) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * @return
     */
    public static Boolean isVmDate() {
        try {
            if (Boolean.valueOf(AppUtils.getStringRes(R.string.isVmDate))) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }


    /**
     * @return vm 配置文件内容, 不是vm模式会返回空
     */
    public static String readVmFile() {
        String serverUrlConfig = "";
        // The file is read only when isVmDate is true and the file exists; its bytes are decoded
        // with the platform default charset and trimmed, and blank content leaves the empty
        // string.
        if (AppUtils.isVmDate()) {
            try {
                if (FileUtil.exists(AppPaths.getVmConfigPath())) {
                    FileInputStream inputstream = new FileInputStream(AppPaths.getVmConfigPath());
                    byte[] buffer = FileUtil.readBytes(inputstream);
                    String readData = new String(buffer);
                    readData = readData.trim();
                    if (!TextUtils.isEmpty(readData.trim())) {
                        serverUrlConfig = readData;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return serverUrlConfig;
    }


    /**
     * 获取完整路径
     *
     * @param base
     * @return
     */
    public static String toAbsoluteBaseUrl(String base) {
        return (TextUtils.isEmpty(base)
                || base.trim().toLowerCase(Locale.getDefault()).contains("http://") ? base
                : (AppUtils.getBaseAddress() + base));
    }




    /**
     * 判断版本是否变化
     *
     * @return false 未变化。 true 有变化
     */
    public static boolean isVersionChanged() {
        // Reads the stored label from "versionName", falling back to "APPVersionName" when that is
        // empty.
        String versionName = PrefUtil.getString("versionName");
        if (TextUtils.isEmpty(versionName)) {
            versionName = PrefUtil.getString("APPVersionName");
        }
        // True only when a stored value exists and differs from getVersionLabel(), so a fresh
        // install with nothing stored returns false.
        if (!AppUtils.getVersionLabel().equals(versionName) && !TextUtils.isEmpty(versionName)) {  //版本发生变化
            return true;
        }
        return false;
    }


    /**
     * 关闭通知栏
     */
    public static final void collapseStatusBar(Context context) {
        Object service = context.getSystemService("statusbar");
        try {
            // StatusBarManager is a hidden class reached by reflection: API 17 and later expose
            // collapsePanels, earlier versions collapse. Any reflection failure or refused call is
            // printed and ignored.
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapse = statusbarManager.getMethod("collapsePanels");
            } else {
                collapse = statusbarManager.getMethod("collapse");
            }
            collapse.invoke(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解码Url字符串
     *
     * @param url
     * @return
     */
    public static String decodeUrl(String url) {
        // The one-argument URLDecoder.decode uses the platform default charset; "+" becomes a
        // space and %XX sequences are decoded. Null and empty input come back as is, and malformed
        // escapes throw IllegalArgumentException to the caller.
        return TextUtils.isEmpty(url) ? url : URLDecoder.decode(url.trim());
    }


    public static String encryptDes(String content) {

        String retVal = "";
        try {
            // Encrypts content with DES in ECB mode with PKCS5 padding, keyed by the UTF-8 bytes
            // of a fixed string, then turns the ciphertext into text with EncodeUtil.encode. Any
            // failure, null content included, returns an empty string.
            byte[] key = "5aGU6K+7".getBytes("utf-8");

            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] result = cipher.doFinal(content.getBytes("utf-8"));

            retVal = EncodeUtil.encode(result);
        } catch (Exception e) {
        }
        return retVal;
    }


    public static void handleUrlScheme(BaseActivity activity, String url) {
        // URLs starting with the download prefix become a DownloadTask posted on AppEventBus, its
        // target being everything after the first "/": the prefix followed by "/files/app.apk"
        // posts "files/app.apk". Anything else opens in the activity's pop-up browser.
        if (url.startsWith("tadu:downloaddApp")) {
            String urlPath = url.substring(url.indexOf("/") + 1);
            DownloadTask task = new DownloadTask();
            task.setUrl(urlPath);
            AppEventBus.getInstance().post(task);
        } else {
            activity.openPopBrowser(url);
        }

    }
    /**
     * 构造书籍详情页URL，统一 source=bookShelf
     */
    public static String buildBookDetailUrl(String bookId) {
        // A null or empty bookId gives an empty string; otherwise the base address, detail path
        // and a fixed source=bookShelf parameter precede the id, which is appended unencoded.
        if (!TextUtils.isEmpty(bookId)) {
            return AppUtils.getBaseAddress() + AppConstants.BOOK_DETAIL_PATH + "&source=bookShelf&bookId=" + bookId;
        }
        return "";
    }

    /**
     * 添加书籍到书架，完成后回调并删除预删除记录
     */
    public static void addBookToShelf(Activity activity, final String bookId, final CallBackInterface callback) {
        if (activity == null || TextUtils.isEmpty(bookId)) {
            return;
        }
        // 判断书籍是否已存在于书架
        if (BookShelfManager.getInstance().containsBook(bookId) == -1) {
            // containsBook returning -1 is read as the book not being on the shelf yet; any other
            // value shows the duplicate toast instead.
            new UserService().addBookToShelf(activity, bookId, true, new CallBackInterface() {
                @Override
                public Object callBack(Object changeValue) {
                    // Success is judged by the callback value being a BookInfo: then the caller's
                    // callback receives "book_add_success" and the book's pre-delete record is
                    // removed. Any other value, null included, does neither.
                    BookInfo book = changeValue instanceof BookInfo ? (BookInfo) changeValue : null;
                    if (book != null) {
                        if (callback != null) {
                            callback.callBack("book_add_success");
                        }
                        PreDeleteBookDao dao = new PreDeleteBookDao();
                        dao.deleteByBookId(bookId);
                    }
                    return null;
                }
            });
        } else {
            AppUtils.showToast(activity.getString(R.string.book_add_bookshelf_repeat), false);
        }
    }

    public static void downloadBook(Activity activity, String bookId) {
        if (activity == null || TextUtils.isEmpty(bookId)) {
            return;
        }
        // After the null and empty checks, everything is delegated to UserService.refreshBookInfo.
        new UserService().refreshBookInfo(activity, bookId);
    }

    /**
     * 从服务器获取配置并显示新用户免费阅读弹窗
     */
    public static void fetchAndApplyConfig(final BaseActivity activity) {
        retrofit2.Call<RetrofitResult<Object>> call = new ApiClient().build((BaseBeen) null)
                .create(ConfigService.class).getFreeReadingConfig();
        // The call is registered with the activity before it is enqueued.
        activity.addCall(call);
        call.enqueue(new ApiCallback<Object>() {
            @Override
            public void onSuccess(RetrofitResult<Object> body) {
                try {
                    // The response message is parsed as an int and passed to the free-reading
                    // dialog; a non-numeric or null message is caught and no dialog appears.
                    // Network errors are ignored as well.
                    AppDialogUtil.showNewUserFreeReadingDialog(activity, Integer.parseInt(body.getMessage()));
                } catch (Exception e) {
                    // 配置异常
                }
            }

            @Override
            public void onError(Throwable t, retrofit2.Response<RetrofitResult<Object>> response) {
                // 网络异常
            }
        });
    }

    /**
     * Null gives "0" and values under 10,000 are shown in full. Larger values become 万 units with
     * one decimal: 12,345 has remainder 2,345, 2.345 is ceiled to 3, giving "1.3万"; 10,000 gives
     * "1.0万".
     */
    public static String formatCount(Integer num) {
        if (num == null) {
            return "0";
        } else if (num < 10000) {
            return String.valueOf(num);
        } else {
            Integer a = num % 10000;
            Integer b = num / 10000;
            // A remainder above 9,000 would ceil to 10, so the whole part is rounded up instead:
            // 19,500 builds "1.9", Math.round gives 2, and "#.0" formats it as "2.0万". A remainder
            // of exactly 9,000 gives ".9".
            if (a > 9000) {
                String res = b.toString() + ".9";
                DecimalFormat df = new DecimalFormat("#.0");
                Double dNum = Double.valueOf(res);
                return df.format(Math.round(dNum)) + "万";
            } else {
                double c = Double.valueOf(a);
                c /= 1000;
                double d = Math.ceil(c);
                DecimalFormat df = new DecimalFormat("#");
                String res = b.toString() + "." + df.format(d) + "万";
                return res;
            }
        }
    }

    public static boolean isRunningOnMainLooper() {
        // Looper.myLooper is null on threads without a looper, which gives false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isProcessRunning(Context context, String processName) {
        List<ActivityManager.RunningAppProcessInfo> processList = getRunningAppProcesses2(context);
        // Compares exact process names and skips entries whose name is empty.
        for (ActivityManager.RunningAppProcessInfo ai : processList) {
            String piProcessName = ai.processName;
            if (!TextUtils.isEmpty(piProcessName)) {
                if (piProcessName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getProcessNameByPid(Context context, int pid) {
        List<ActivityManager.RunningAppProcessInfo> processList = getRunningAppProcesses2(context);
        if (processList != null && processList.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo ai : processList) {
                if (pid == ai.pid) {
                    return ai.processName;
                }
            }
        }
        // With no matching pid, or an empty or null list, the package name is returned, which
        // makes isMainProcess report true.
        return context.getPackageName();
    }

    public static boolean isMainProcess(Context context) {
        try {
            int pid = android.os.Process.myPid();
            String processName = getProcessNameByPid(context, pid);
            // The main process is the one named exactly after the package; a process declared with
            // a ":suffix" name compares unequal. Any exception counts as the main process.
            return processName.equals(context.getPackageName());
        } catch (Exception e) {
            return true;
        }
    }

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses2(Context context) {
        //获得系统进程信息
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getRunningAppProcesses();
    }

    /**
     * 判断是否需要更新
     *
     * @param maxDays
     * @return
     */
    public static boolean isUpdateDue(int maxDays) {
        long lastUpdateTime = AppPrefs.INSTANCE.getLong("app_create_or_update_time");
        // A stored time of 0 means nothing was ever written, so an update is due at once;
        // otherwise it is due when DateUtil.getDaysBetween from that time to now reaches maxDays,
        // e.g. 7 days against maxDays 7 is due and 6 is not.
        boolean need2Update = lastUpdateTime == 0;
        if (!need2Update) {
            long now = System.currentTimeMillis();
            long days = DateUtil.getDaysBetween(lastUpdateTime, now);
            need2Update = days >= maxDays;
        }
        return need2Update;
    }

    public static Bitmap captureViewBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        // Measures with UNSPECIFIED on both axes and lays the view out at its natural size from
        // (0,0) before building the drawing cache, which also rewrites the view's bounds to that
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return Bitmap.createBitmap(view.getDrawingCache());
    }

    /**
     * drawable转bitmap
     *
     * @param drawable
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();   // 取 drawable 的长宽
        int height = drawable.getIntrinsicHeight();
        // Opaque drawables get RGB_565 (2 bytes per pixel, no alpha), others ARGB_8888 to keep
        // alpha. A drawable with no intrinsic size reports -1, and createBitmap then throws
        // IllegalArgumentException.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;            // 取 drawable 的颜色格式
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // 建立对应 bitmap
        Canvas canvas = new Canvas(bitmap);         // 建立对应 bitmap 的画布
        // setBounds fixes the area the drawable paints into on the new canvas; draw uses whatever
        // bounds are set.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);                      // 把 drawable 内容画到画布中
        return bitmap;
    }


    /**
     * drawable转指定尺寸的bitmap
     *
     * @param drawable
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // Same as the one-argument version but at the given size, so drawables without an
        // intrinsic size can be rendered; width and height must be positive.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // 建立对应 bitmap
        Canvas canvas = new Canvas(bitmap);         // 建立对应 bitmap 的画布
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);                      // 把 drawable 内容画到画布中
        return bitmap;
    }

    /**
     * 获取文件Uri，7.0及以上使用FileProvider
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {// 7.0以下
            return Uri.fromFile(file);
        } else {// 7.0或以上
            return FileProvider.getUriForFile(context, "com.tallatix.xiangcunread.fileprovider", file);
        }
    }

    public static boolean isGapGreaterThan(long timeStart, long timeEnd, long gap) {
        // True only when end - start strictly exceeds gap: start 1,000, end 5,000 and gap 4,000
        // leave 0 and give false.
        return (timeEnd - timeStart - gap) > 0;
    }

    /**
     * Marks ids of locally imported books; createLocalBookId adds it and isOnlineBookId tests for
     * it, so the two stay consistent through this one constant.
     */
    private static final String LOCAL_BOOK_ID_PREFIX = "local_";

    /**
     * 本地导入书籍的id，由文件路径得出
     */
    public static String createLocalBookId(String path) {
        // The same path always yields the same id: the prefix followed by the path's 32-character
        // md5.
        return LOCAL_BOOK_ID_PREFIX + md5(path);
    }

    /**
     * 是否为书城书籍的id（非本地导入）
     */
    public static boolean isOnlineBookId(String bookId) {
        // Null or empty ids are not online ids.
        return !TextUtils.isEmpty(bookId) && !bookId.startsWith(LOCAL_BOOK_ID_PREFIX);
    }

    /**
     * 书籍加入书架后刷新书架
     */
    public static void notifyBookshelfAdded(Activity activity, String bookId) {
        // Posts a refresh event as a plain string on the default EventBus; subscribers taking a
        // String parameter receive it.
        org.greenrobot.eventbus.EventBus.getDefault().post("event_main_bookshelfview_refresh");
    }

    /**
     * 书籍评论页地址
     */
    public static String getBookCommentUrl(String bookId) {
        // bookId is appended without URL encoding.
        return getBaseAddress() + "/android/book/comment/?bookId=" + bookId;
    }
}
