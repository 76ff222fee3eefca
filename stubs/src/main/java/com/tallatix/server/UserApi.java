// Part of the stand-in of the app's server: accounts, sessions, login, passwords, phone codes and the user's profile.
package com.tallatix.server;

import com.tallatix.server.AppServer.ApiError;
import com.tallatix.server.AppServer.Raw;
import com.tallatix.server.AppServer.Req;
import com.tallatix.server.AppServer.Style;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

import static com.tallatix.server.AppServer.m;

final class UserApi {
    private UserApi() {
    }

    static void register(AppServer s) {
        s.add("/api/user/session", Style.INFO, UserApi::session);
        s.add("/api/user/login", Style.INFO, UserApi::login);
        s.add("/api/user/login/verifyCode", Style.INFO, UserApi::loginWithCode);
        s.add("/api/user/login/phone", Style.INFO, UserApi::setPasswordAndLogin);
        s.add("/api/user/login/wechat", Style.INFO, r -> {
            throw new ApiError(167, "暂不支持第三方账号登录，请使用手机号登录");
        });
        s.add("/api/user/password", Style.INFO, UserApi::changePassword);
        s.add("/api/user/verifyCode", Style.PLAIN, r -> sendCode(r, r.p("phone"), r.p("type")));
        s.add("/api/user/phone/code", Style.PLAIN, r -> sendCode(r, r.p("phone"), "2"));
        s.add("/api/user/phone/bind", Style.INFO, UserApi::bindPhone);
        s.add("/api/user/phone/bindAccount", Style.RESULT, UserApi::moveAndBindPhone);
        s.add("/api/user/profile", Style.RESULT, UserApi::profile);
        s.add("/api/user/profile/save", Style.RESULT, UserApi::saveProfile);
        s.add("/api/bean/userProfileSave", Style.BEAN, UserApi::saveProfile);
        s.add("/ci/userinfo/savePhoto", Style.BEAN, UserApi::savePhoto);
        s.add("/files/avatar/*", Style.RAW, UserApi::avatar);
        s.add("/api/user/info", Style.RESULT, UserApi::info);
        s.add("/api/user/extraInfo", Style.RESULT, UserApi::extraInfo);
        s.add("/api/user/thirdInfo", Style.RESULT, r -> m("notice", "", "noticeUrl", "", "showNotice", false,
                "reportSwitch", true, "thirdAdSwitch", false, "readerPageAdFreq", 0, "readerPageAdStyle", 0,
                "readerPageAdSource", 0, "readerPageAdTime", 0, "readerChapterAdFreq", 0, "readerChapterAdSource", 0,
                "specifyUser", false, "startSwitch", 0, "bookDetailsSwitch", 0, "readerSwitch", 0,
                "navigationUrl", "/android/story/", "navigationSwitch", true, "gameCenterSwitch", 0));
        s.add("/api/user/messages", Style.RESULT, r -> {
            r.need();
            return m("lastUnreadMessageTime", 0L);
        });
        s.add("/api/user/space", Style.RESULT, UserApi::space);
        s.add("/api/user/account", Style.RESULT, r -> account(r.need()));
        s.add("/api/user/readingPref", Style.RESULT, r -> {
            Data.User u = r.need();
            u.readLike = r.i("readLike", u.readLike);
            u.gene = r.p("gene");
            return null;
        });
    }

    /** The user as RegisterLoginInfo/BoundPhoneInfo carry it (UserInfo); no password goes out. */
    static Map<String, Object> userInfo(Data.User u, String sessionId) {
        return m("username", u.name, "nickname", u.nick, "sessionId", sessionId, "serialNumber", String.valueOf(u.id),
                "isAndroid40User", 0, "freePeriodDays", 0, "isShowFreePeriodDialog", 0, "expireTime", 0L);
    }

    private static Map<String, Object> loggedIn(Data d, Data.User u) {
        return m("userInfo", userInfo(u, d.newSession(u)), "tabInfoList", new ArrayList<>());
    }

