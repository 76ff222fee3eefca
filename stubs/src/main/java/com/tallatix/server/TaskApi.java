// Part of the stand-in of the app's server: daily check-in, tasks and their rewards, growth levels, VIP levels and reading red packets.
package com.tallatix.server;

import com.tallatix.server.AppServer.ApiError;
import com.tallatix.server.AppServer.Req;
import com.tallatix.server.AppServer.Style;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tallatix.server.AppServer.m;

final class TaskApi {
    /** Gift types of a check-in day, as the app names them. */
    private static final int TAQUAN = 1;
    private static final int SCORE = 2;
    private static final int GROWTH = 3;
    private static final int BIG_GIFT = 6;
    /** The seven-day check-in cycle: {gift type, amount}; the seventh day is the big gift (vouchers). */
    private static final int[][] CYCLE = {{TAQUAN, 5}, {SCORE, 10}, {GROWTH, 10}, {TAQUAN, 10}, {SCORE, 20},
            {GROWTH, 20}, {BIG_GIFT, 30}};

    /** A task: type 0 daily, 1 growth (once), 2 weekly; its rewards; and when it counts as done. */
    private static final class Task {
        final int id;
        final int type;
        final String name;
        final String vice;
        final int taquan;
        final int score;
        final int growth;

        Task(int id, int type, String name, String vice, int taquan, int score, int growth) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.vice = vice;
            this.taquan = taquan;
            this.score = score;
            this.growth = growth;
        }
    }

    private static final Task[] TASKS = {
            new Task(7, 0, "每日登录", "每天打开应用即可完成", 0, 5, 5),
            new Task(27, 0, "每日签到", "在签到页完成今天的签到", 0, 5, 5),
            new Task(6, 0, "阅读30分钟", "今天累计阅读满30分钟", 10, 10, 10),
            new Task(8, 0, "分享一本书", "把喜欢的书分享给好友", 0, 10, 5),
            new Task(4, 1, "加入书架", "把一本书加入书架", 5, 0, 10),
            new Task(13, 1, "缓存一本书", "下载一本书的章节离线阅读", 0, 10, 10),
            new Task(30, 1, "绑定手机号", "绑定手机号，账号更安全", 20, 0, 20),
            new Task(31, 1, "完善个人资料", "填写性别和生日", 10, 0, 10),
            new Task(24, 2, "本周阅读500分钟", "本周累计阅读满500分钟", 20, 0, 20),
            new Task(25, 2, "本周阅读500章", "本周累计阅读500章", 30, 0, 30),
            new Task(26, 2, "本周阅读1000章", "本周累计阅读1000章", 50, 0, 50),
    };

    private TaskApi() {
    }

    static void register(AppServer s) {
        s.add("/api/sign/info", Style.RESULT, TaskApi::signInfo);
        s.add("/api/sign/signIn", Style.RESULT, TaskApi::signIn);
        s.add("/api/task/list", Style.RESULT, TaskApi::list);
        s.add("/api/task/reward", Style.RESULT, r -> claim(r, r.p("taskId")));
        s.add("/api/bean/taskGet", Style.BEAN, r -> claim(r, r.p("taskid")));
        s.add("/api/task/tag", Style.RESULT, TaskApi::tag);
        s.add("/ci/user/task/getInitTaskTag", Style.RESULT, TaskApi::tag);
        s.add("/api/bean/rankGrowthReward", Style.BEAN, r -> mark(r, r.i("task_id", 0)));
        s.add("/api/bean/shareFinish", Style.BEAN, r -> mark(r, r.i("task_id", 8)));
        s.add("/api/bean/rankGrowth", Style.BEAN, TaskApi::growthLevels);
        s.add("/api/bean/rankGrowthTake", Style.BEAN, TaskApi::levelGift);
        s.add("/api/bean/rankVipFourValue", Style.BEAN, TaskApi::vipValues);
        s.add("/api/bean/rankVip", Style.BEAN, TaskApi::vipLevels);
        s.add("/api/redPaper/read", Style.RESULT, TaskApi::readPacket);
        s.add("/api/redPaper/chapter", Style.RESULT, r -> {
            r.need();
            r.book(r.p("bookId"));
            return m("packetid", 0L, "nextMayBeCanGet", 0);
        });
        s.add("/api/redPaper/pull", Style.RESULT, r -> openPacket(r, r.l("packetId", -1)));
        s.add("/api/redPaper/receive", Style.RESULT, r -> openPacket(r, r.l("packetId", -1)));
        s.add("/api/bean/readRedPaperPullBean", Style.BEAN, r -> openPacket(r, r.l("packetid", -1)));
        s.add("/api/redPacket/random", Style.RESULT, TaskApi::packetPictures);
        s.add("/api/redPacket/chapters", Style.RESULT, r -> {
            r.book(r.p("bookId"));
            return m("chapterList", new ArrayList<>(), "chapterImg", packetPictures(r));
        });
    }

    // ---- check-in

    private static long millis(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The seven days from today, with their place in the cycle; today's gift is marked taken once signed. */
    private static List<Object> days(Data d, Data.User u) {
        boolean signed = u.signDays.contains(d.today());
        int position = signed ? d.streak(u) : d.streak(u) + 1;
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            int[] gift = CYCLE[(position - 1 + i) % 7];
            int state = 0;
            if (i == 0) {
                int[] states = gift[0] == SCORE ? new int[]{8, 7} : gift[0] == GROWTH ? new int[]{5, 4}
                        : gift[0] == BIG_GIFT ? new int[]{17, 16} : new int[]{2, 1};
                state = signed ? states[0] : states[1];
            }
            days.add(m("dateLong", millis(d.today().plusDays(i)), "dayStr", "", "giftType", gift[0],
                    "taquan", gift[0] == TAQUAN || gift[0] == BIG_GIFT ? gift[1] : 0,
                    "score", gift[0] == SCORE ? gift[1] : 0, "growth", gift[0] == GROWTH ? gift[1] : 0,
                    "giftIconState", state));
        }
        return days;
    }

    /** Days until the next big gift, counted from the last signed day. */
    private static int daysToGift(Data d, Data.User u) {
        int signedRun = u.signDays.contains(d.today()) ? d.streak(u) : 0;
        int left = 7 - signedRun % 7;
        return left == 0 ? 7 : left;
    }

    private static Object signInfo(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        return m("state", u.signDays.contains(d.today()) ? 1 : 0, "dailyAttendanceSets", days(d, u),
                "havesignTimes", d.streak(u), "offsetGiftDay", daysToGift(d, u),
                "dailyOperatingBit", m("moduleName", "签到福利", "haveMore", 0, "moreLinkUrl", ""),
                "contents", new ArrayList<>());
    }

    /** Counts today once: a second check-in the same day is refused (101). */
    private static Object signIn(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        if (u.signDays.contains(d.today())) {
            throw new ApiError(101, "今天已经签到过了");
        }
        u.signDays.add(d.today());
        int[] gift = CYCLE[(d.streak(u) - 1) % 7];
        String name;
        if (gift[0] == SCORE) {
            u.score += gift[1];
            name = gift[1] + "积分";
        } else if (gift[0] == GROWTH) {
            u.growth += gift[1];
            name = gift[1] + "成长值";
        } else {
            u.taquan += gift[1];
            name = gift[0] == BIG_GIFT ? "连签7天大礼包：" + gift[1] + "塔券" : gift[1] + "塔券";
        }
        return m("dailyAttendanceSets", days(d, u), "havesignTimes", d.streak(u), "offsetGiftDay", daysToGift(d, u),
                "name", name, "books", new ArrayList<>());
    }

    // ---- tasks

    private static String period(Data d, Task task) {
        return task.type == 0 ? d.today().toString() : task.type == 2 ? d.weekKey(d.today()) : "once";
    }

    private static String progress(Data d, Data.User u, Task task) {
        String today = d.today().toString();
        switch (task.id) {
            case 27:
                return u.signDays.contains(d.today()) ? "1/1" : "0/1";
            case 6:
                long minutes = today.equals(u.readDay) ? u.readMs / Data.MINUTE : 0;
                return Math.min(minutes, 30) + "/30";
            case 8:
                return d.done(u, "share", today) ? "1/1" : "0/1";
            case 4:
                return d.done(u, "shelf", "once") ? "1/1" : "0/1";
            case 13:
                return d.done(u, "download", "once") ? "1/1" : "0/1";
            case 30:
                return u.phone.isEmpty() ? "0/1" : "1/1";
            case 31:
                return !u.gender.isEmpty() && !u.birthday.isEmpty() ? "1/1" : "0/1";
            case 24:
                long weekMinutes = d.weekKey(d.today()).equals(u.readWeek) ? u.weekMs / Data.MINUTE : 0;
                return Math.min(weekMinutes, 500) + "/500";
            case 25:
            case 26:
                int chapters = d.weekKey(d.today()).equals(u.readWeek) ? u.weekChapters : 0;
                int total = task.id == 25 ? 500 : 1000;
                return Math.min(chapters, total) + "/" + total;
            default:
                return "1/1";
        }
    }

    private static boolean done(Data d, Data.User u, Task task) {
        String[] p = progress(d, u, task).split("/");
        return p[0].equals(p[1]);
    }

    /** 0 reward waiting, 1 not done yet, 2 reward taken. */
    private static int status(Data d, Data.User u, Task task) {
        if (period(d, task).equals(u.claimed.get(task.id))) {
            return 2;
        }
        return done(d, u, task) ? 0 : 1;
    }

    private static Object list(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        List<List<Object>> lists = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            lists.add(new ArrayList<>());
        }
        for (Task task : TASKS) {
            lists.get(task.type).add(m("id", task.id, "taskName", task.name, "viceTitle", task.vice,
                    "finishCondition", task.vice, "finishProgress", progress(d, u, task), "tadou", 0,
                    "taquan", task.taquan, "score", task.score, "growth", task.growth,
                    "taskStatus", status(d, u, task), "responseDataType", task.type, "monthCardTask", false,
                    "url", "", "progress", false));
        }
        return m("userDateTasksList", lists.get(0), "growthList", lists.get(1), "weekList", lists.get(2));
    }

    private static Task task(String id) {
        for (Task task : TASKS) {
            if (String.valueOf(task.id).equals(id)) {
                return task;
            }
        }
        return null;
    }

    /** A task's reward, for an account, once per period, when the task is done (103 otherwise, 105 taken). */
    private static Object claim(Req r, String taskId) {
        Data d = r.data;
        Data.User u = r.account(203, "请先登录后再领取奖励");
        Task task = task(taskId);
        if (task == null) {
            throw new ApiError(101, "任务不存在");
        }
        int status = status(d, u, task);
        if (status == 2) {
            throw new ApiError(105, "您已经领取过了");
        }
        if (status == 1) {
            throw new ApiError(103, "任务还没有完成");
        }
        u.claimed.put(task.id, period(d, task));
        u.taquan += task.taquan;
        u.score += task.score;
        u.growth += task.growth;
        return m("taskid", String.valueOf(task.id), "data", m("tadou", 0, "score", task.score, "growth", task.growth));
    }

    /**
     * The tab the user's task page opens on, as the page names its tabs ("tab0" growth, "tab1" daily,
     * "tab2" weekly): the first holding a reward waiting, else the first.
     */
    private static Object tag(Req r) {
        Data.User u = r.need();
        int[] types = {1, 0, 2};
        for (int tab = 0; tab < types.length; tab++) {
            for (Task task : TASKS) {
                if (task.type == types[tab] && status(r.data, u, task) == 0) {
                    return m("showTab", "tab" + tab);
                }
            }
        }
        return m("showTab", "tab0");
    }

    /** Things the app reports as done: 4 a book put on the shelf, 13 a book downloaded, 8 a share. */
    private static Object mark(Req r, int taskId) {
        Data.User u = r.need();
        if (taskId == 4) {
            u.marks.put("shelf", "once");
        } else if (taskId == 13) {
            u.marks.put("download", "once");
        } else if (taskId == 8) {
            u.marks.put("share", r.data.today().toString());
        } else {
            throw new ApiError(101, "任务不存在");
        }
        return m();
    }

    // ---- levels

    private static int giftOf(int level) {
        return level * 10;
    }

    private static Object growthLevels(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        List<Object> levels = new ArrayList<>();
        for (int i = 0; i < Data.LEVELS.length; i++) {
            levels.add(m("growthLevel", i + 1, "growthValue", Data.LEVELS[i], "tadou", 0,
                    "point", i == 0 ? 0 : giftOf(i + 1)));
        }
        return m("data", m("growth", m("currentLevel", d.level(u), "currentGrowthValue", u.growth, "levelList", levels)));
    }

    /** The gift of a level reached (from level 2 on), once. */
    private static Object levelGift(Req r) {
        Data d = r.data;
        Data.User u = r.account(203, "请先登录");
        int level = r.i("level", 0);
        if (level < 2 || level > Data.LEVELS.length) {
            throw new ApiError(101, "该等级没有礼包");
        }
        if (d.level(u) < level) {
            throw new ApiError(102, "等级未达到");
        }
        if (!u.levelGifts.add(level)) {
            throw new ApiError(105, "礼包已领取");
        }
        u.taquan += giftOf(level);
        u.score += giftOf(level);
        return m("data", m("tadou", 0, "taquan", giftOf(level), "score", giftOf(level), "name", "Lv." + level + "礼包",
                "books", new ArrayList<>()));
    }

    private static Object vipValues(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        int level = d.vipLevel(u);
        int next = Math.min(level + 1, Data.VIP_LEVELS.length - 1);
        int span = Data.VIP_LEVELS[next] - Data.VIP_LEVELS[level];
        int into = u.vipExp - Data.VIP_LEVELS[level];
        // at the top level there is no next one: the bar shows full
        return m("data", m("vipLevel", level, "nextLevel", next, "diffEmpiricValue", into,
                "nextEmpiricValue", span == 0 ? into : span));
    }

    private static Object vipLevels(Req r) {
        r.need();
        String[] privileges = {"普通读者", "专属VIP标识", "购买章节享九五折", "购买章节享九折", "购买章节享八五折"};
        List<Object> levels = new ArrayList<>();
        for (int i = 0; i < Data.VIP_LEVELS.length; i++) {
            levels.add(m("vipLevel", i, "empiricValue", Data.VIP_LEVELS[i], "privilege", privileges[i]));
        }
        return m("data", m("vipdesc", "消费1塔豆累积1点VIP经验值，经验值达到要求即可升级。", "data", levels));
    }

    // ---- red packets

    /** One red packet a day while reading; after it is opened the next one comes tomorrow. */
    private static Object readPacket(Req r) {
        Data d = r.data;
        Data.User u = r.need();
        String today = d.today().toString();
        if (!today.equals(u.packetDay)) {
            u.packetDay = today;
            u.packetId = d.random.nextInt(Integer.MAX_VALUE) + 1L;
            u.packetOpened = false;
        }
        if (u.packetOpened) {
            long tomorrow = millis(d.today().plusDays(1));
            return m("packetid", 0L, "nextMayBeCanGet", (int) ((tomorrow - d.now()) / 1000));
        }
        return m("packetid", u.packetId, "nextMayBeCanGet", 0);
    }

    private static Object openPacket(Req r, long packetId) {
        Data d = r.data;
        Data.User u = r.need();
        if (packetId <= 0 || packetId != u.packetId || !d.today().toString().equals(u.packetDay)) {
            throw new ApiError(101, "红包不存在");
        }
        if (u.packetOpened) {
            return m("status", 0, "receive_num", 0, "type", "taquan");
        }
        u.packetOpened = true;
        u.taquan += 2;
        return m("status", 1, "receive_num", 2, "type", "taquan");
    }

    private static Map<String, Object> packetPictures(Req r) {
        return m("id", 1, "bookId", "", "sealPic", r.base + "/files/img/packet_seal.png",
                "openPic", r.base + "/files/img/packet_open.png", "href", "", "hrefText", "");
    }
}
