// Replacement for the app's API server, which can't be had: a small working server written from the app's
// request interfaces (com.obmelia.walker.request.*) and the fields their callers read. It is not the real service.
// All state is kept in memory; seed content (news, songs, prizes, withdrawal tiers, tasks) is server/seed.json.
// Answers are {code, msg, data}, data encrypted by the app's own EncryptUtil. Every request must carry the common
// parameters and their sign (lowercase hex MD5 of "k1=v1&k2=v2..." over os, version, app_id, channel_id, device_id,
// timestamp sorted by key); "Authorization: Bearer <token>" names a logged-in user, no header a visitor by device_id.
// Start: main(port) (0 = any free port), or start(port) from tests in the same JVM.
package server;

import com.google.gson.Gson;
import com.obmelia.walker.request.EncryptUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.logging.Logger;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WalkerServer {
    /*
     * Numbers shared with the app: its enums TaskId, TaskType and TaskStatus (com.obmelia.walker.modules.earn)
     * take these values, and the tasks in seed.json use them.
     * TaskId:     CHECK_IN 1, NEWER_RED_PACKAGE 2, STEP_WITHDRAW_COINS 3, RANDOM_COINS 4, RANDOM_COINS_LEFT_TOP 5,
     *             RANDOM_COINS_LEFT_BOTTOM 6, RANDOM_COINS_RIGHT_TOP 7, RANDOM_COINS_RIGHT_BOTTOM 8, NEWS 9, MUSIC 10,
     *             MATCH 11, DOUBLE 12, WATCH_VIDEO_AD 13, GAME_AD 14, SHARE_TO_FRIEND 15, INVITE_FRIEND 16,
     *             BIND_PHONE 17, BIND_WEIXIN 18, INPUT_INVITE_CODE 19, FIRST_TIME_WITHDRAW 20, SPORT_WALK 21,
     *             SPORT_RUN 22, SPORT_DRINK 23, SPORT_SETUP_PUSHUP 24, SPORT_SWIM 25, BREAKTHROUGH 26, LUCK_DRAW 27
     * TaskType:   CHECK_IN 1, EVERY_DAY 2, LIFE_CYCLE 3, NEWER_RED_PAPER 4, NEWS 5, MATCH 6, STEP_WITHDRAW_COINS 7,
     *             RANDOM_COINS 8, MUSIC 9
     * TaskStatus: TODO 0, WAITING_TODO 1, CAN_GET 2, DONE 3
     * Other lists: random-coin bubble status 0 can take / 2 taken; breakthrough status 0 passed / 1 current / 2 later;
     * luck-draw prize type 1 coins / 2 fragments; match status as MatchActivity (0-6); withdrawal status 0 paid /
     * 1 failed / 2 in review.
     * Codes: 0 ok; 1000 bad sign; 1001 unknown token or login needed; 1002 wrong or expired SMS code; 1003 bad phone;
     * 1004 bad parameter; 2001 checked in today; 2002 wrong check-in day; 2003 no check-in to double; 3001 task can't
     * start; 3002 nothing to collect; 3003 no coins at that bubble; 3004 daily limit reached; 3005 unknown task;
     * 3006 red packet taken; 4001 question changed; 4002 nothing to revive; 4003 red packet target not reached;
     * 5001 no draws left; 5002 no more videos today; 6001 unknown invitation code; 6002 own code; 6003 code already
     * given; 6004 empty feedback; 7001 bad match type; 7002 can't sign up now; 7003 no match reward; 8001-8006 and 8008
     * withdrawal (as WithdrawActivity reads them); 8092 phone or WeChat bound to another account; 8093 no bind to force.
     */
    static final int CHECK_IN = 1, NEWER_RED_PACKAGE = 2, STEP_WITHDRAW_COINS = 3, RANDOM_COINS = 4,
            RANDOM_COINS_LEFT_TOP = 5, MUSIC = 10, INVITE_FRIEND = 16, BIND_PHONE = 17, BIND_WEIXIN = 18,
            INPUT_INVITE_CODE = 19, FIRST_TIME_WITHDRAW = 20, SPORT_DRINK = 23, BREAKTHROUGH = 26, LUCK_DRAW = 27;
    static final int TYPE_CHECK_IN = 1, EVERY_DAY = 2, LIFE_CYCLE = 3, TYPE_RANDOM_COINS = 8;
    static final int TODO = 0, WAITING_TODO = 1, CAN_GET = 2, DONE = 3;

    private static final Logger LOG = Logger.getLogger(WalkerServer.class.getName());
    private static final Gson GSON = new Gson();
    private static final String[] SIGNED = {"app_id", "channel_id", "device_id", "os", "timestamp", "version"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter PERIOD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final Seed seed;
    private final HttpServer http;
    private final Random random = new SecureRandom();
    private final List<Acct> accounts = new ArrayList<>();
    private final Map<String, Acct> tokens = new HashMap<>(), visitors = new HashMap<>();
    private final Map<String, String[]> sms = new HashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final LinkedList<String> winners = new LinkedList<>();
    private final List<String> feedback = new ArrayList<>();
    private long clockOffset;
    private int nextId = 10001;
    private String okMsg;

    private WalkerServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(WalkerServer.class.getResourceAsStream("/server/seed.json"), UTF_8)) {
            seed = GSON.fromJson(in, Seed.class);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port (see getPort). */
    public static WalkerServer start(int port) {
        try {
            return new WalkerServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        WalkerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Walker API server on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private String base() {
        return "http://" + http.getAddress().getHostString() + ":" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to this phone and not used yet, or null. */
    public synchronized String lastSmsCode(String phone) {
        String[] s = sms.get(phone);
        return s == null ? null : s[0];
    }

    /** Moves the server's clock forward (days, countdowns and cool-downs follow it). */
    public synchronized void advance(long seconds) {
        clockOffset += seconds * 1000;
    }

    /** Offers a newer app version (the seed offers the app's own). */
    public synchronized void publishVersion(int code) {
        seed.versionCode = code;
    }

    /** The most steps an account reported for today. */
    public synchronized int stepsReportedToday() {
        return accounts.stream().mapToInt(a -> a.steps.getOrDefault(today(), 0)).max().orElse(0);
    }

    /** Feedback received, as "userId: content". */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals(seed.share.get("img_url"))) { // the share thumbnail, a placeholder
            byte[] png = WalkerServer.class.getResourceAsStream("/server/share.png").readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(png);
            }
            return;
        }
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        Map<String, Object> out = new LinkedHashMap<>();
        okMsg = "操作成功";
        try {
            checkSign(p);
            Object data = route(ex.getRequestURI().getPath(), p, ex.getRequestHeaders().getFirst("Authorization"));
            if (data == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            out.put("code", 0);
            out.put("msg", okMsg);
            out.put("data", EncryptUtil.encrypt(GSON.toJson(data)));
        } catch (Err e) {
            out.put("code", e.code);
            out.put("msg", e.getMessage());
        } catch (RuntimeException e) {
            out.put("code", 1004);
            out.put("msg", "参数错误");
        }
        byte[] body = GSON.toJson(out).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private static void checkSign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (String k : SIGNED) {
            if (p.get(k) == null) throw new Err(1000, "签名错误");
            sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(p.get(k));
        }
        if (!EncryptUtil.getMD5(sb.toString().getBytes(UTF_8)).equals(p.get("sign"))) throw new Err(1000, "签名错误");
    }

    private Object route(String path, Map<String, String> p, String auth) {
        switch (path) {
            // LoginRequest
            case "/api/message/sendV2": return sendSms(s(p, "phone"));
            case "/api/user/login": return phoneLogin(p);
            case "/api/auth/weixin": return token(byWeixin(openId(s(p, "code")), p));
            case "/api/check-login-status": user(p, auth); return map();
            case "/api/user/bound-phone": return bindPhone(user(p, auth), p);
            case "/api/user/force-bound-phone": return forceBindPhone(user(p, auth), s(p, "phone"));
            case "/api/user/bound-weixin": return bindWeixin(user(p, auth), openId(s(p, "code")));
            case "/api/user/force-bound-weixin": return forceBindWeixin(user(p, auth), s(p, "weixin_id"));
            // TaskRequest (user paths and their taskVisitor twins)
            case "/api/task/done": case "/api/taskVisitor/done": return taskDone(who(p, auth), i(p, "task_id"));
            case "/api/sign/create": case "/api/taskVisitor/signCreate": return checkIn(who(p, auth), i(p, "sign_day"));
            case "/api/user/coins": case "/api/taskVisitor/userCoins": {
                Acct a = who(p, auth);
                return map("rate", seed.rate, "coins", a.coins, "stepToCoinsRate", seed.stepToCoinsRate);
            }
            case "/api/task/fetch-coin": case "/api/taskVisitor/fetchCoin": return fetchCoin(who(p, auth), p);
            case "/api/task/isCanFetchDrinkCoins": case "/api/taskVisitor/isCanFetchDrinkCoins": {
                Acct a = who(p, auth);
                return map("isCanFetch", status(task(SPORT_DRINK), state(a, task(SPORT_DRINK)))[0] == CAN_GET ? 1 : 0);
            }
            case "/api/task/get-sign-task-list": case "/api/taskVisitor/getSignTaskList": return checkInList(who(p, auth));
            case "/api/task/get-active-coin-list": case "/api/taskVisitor/getActiveCoinList": return randomCoins(who(p, auth));
            case "/api/task/list": case "/api/taskVisitor/list": return taskList(who(p, auth), false);
            case "/api/task/sport-list": case "/api/taskVisitor/sportList": return taskList(who(p, auth), true);
            case "/api/task/stormPass": return breakthroughList(who(p, auth));
            case "/api/user/share": case "/api/user/shareNoLogin": {
                Map<String, Object> m = new LinkedHashMap<>(seed.share);
                m.put("url", seed.share.get("url") + "?code=" + who(p, auth).code);
                m.put("img_url", base() + seed.share.get("img_url"));
                return m;
            }
            case "/api/task/distributeAppList": who(p, auth); return new ArrayList<>(); // no app-download tasks here
            case "/api/task/installedReport": who(p, auth); throw new Err(3005, "没有这个应用任务");
            case "/api/isRedPackageFetched": return map("isFetched", who(p, auth).redPacket ? 1 : 0);
            // MatchRequest
            case "/api/user/challenge": case "/api/taskVisitor/challenge": return matchInfo(who(p, auth));
            case "/api/user/reportSteps": who(p, auth).steps.merge(today(), i(p, "steps"), Math::max); return map();
            case "/api/user/challengeList": return matchRecords(user(p, auth));
            case "/api/user/signUpChallenge": return signUpMatch(user(p, auth), i(p, "type"));
            case "/api/user/fetchChallengeCoins": return fetchMatchCoins(user(p, auth));
            // LuckDrawRequest
            case "/api/task/prizeListByAuth": case "/api/task/prizeList": return luckDrawInfo(who(p, auth));
            case "/api/task/fetchPrizeByAuth": case "/api/task/fetchPrize": return luckDraw(who(p, auth));
            case "/api/task/prizeLamp": who(p, auth); return new ArrayList<>(winners);
            case "/api/task/prizeWatchVideo": return luckDrawVideo(who(p, auth));
            // MusicRequest
            case "/api/music/queryOne": return musicInfo(who(p, auth));
            case "/api/music/commitByAuth": case "/api/music/commit": return musicAnswer(who(p, auth), i(p, "id"), s(p, "answer"));
            case "/api/music/revive": return musicRevive(who(p, auth), i(p, "id"));
            // NewsRequest, PushRequest, ConfigRequest
            case "/api/news/list": return news(i(p, "page"));
            case "/api/reportPushToken": who(p, auth).push = i(p, "brandType") + ":" + s(p, "pushToken"); return map();
            case "/api/isShowShortVideo": return map("isShow", seed.showShortVideo);
            case "/api/newestVersion": return map("version_code", seed.versionCode,
                    "download_url", base() + "/download/walker.apk");
            // UserRequest
            case "/api/user/info": return userInfo(who(p, auth), p);
            case "/api/user/disturbAdsConfig": {
                Map<String, Integer> m = new LinkedHashMap<>(seed.disturb);
                if (who(p, auth).doubleMode != 1) m.replaceAll((k, v) -> 0);
                return m;
            }
            case "/api/user/switchDoubleCoinsMode": {
                int mode = i(p, "is_open_ads");
                if (mode != 0 && mode != 1) throw new Err(1004, "参数错误");
                who(p, auth).doubleMode = mode;
                return map();
            }
            case "/api/user/feedback": return feedback(who(p, auth), s(p, "content"));
            case "/api/user/invitationCode": return inviteCode(user(p, auth), s(p, "invitation_code").trim());
            // WithdrawRequest
            case "/api/withdraw/list": return withdrawList(who(p, auth));
            case "/api/withdraw": return withdraw(who(p, auth), s(p, "money"));
            case "/api/withdraw/history": return who(p, auth).history;
            default: return null;
        }
    }

    // ---- accounts, SMS, login and binding ----

    /** The caller: the user of the bearer token (1001 if unknown), or without one the visitor of this device. */
    private Acct who(Map<String, String> p, String auth) {
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (token.isEmpty()) return visitors.computeIfAbsent(s(p, "device_id"), d -> newAccount(d, true));
        Acct a = tokens.get(token);
        if (a == null) throw new Err(1001, "登录已失效，请重新登录");
        return a;
    }

    private Acct user(Map<String, String> p, String auth) {
        Acct a = who(p, auth);
        if (a.visitor) throw new Err(1001, "请先登录");
        return a;
    }

    private Acct newAccount(String device, boolean visitor) {
        Acct a = new Acct();
        a.id = nextId++;
        a.visitor = visitor;
        a.device = device;
        a.nickname = visitor ? "游客" : "用户" + a.id;
        a.created = LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault()).format(TIME);
        a.target = seed.music.target;
        do {
            a.code = Integer.toString(60466176 + random.nextInt(Integer.MAX_VALUE - 60466176), 36).toUpperCase();
        } while (byCode(a.code) != null);
        accounts.add(a);
        return a;
    }

    private Acct byCode(String code) {
        for (Acct a : accounts) if (!a.visitor && a.code.equalsIgnoreCase(code)) return a;
        return null;
    }

    private Acct byPhone(String phone) {
        for (Acct a : accounts) if (!a.visitor && a.phone.equals(phone)) return a;
        return null;
    }

    private Acct byWeixin(String openId, Map<String, String> p) {
        for (Acct a : accounts) if (!a.visitor && a.weixin.equals(openId)) return a;
        Acct a = newAccount(s(p, "device_id"), false);
        a.weixin = openId;
        a.nickname = "微信用户" + a.id;
        return a;
    }

    /** WeChat can't be asked here: the account id of an authorization code is derived from the code itself. */
    private static String openId(String code) {
        if (code.isEmpty()) throw new Err(1004, "参数错误");
        return "wx" + EncryptUtil.getMD5(code.getBytes(UTF_8)).substring(0, 16);
    }

    private Map<String, Object> token(Acct a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String t = EncryptUtil.getMD5(b);
        tokens.put(t, a);
        okMsg = "登录成功";
        return map("token", t);
    }

    private Object sendSms(String phone) {
        if (!phone.matches("1\\d{10}")) throw new Err(1003, "手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        byte[] b = new byte[8];
        random.nextBytes(b);
        String sign = EncryptUtil.getMD5(b);
        sms.put(phone, new String[]{code, sign, Long.toString(now())});
        LOG.info("SMS code for " + phone + ": " + code);
        okMsg = "验证码已发送";
        return map("code_sign", sign);
    }

    /** Each code is good once, for ten minutes, with the code_sign it was sent with. */
    private void checkSms(Map<String, String> p) {
        String[] s = sms.get(s(p, "phone"));
        if (s == null || !s[0].equals(s(p, "code")) || !s[1].equals(s(p, "code_sign")) || now() - Long.parseLong(s[2]) > 600_000)
            throw new Err(1002, "验证码错误或已过期");
        sms.remove(s(p, "phone"));
    }

    private Object phoneLogin(Map<String, String> p) {
        checkSms(p);
        Acct a = byPhone(s(p, "phone"));
        if (a == null) {
            a = newAccount(s(p, "device_id"), false);
            a.phone = s(p, "phone");
        }
        return token(a);
    }

    private Object bindPhone(Acct a, Map<String, String> p) {
        checkSms(p);
        String phone = s(p, "phone");
        Acct other = byPhone(phone);
        if (other != null && other != a) {
            a.pendingPhone = phone;
            throw new Err(8092, "该手机号已绑定其他账号");
        }
        a.phone = phone;
        event(a, BIND_PHONE);
        okMsg = "绑定成功";
        return map();
    }

    /** Only right after a bind that answered 8092 for this phone. */
    private Object forceBindPhone(Acct a, String phone) {
        if (!phone.equals(a.pendingPhone)) throw new Err(8093, "没有待确认的绑定");
        Acct other = byPhone(phone);
        if (other != null) other.phone = "";
        a.phone = phone;
        a.pendingPhone = null;
        event(a, BIND_PHONE);
        okMsg = "绑定成功";
        return map();
    }

    private Object bindWeixin(Acct a, String openId) {
        for (Acct o : accounts) {
            if (o != a && !o.visitor && o.weixin.equals(openId)) {
                a.pendingWeixin = openId;
                throw new Err(8092, "该微信已绑定其他账号");
            }
        }
        a.weixin = openId;
        event(a, BIND_WEIXIN);
        okMsg = "绑定成功";
        return map();
    }

    /** weixin_id: the authorization code of the bind that answered 8092. */
    private Object forceBindWeixin(Acct a, String weixinId) {
        if (a.pendingWeixin == null || !openId(weixinId).equals(a.pendingWeixin))
            throw new Err(8093, "没有待确认的绑定");
        for (Acct o : accounts) if (o.weixin.equals(a.pendingWeixin)) o.weixin = "";
        a.weixin = a.pendingWeixin;
        a.pendingWeixin = null;
        event(a, BIND_WEIXIN);
        okMsg = "绑定成功";
        return map();
    }

    private Object userInfo(Acct a, Map<String, String> p) {
        return map("id", a.id, "weixin_id", a.weixin, "avatar", "", "sex", 0, "nickname", a.nickname,
                "invitation_code", a.code, "created_at", a.created, "updated_at", a.created, "status", 0,
                "last_active_time", LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault()).format(TIME),
                "device_id", a.device, "app_id", i(p, "app_id"), "phone", a.phone, "is_member", 0,
                "is_open_ads", a.doubleMode, "is_admin", seed.admins.contains(a.phone) ? 1 : 0);
    }

    private Object inviteCode(Acct a, String code) {
        if (a.invitedBy != 0) throw new Err(6003, "已经填写过邀请码了");
        Acct inviter = byCode(code);
        if (inviter == null) throw new Err(6001, "邀请码不存在");
        if (inviter == a) throw new Err(6002, "不能填写自己的邀请码");
        a.invitedBy = inviter.id;
        event(a, INPUT_INVITE_CODE);
        event(inviter, INVITE_FRIEND);
        return map();
    }

    private Object feedback(Acct a, String content) {
        if (content.trim().isEmpty()) throw new Err(6004, "反馈内容不能为空");
        feedback.add(a.id + ": " + content);
        return map();
    }

    // ---- coins and tasks ----

    /** Grants coins (doubled in the double-coins mode); a claim that may be doubled is remembered for one doubling. */
    private Map<String, Object> pay(Acct a, int taskId, int base, boolean canDouble, int fragments) {
        int incr = base * (a.doubleMode == 1 ? 2 : 1);
        a.coins += incr;
        a.fragments += fragments;
        a.lastClaim = canDouble ? new int[]{taskId, incr} : null;
        return map("coins", a.coins, "incr_coins", incr, "fragment", Integer.toString(fragments),
                "is_double", canDouble ? 1 : 0, "coinsMultiple", "2");
    }

    private Task task(int id) {
        for (Task t : seed.tasks) if (t.id == id) return t;
        throw new Err(3005, "任务不存在");
    }

    /** Counts of every-day tasks start again each day; life-cycle ones don't. */
    private TaskState state(Acct a, Task t) {
        TaskState s = a.tasks.computeIfAbsent(t.id, k -> new TaskState());
        if (t.type != LIFE_CYCLE && s.day != today()) {
            s.day = today();
            s.done = 0;
            s.started = 0;
            s.coolUntil = 0;
        }
        return s;
    }

    /** {status, seconds left}: "direct" tasks are collected at once, "event" ones once their event happened,
     *  "sport" ones run seconds after /api/task/done; "wait" is a cool-down after each collection. */
    private int[] status(Task t, TaskState s) {
        long now = now();
        if (t.up > 0 && s.done >= t.up) return new int[]{DONE, 0};
        if (s.coolUntil > now) return new int[]{WAITING_TODO, seconds(s.coolUntil - now)};
        if ("event".equals(t.kind)) return new int[]{s.pending > 0 ? CAN_GET : TODO, 0};
        if (!"sport".equals(t.kind) || s.started == 0) return new int[]{TODO, 0};
        long end = s.started + t.run * 1000L;
        return end <= now ? new int[]{CAN_GET, 0} : new int[]{WAITING_TODO, seconds(end - now)};
    }

    private void event(Acct a, int taskId) {
        state(a, task(taskId)).pending++;
    }

    private Object taskList(Acct a, boolean sport) {
        List<Object> list = new ArrayList<>();
        for (Task t : seed.tasks) {
            if (sport != "sport".equals(t.kind)) continue;
            TaskState s = state(a, t);
            int[] st = status(t, s);
            list.add(map("id", t.id, "task_type", t.type, "status", st[0], "big_title", t.title, "small_title", t.sub,
                    "is_double", t.dbl, "coins", t.coins, "seconds", st[1], "done_count", s.done, "up_count", t.up));
        }
        return list;
    }

    private Object taskDone(Acct a, int taskId) {
        Task t = task(taskId);
        TaskState s = state(a, t);
        if (!"sport".equals(t.kind) || status(t, s)[0] != TODO) throw new Err(3001, "任务现在不能开始");
        s.started = now();
        return map();
    }

    private Object fetchCoin(Acct a, Map<String, String> p) {
        int id = i(p, "task_id");
        if (id == MUSIC && i(p, "is_music_red_package") == 1) return musicRedPacket(a);
        if (id == CHECK_IN) return doubleCheckIn(a, i(p, "sign_day"));
        if (i(p, "is_double") == 1) {
            if (a.lastClaim == null || a.lastClaim[0] != id) throw new Err(3002, "没有可以翻倍的奖励");
            int incr = a.lastClaim[1];
            a.lastClaim = null;
            a.coins += incr;
            return map("coins", a.coins, "incr_coins", incr, "fragment", "0", "is_double", 0, "coinsMultiple", "2");
        }
        switch (id) {
            case NEWER_RED_PACKAGE:
                if (a.redPacket) throw new Err(3006, "新人红包已经领过了");
                a.redPacket = true;
                return pay(a, id, seed.redPacket, false, 0);
            case STEP_WITHDRAW_COINS: return stepCoins(a, i(p, "steps"));
            case RANDOM_COINS: return takeRandomCoins(a, i(p, "position"));
            case BREAKTHROUGH: return passBreakthrough(a);
            case LUCK_DRAW: {
                if (a.prize < 0) throw new Err(3002, "没有可以领取的奖品");
                Prize z = seed.luckDraw.prizes.get(a.prize);
                a.prize = -1;
                return pay(a, id, z.coins, z.type == 1, z.fragment);
            }
            default: {
                Task t = task(id);
                TaskState s = state(a, t);
                int st = status(t, s)[0];
                if (st != CAN_GET && !(st == TODO && "direct".equals(t.kind))) throw new Err(3002, "任务还不能领取");
                s.done++;
                s.started = 0;
                if (s.pending > 0) s.pending--;
                if (t.wait > 0) s.coolUntil = now() + t.wait * 1000L;
                return pay(a, id, t.coins, t.dbl == 1, t.frag);
            }
        }
    }

    private Object stepCoins(Acct a, int steps) {
        if (steps <= 0) throw new Err(1004, "参数错误");
        if (a.stepDay != today()) {
            a.stepDay = today();
            a.stepsTaken = 0;
        }
        if (a.stepsTaken + steps > seed.stepDailyLimit) throw new Err(3004, "今天的步数兑换已达上限");
        a.stepsTaken += steps;
        return pay(a, STEP_WITHDRAW_COINS, (int) (steps / Double.parseDouble(seed.stepToCoinsRate)), true, 0);
    }

    // ---- check-in: a 7-day cycle that starts again after day 7 or a missed day ----

    private Object checkInList(Acct a) {
        long t = today();
        boolean signed = a.lastCheckIn == t, going = signed || a.lastCheckIn == t - 1;
        int current = signed ? a.checkInDay : going ? a.checkInDay % 7 + 1 : 1;
        int checked = signed ? a.checkInDay : current - 1;
        List<Object> days = new ArrayList<>();
        for (int d = 1; d <= 7; d++) {
            days.add(map("task_id", CHECK_IN, "task_type", TYPE_CHECK_IN, "sign_day", d, "isSign", d <= checked ? 1 : 0,
                    "coins", seed.checkIn[d - 1], "is_double", d == current && signed && a.checkInDoubled ? 0 : 1,
                    "coinsMultiple", "2"));
        }
        return map("sign_info", days, "sign_days", going ? a.streak : 0, "current_day", current);
    }

    private Object checkIn(Acct a, int day) {
        long t = today();
        if (a.lastCheckIn == t) throw new Err(2001, "今天已经签到过了");
        boolean going = a.lastCheckIn == t - 1;
        int current = going ? a.checkInDay % 7 + 1 : 1;
        if (day != current) throw new Err(2002, "今天是签到第" + current + "天");
        a.streak = going ? a.streak + 1 : 1;
        a.checkInDay = current;
        a.lastCheckIn = t;
        a.checkInDoubled = false;
        return pay(a, CHECK_IN, seed.checkIn[current - 1], false, 0);
    }

    /** fetch-coin for CHECK_IN is the doubling of today's check-in, once. */
    private Object doubleCheckIn(Acct a, int day) {
        if (a.lastCheckIn != today() || a.checkInDoubled || day != a.checkInDay) throw new Err(2003, "没有可以翻倍的签到奖励");
        a.checkInDoubled = true;
        return pay(a, CHECK_IN, seed.checkIn[day - 1], false, 0);
    }

    // ---- random coins: four bubbles that grow again some minutes after being taken, a number of takes a day ----

    private void growRandomCoins(Acct a) {
        RandomCoins rc = seed.randomCoins;
        if (a.randomDay != today()) {
            a.randomDay = today();
            a.randomLeft = rc.times;
            Arrays.fill(a.bubbles, 0);
            Arrays.fill(a.bubbleAt, 0);
        }
        for (int i = 0; i < 4; i++) {
            if (a.bubbles[i] == 0 && now() >= a.bubbleAt[i]) a.bubbles[i] = rc.min + random.nextInt(rc.max - rc.min + 1);
        }
    }

    private Object randomCoins(Acct a) {
        growRandomCoins(a);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int status = a.bubbles[i] > 0 ? 0 : 2;
            list.add(map("task_id", RANDOM_COINS_LEFT_TOP + i,
                    "task_type", TYPE_RANDOM_COINS, "coins", a.bubbles[i], "position", i, "status", status,
                    "is_double", 1));
        }
        return map("list", list, "config", map("leftTimes", a.randomLeft), "is_tuiya_enable", seed.randomCoins.tuiya);
    }

    private Object takeRandomCoins(Acct a, int position) {
        growRandomCoins(a);
        if (position < 0 || position > 3 || a.bubbles[position] == 0) throw new Err(3003, "这里的金币还没长出来");
        if (a.randomLeft <= 0) throw new Err(3004, "今天的金币已经领完了");
        int coins = a.bubbles[position];
        a.bubbles[position] = 0;
        a.bubbleAt[position] = now() + seed.randomCoins.wait * 1000L;
        a.randomLeft--;
        return pay(a, RANDOM_COINS, coins, true, 0);
    }

    // ---- breakthrough: checkpoints passed one after another each day, the next one open some minutes later ----

    private void resetBreakthrough(Acct a) {
        if (a.breakthroughDay != today()) {
            a.breakthroughDay = today();
            a.passed = 0;
            a.nextPassAt = 0;
        }
    }

    private Object breakthroughList(Acct a) {
        resetBreakthrough(a);
        Breakthrough b = seed.breakthrough;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < b.coins.length; i++) {
            int status = i < a.passed ? 0 : i == a.passed && now() >= a.nextPassAt ? 1 : 2;
            list.add(map("checkPoint", i + 1, "status", status, "coins", b.coins[i], "taskId", BREAKTHROUGH,
                    "taskType", EVERY_DAY, "adType", b.adType, "vendorType", b.vendorType));
        }
        return list;
    }

    private Object passBreakthrough(Acct a) {
        resetBreakthrough(a);
        if (a.passed >= seed.breakthrough.coins.length || now() < a.nextPassAt) throw new Err(3002, "下一关还没开始");
        int coins = seed.breakthrough.coins[a.passed++];
        a.nextPassAt = now() + seed.breakthrough.wait * 1000L;
        return pay(a, BREAKTHROUGH, coins, false, 0);
    }

    // ---- luck draw: free draws a day plus one per video; the prize drawn is collected through fetch-coin ----

    private void resetLuckDraw(Acct a) {
        if (a.luckDay != today()) {
            a.luckDay = today();
            a.drawsLeft = seed.luckDraw.times;
            a.drawVideos = 0;
        }
    }

    private Map<String, Object> prize(int position) {
        Prize z = seed.luckDraw.prizes.get(position);
        return map("position", position, "coins", z.coins, "fragment", Integer.toString(z.fragment), "taskId", LUCK_DRAW,
                "taskType", EVERY_DAY, "type", z.type);
    }

    private Object luckDrawInfo(Acct a) {
        resetLuckDraw(a);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < seed.luckDraw.prizes.size(); i++) list.add(prize(i));
        return map("list", list, "leftTimes", a.drawsLeft, "fragment", Integer.toString(a.fragments),
                "fragmentTarget", seed.luckDraw.target);
    }

    private Object luckDraw(Acct a) {
        resetLuckDraw(a);
        if (a.drawsLeft <= 0) throw new Err(5001, "今天的抽奖次数用完了");
        if (a.prize >= 0) { // a prize drawn before and not collected is credited now
            Prize z = seed.luckDraw.prizes.get(a.prize);
            a.coins += z.coins;
            a.fragments += z.fragment;
        }
        a.drawsLeft--;
        int total = 0, pick = 0;
        for (Prize z : seed.luckDraw.prizes) total += z.weight;
        int r = random.nextInt(total);
        while (r >= seed.luckDraw.prizes.get(pick).weight) r -= seed.luckDraw.prizes.get(pick++).weight;
        a.prize = pick;
        Prize z = seed.luckDraw.prizes.get(pick);
        winners.addFirst(a.nickname + " 抽中了" + (z.type == 1 ? z.coins + "金币" : z.fragment + "个碎片"));
        if (winners.size() > 20) winners.removeLast();
        Map<String, Object> m = prize(pick);
        m.put("leftTimes", a.drawsLeft);
        return m;
    }

    private Object luckDrawVideo(Acct a) {
        resetLuckDraw(a);
        if (a.drawVideos >= seed.luckDraw.videos) throw new Err(5002, "今天看视频抽奖的次数用完了");
        a.drawVideos++;
        a.drawsLeft++;
        return map("leftTimes", a.drawsLeft);
    }

    // ---- music quiz ----

    private Song song(Acct a) {
        return seed.music.songs.get((a.question - 1) % seed.music.songs.size());
    }

    private Object musicInfo(Acct a) {
        Song s = song(a);
        return map("successNum", a.rightAnswers, "pointNum", a.question, "target", a.target,
                "targetOffset", Math.max(0, a.target - a.rightAnswers),
                "music", map("id", s.id, "musicUrl", s.url, "answerList", s.options));
    }

    /** answer: lowercase hex MD5 of the chosen option's text. */
    private Object musicAnswer(Acct a, int id, String answer) {
        Song s = song(a);
        if (s.id != id) throw new Err(4001, "题目已经更新了，请刷新");
        boolean right = EncryptUtil.getMD5(s.answer.trim().getBytes(UTF_8)).equals(answer);
        int coins = 0;
        if (right) {
            a.rightAnswers++;
            coins = (int) pay(a, MUSIC, seed.music.coins, true, 0).get("incr_coins");
        }
        a.failed = right ? 0 : s.id;
        a.question++;
        return map("nextMusicUrl", song(a).url, "isRight", right ? 1 : 0, "coins", coins, "coinsMultiple", "2");
    }

    /** Brings back the question just answered wrong. */
    private Object musicRevive(Acct a, int id) {
        if (id == 0 || a.failed != id) throw new Err(4002, "没有需要复活的题目");
        a.failed = 0;
        a.question--;
        return map();
    }

    private Object musicRedPacket(Acct a) {
        if (a.rightAnswers < a.target) throw new Err(4003, "还没有猜对足够的歌曲");
        a.target += seed.music.target;
        return pay(a, MUSIC, seed.music.redPacket, false, 0);
    }

    // ---- match: sign up today for tomorrow's match, settled by the steps reported on the match day ----

    private Entry lastEntry(Acct a) {
        Entry last = null;
        for (Entry e : entries) if (e.account == a && (last == null || e.day > last.day)) last = e;
        return last;
    }

    private boolean reached(Entry e) {
        return e.account.steps.getOrDefault(e.day, 0) >= seed.match.get(e.type - 1).target;
    }

    /** {status, day of the match shown}. */
    private long[] matchStatus(Acct a) {
        long t = today();
        Entry e = lastEntry(a);
        if (e == null) return new long[]{0, t + 1};
        if (e.day > t) return new long[]{1, e.day};
        if (e.day == t) return new long[]{reached(e) ? 3 : 2, t};
        if (!reached(e)) return new long[]{6, t + 1};
        return e.fetched ? new long[]{5, t + 1} : new long[]{4, e.day};
    }

    private int pool(long day) {
        int coins = 0;
        for (Entry e : entries) if (e.day == day) coins += seed.match.get(e.type - 1).success;
        return coins;
    }

    private int userCount(long day) {
        int n = 0;
        for (Entry e : entries) if (e.day == day) n++;
        return n;
    }

    private Object matchInfo(Acct a) {
        long[] st = matchStatus(a);
        Entry e = lastEntry(a);
        Match one = seed.match.get(0), two = seed.match.get(1);
        return map("signUpCoinsTypeOne", one.signUp, "successCoinsTypeOne", one.success, "signUpCoinsTypeTwo", two.signUp,
                "successCoinsTypeTwo", two.success, "status", st[0], "type", e == null ? 0 : e.type,
                "period", LocalDate.ofEpochDay(st[1]).format(PERIOD), "totalCoins", pool(st[1]), "userCount", userCount(st[1]));
    }

    private Object signUpMatch(Acct a, int type) {
        if (type != 1 && type != 2) throw new Err(7001, "没有这个挑战赛");
        long status = matchStatus(a)[0];
        if (status != 0 && status != 5 && status != 6) throw new Err(7002, "现在不能报名");
        Entry e = new Entry();
        e.account = a;
        e.day = today() + 1;
        e.type = type;
        entries.add(e);
        return pay(a, 0, seed.match.get(type - 1).signUp, false, 0);
    }

    private Object fetchMatchCoins(Acct a) {
        if (matchStatus(a)[0] != 4) throw new Err(7003, "没有可以领取的挑战奖励");
        Entry e = lastEntry(a);
        e.fetched = true;
        return pay(a, 0, seed.match.get(e.type - 1).success, false, 0);
    }

    private Object matchRecords(Acct a) {
        List<Object> list = new ArrayList<>();
        int total = 0, count = 0, mostCoins = 0, mostSteps = 0;
        for (Entry e : entries) {
            if (e.account != a) continue;
            count++;
            if (e.day >= today()) continue;
            int coins = reached(e) ? seed.match.get(e.type - 1).success : 0;
            total += coins;
            mostCoins = Math.max(mostCoins, coins);
            mostSteps = Math.max(mostSteps, a.steps.getOrDefault(e.day, 0));
            list.add(0, map("period", LocalDate.ofEpochDay(e.day).format(PERIOD), "totalCoins", pool(e.day),
                    "totalUserCount", userCount(e.day), "coins", coins, "status", coins > 0 ? 0 : 1));
        }
        return map("list", list, "totalCoinCount", total, "signUpCount", count, "mostHighCoins", mostCoins, "mostHighSteps", mostSteps);
    }

    // ---- news ----

    private Object news(int page) {
        List<Map<String, String>> all = seed.news.list;
        int size = seed.news.pageSize, from = Math.max(0, (page - 1) * size);
        return map("totalPage", (all.size() + size - 1) / size, "list", all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    }

    // ---- withdrawal ----

    private Object withdrawList(Acct a) {
        List<Object> tiers = new ArrayList<>();
        for (Tier t : seed.withdraw.tiers) {
            tiers.add(map("name", t.name, "is_once", t.once, "is_can_cash", t.once == 1 && a.onceTaken.contains(t.name) ? 0 : 1));
        }
        return map("money", map("rate", seed.rate, "coins", a.coins), "cash_list", tiers, "notice", seed.withdraw.notice);
    }

    /** Tiers marked "auto" are paid at once (0); the others are deducted and wait for review (8008). */
    private Object withdraw(Acct a, String money) {
        if (a.visitor) throw new Err(8001, "账户不存在");
        if (a.phone.isEmpty()) throw new Err(8002, "请先绑定手机号");
        if (a.weixin.isEmpty()) throw new Err(8003, "请先绑定微信");
        Tier tier = null;
        for (Tier t : seed.withdraw.tiers) if (t.name.equals(money)) tier = t;
        if (tier == null || tier.once == 1 && a.onceTaken.contains(tier.name)) throw new Err(8004, "无法使用此提现档位");
        if (a.withdrawDay == today()) throw new Err(8005, "一天只能提现一次");
        int cost = Math.round(Float.parseFloat(tier.name) * seed.rate);
        if (a.coins < cost) throw new Err(8006, "金币不足");
        a.coins -= cost;
        a.withdrawDay = today();
        if (tier.once == 1) a.onceTaken.add(tier.name);
        a.history.add(0, map("created_at", now() / 1000, "payment", tier.name, "status", tier.auto == 1 ? 0 : 2));
        if (a.history.size() == 1) event(a, FIRST_TIME_WITHDRAW);
        if (tier.auto != 1) throw new Err(8008, "提现申请已提交");
        okMsg = "提现成功";
        return map();
    }

    // ---- helpers ----

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private long today() {
        return LocalDate.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault()).toEpochDay();
    }

    private static int seconds(long millis) {
        return (int) ((millis + 999) / 1000);
    }

    private static String s(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static int i(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static class Err extends RuntimeException {
        final int code;

        Err(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static class Acct {
        int id, coins, fragments, doubleMode, invitedBy, streak, checkInDay, stepsTaken, randomLeft, passed, drawsLeft,
                drawVideos, prize = -1, question = 1, rightAnswers, target, failed;
        boolean visitor, redPacket, checkInDoubled;
        String phone = "", weixin = "", device, nickname, code, created, push, pendingPhone, pendingWeixin;
        long lastCheckIn = -9, stepDay = -1, randomDay = -1, breakthroughDay = -1, nextPassAt, luckDay = -1, withdrawDay = -1;
        int[] bubbles = new int[4], lastClaim;
        long[] bubbleAt = new long[4];
        final Map<Integer, TaskState> tasks = new HashMap<>();
        final Map<Long, Integer> steps = new HashMap<>();
        final Set<String> onceTaken = new HashSet<>();
        final List<Object> history = new ArrayList<>();
    }

    private static class TaskState {
        long day = -1, started, coolUntil;
        int done, pending;
    }

    private static class Entry {
        Acct account;
        long day;
        int type;
        boolean fetched;
    }

    // seed.json
    private static class Seed {
        int rate, stepDailyLimit, redPacket, showShortVideo, versionCode;
        String stepToCoinsRate;
        int[] checkIn;
        RandomCoins randomCoins;
        Breakthrough breakthrough;
        List<Task> tasks;
        MusicSeed music;
        LuckDraw luckDraw;
        List<Match> match;
        News news;
        Withdraw withdraw;
        Map<String, Integer> disturb;
        Map<String, String> share;
        List<String> admins;
    }

    private static class RandomCoins {
        int times, min, max, wait, tuiya;
    }

    private static class Breakthrough {
        int[] coins;
        int wait, adType, vendorType;
    }

    /** kind: "direct", "event" or "sport"; up: collections per day (life-cycle: ever), 0 = no limit;
     *  run: seconds a sport task runs; wait: cool-down seconds after a collection; dbl: may be doubled once. */
    private static class Task {
        int id, type, coins, up, run, wait, dbl, frag;
        String kind, title, sub = "";
    }

    private static class MusicSeed {
        int coins, target, redPacket;
        List<Song> songs;
    }

    private static class Song {
        int id;
        String url, answer;
        List<String> options;
    }

    private static class LuckDraw {
        int times, videos, target;
        List<Prize> prizes;
    }

    private static class Prize {
        int type, coins, fragment, weight;
    }

    private static class Match {
        int signUp, success, target;
    }

    private static class News {
        int pageSize;
        List<Map<String, String>> list;
    }

    private static class Withdraw {
        List<Tier> tiers;
        List<String> notice;
    }

    private static class Tier {
        String name;
        int once, auto;
    }
}