    static Map<String, Object> account(Data.User u) {
        return m("account", m("tadou", u.tadou, "taquan", u.taquan));
    }

    static String avatarUrl(Req r, Data.User u) {
        return u.avatarVersion == 0 ? "" : r.base + "/files/avatar/" + u.id + ".img?v=" + u.avatarVersion;
    }

    /** The session of the request's user, or a new visitor with a new session. */
    /** A new visitor's session; a session still valid gets no new one (101), so the app has nothing to refresh. */
    private static Object session(Req r) {
        if (r.user() != null) {
            throw new ApiError(101, "会话有效");
        }
        return loggedIn(r.data, r.data.newUser(false));
    }

    private static Data.User find(Data d, String account) {
        Data.User u = d.users.get(account);
        return u != null ? u : d.byPhone(account);
    }

    /** With the check asked for, another account's session on this device is not replaced silently (171). */
    private static void checkSwitch(Req r, Data.User target, String check) {
        Data.User current = r.user();
        if ("true".equals(check) && current != null && current.registered && current != target) {
            throw new ApiError(171, "当前已登录账号“" + current.nick + "”，确定切换到其他账号吗？");
        }
    }

    private static Object login(Req r) {
        Data.User u = find(r.data, r.p("username"));
        if (u == null || !u.registered) {
            throw new ApiError(167, "账号不存在");
        }
        if (!r.data.checkPassword(u, r.params.getOrDefault("password", ""))) {
            throw new ApiError(168, "密码错误");
        }
        checkSwitch(r, u, r.p("protocol"));
        return loggedIn(r.data, u);
    }

    /** Login with a phone's code; an unknown phone registers (a visitor's session becomes the new account). */
    private static Object loginWithCode(Req r) {
        Data d = r.data;
        String phone = r.p("phone");
        if (!checkCode(d, phone, r.p("verifyCode"), false)) {
            throw new ApiError(164, "验证码错误");
        }
        Data.User u = d.byPhone(phone);
        if (u != null) {
            checkSwitch(r, u, r.p("checkToken"));
        } else {
            Data.User current = r.user();
            u = current != null && !current.registered ? current : d.newUser(true);
            u.registered = true;
            u.phone = phone;
            if (u.nick.startsWith("游客")) {
                u.nick = "书友" + u.id;
            }
        }
        checkCode(d, phone, r.p("verifyCode"), true);
        return loggedIn(d, u);
    }

    /**
     * Sets the password of the session's own account (a visitor registers this way), or of the
     * account of a phone whose code was just checked for a password reset; then logs in.
     */
    private static Object setPasswordAndLogin(Req r) {
        Data d = r.data;
        String account = r.p("account");
        String password = r.params.getOrDefault("password", "");
        if (password.length() < 6 || password.length() > 20) {
            throw new ApiError(167, "密码需为6-20位");
        }
        Data.User current = r.user();
        Data.User target;
        if (current != null && !account.isEmpty() && (account.equals(current.name) || account.equals(current.phone))) {
            target = current;
        } else {
            Long until = d.resetAllowed.get(account);
            if (until == null || until < d.now() || d.byPhone(account) == null) {
                throw new ApiError(167, "请先验证手机号");
            }
            d.resetAllowed.remove(account);
            target = d.byPhone(account);
        }
        target.registered = true;
        if (target.nick.startsWith("游客")) {
            target.nick = "书友" + target.id;
        }
        d.setPassword(target, password);
        return loggedIn(d, target);
    }

    private static Object changePassword(Req r) {
        Data.User u = r.account(167, "请先登录");
        String newPassword = r.params.getOrDefault("newPassword", "");
        if (!u.hash.isEmpty() && !r.data.checkPassword(u, r.params.getOrDefault("oldPassword", ""))) {
            throw new ApiError(168, "原密码错误");
        }
        if (newPassword.length() < 6 || newPassword.length() > 20) {
            throw new ApiError(167, "密码需为6-20位");
        }
        r.data.setPassword(u, newPassword);
        return m("isBinding", !u.phone.isEmpty());
    }

    /**
     * Sends a code to the phone: type 4 login, 1 password reset, 2 binding. There is no SMS here:
     * the code is printed and kept (AppServer.verifyCode). At most three a day per phone.
     */
    private static Object sendCode(Req r, String phone, String type) {
        Data d = r.data;
        if (!phone.matches("1\\d{10}")) {
            throw new ApiError(101, "请输入正确的手机号");
        }
        Data.User owner = d.byPhone(phone);
        if ("1".equals(type) && owner == null) {
            throw new ApiError(166, "当前号码未绑定账号");
        }
        if ("2".equals(type)) {
            Data.User u = r.need();
            if (owner == u) {
                throw new ApiError(172, "该手机号已与当前账号绑定");
            }
            if (owner != null) {
                throw new ApiError(162, "该手机号已被绑定");
            }
        }
        String key = phone + "|" + d.today();
        int sent = d.codesSent.getOrDefault(key, 0);
        if (sent >= 3) {
            throw new ApiError(163, "每日最多获取三次验证码");
        }
        d.codesSent.put(key, sent + 1);
        String code = String.format("%04d", d.random.nextInt(10000));
        d.codes.put(phone, new String[]{code, type, String.valueOf(d.now() + 10 * Data.MINUTE)});
        System.out.println("[app server] verify code for " + phone + ": " + code);
        return m("status", 100, "message", "验证码已发送");
    }

    private static boolean checkCode(Data d, String phone, String code, boolean consume) {
        String[] sent = d.codes.get(phone);
        boolean ok = sent != null && sent[0].equals(code) && Long.parseLong(sent[2]) >= d.now();
        if (ok && consume) {
            d.codes.remove(phone);
        }
        return ok;
    }

    /** Type 1 checks a phone's code for a password reset; otherwise binds the phone to the session's account. */
    private static Object bindPhone(Req r) {
        Data d = r.data;
        String phone = r.p("phone");
        String code = r.p("verifyCode");
        if ("1".equals(r.p("type"))) {
            Data.User owner = d.byPhone(phone);
            if (owner == null) {
                throw new ApiError(166, "当前号码未绑定账号");
            }
            if (!checkCode(d, phone, code, true)) {
                throw new ApiError(164, "验证码错误");
            }
            d.resetAllowed.put(phone, d.now() + 10 * Data.MINUTE);
            return m("userInfo", userInfo(owner, null));
        }
        Data.User u = r.need();
        if (!checkCode(d, phone, code, false)) {
            throw new ApiError(164, "验证码错误");
        }
        Data.User owner = d.byPhone(phone);
        if (owner != null && owner != u) {
            throw new ApiError(199, "该手机号已绑定账号“" + owner.nick + "”，是否解绑并绑定到当前账号？");
        }
        checkCode(d, phone, code, true);
        bind(u, phone);
        return m("userInfo", userInfo(u, r.sessionId()));
    }

    /** Binding after the user agreed to take the phone from the account that had it. */
    private static Object moveAndBindPhone(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        String phone = r.p("phone");
        if (!checkCode(d, phone, r.p("verifyCode"), true)) {
            throw new ApiError(164, "验证码错误");
        }
        Data.User owner = d.byPhone(phone);
        if (owner != null) {
            owner.phone = "";
        }
        bind(u, phone);
        return userInfo(u, r.sessionId());
    }

    private static void bind(Data.User u, String phone) {
        u.phone = phone;
        u.registered = true;
        if (u.nick.startsWith("游客")) {
            u.nick = "书友" + u.id;
        }
    }

    private static Object profile(Req r) {
        Data.User u = r.need();
        return m("userImage", avatarUrl(r, u), "nickName", u.nick, "email", u.email, "birthday", u.birthday,
                "gender", u.gender);
    }

    private static Object saveProfile(Req r) {
        Data.User u = r.need();
        String nick = r.p("nickname");
        String email = r.p("email");
        // The app sends the day without dashes (19900517) and shows what it reads back (1990-05-17).
        String birthday = r.p("birthday").replaceFirst("^(\\d{4})(\\d{2})(\\d{2})$", "$1-$2-$3");
        if (nick.isEmpty() || nick.length() > 16) {
            throw new ApiError(101, "昵称需为1-16个字");
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(101, "邮箱格式不正确");
        }
        if (!birthday.isEmpty()) {
            try {
                if (LocalDate.parse(birthday).isAfter(r.data.today())) {
                    throw new ApiError(101, "生日不能晚于今天");
                }
            } catch (java.time.format.DateTimeParseException e) {
                throw new ApiError(101, "生日格式应为yyyyMMdd");
            }
        }
        u.nick = nick;
        u.email = email;
        u.birthday = birthday;
        u.gender = r.p("gender");
        return m();
    }

    /** The uploaded picture (first file part) becomes the avatar. */
    private static Object savePhoto(Req r) {
        Data.User u = r.need();
        byte[] picture = MiscApi.firstFile(r);
        if (picture == null || picture.length == 0) {
            throw new ApiError(101, "上传失败，请重试");
        }
        r.data.avatars.put(u.id, picture);
        u.avatarVersion++;
        return m("data", m("userImage", avatarUrl(r, u)));
    }

    private static Object avatar(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        byte[] picture = null;
        try {
            picture = r.data.avatars.get(Integer.parseInt(dot < 0 ? name : name.substring(0, dot)));
        } catch (NumberFormatException e) {
            // not an avatar id
        }
        if (picture == null) {
            throw new ApiError(404, "no such avatar");
        }
        boolean jpeg = picture.length > 1 && (picture[0] & 0xff) == 0xff && (picture[1] & 0xff) == 0xd8;
        return new Raw(200, jpeg ? "image/jpeg" : "image/png", picture);
    }

    private static Object info(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        int vip = d.vipLevel(u);
        int level = d.level(u);
        return m("login", u.registered, "userId", u.id, "nickName", u.nick, "visitorNickName", u.nick,
                "userImage", avatarUrl(r, u), "vip", vip > 0, "vipLevelString", "VIP" + vip, "growUpLev", level,
                "growUpLevString", "Lv." + level, "taDouAndTaQuan", u.tadou + "塔豆 | " + u.taquan + "塔券",
                "firstRechargeMsg", "", "accountUrl", r.base + "/android/account/",
                "rechargeUrl", r.base + "/android/recharge_type/", "messageUrl", r.base + "/android/message/");
    }

    private static Object extraInfo(Req r) {
        Data.User u = r.need();
        return m("login", u.registered, "userId", u.id, "attendanceNum", r.data.streak(u),
                "growUpLev", r.data.level(u), "showGrowDialog", 0);
    }

    private static Object space(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        String phone = u.phone.length() == 11 ? u.phone.substring(0, 3) + "****" + u.phone.substring(7) : "";
        boolean perfect = !u.gender.isEmpty() && !u.birthday.isEmpty();
        return m("userMap", m("nickName", u.nick, "userImage", avatarUrl(r, u), "userStatus", u.registered ? 1 : 0,
                "isPerfect", perfect ? 1 : 0, "cellPhone", phone, "vip", d.vipLevel(u) > 0,
                "vipLevelString", "VIP" + d.vipLevel(u), "growUpLev", d.level(u), "tecent_wx", "", "tecent_qq", "",
                "sina_weibo", ""),
                "myCommentsUrl", r.base + "/android/user/comments/", "myFavoriteUrl", r.base + "/android/user/favorite/");
    }
}
