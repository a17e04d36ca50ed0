package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Endpoints of the backend stand-in (see Backend): users and logins (/userApi/*), SMS codes
 * (/smsApi/sendMsg), withdrawals and block info (/orderApi/userWithDraw) and visiting cards.
 */
final class UserApi {

    private static final int PAGE = 10;
    private static final Random RANDOM = new Random();
    private static final String[] MSG_KEYS = {"id", "type", "sub_type", "title", "content", "create_time", "is_read", "qid"};
    private static final String[] TRADE_KEYS = {"trade_type", "detail_type", "user_price", "qid", "create_time", "is_owner"};

    private UserApi() {
    }

    static void register(Backend b) {
        b.add("/smsApi/sendMsg", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录");
            }
            String mobile = req.str("mobile");
            String type = req.str("type");
            int bad = badMobile(mobile);
            if (bad != 0) {
                return Backend.fail(bad, "手机号码有误");
            }
            if (type == null || !List.of("user_login", "apply_answerer", "apply_unblock", "modify_info",
                    "apply_refund", "user_bind_mobile").contains(type)) {
                return Backend.fail(9004, "缺少短信类型");
            }
            JSONObject last = req.store.sms.get(mobile + "|" + type);
            long now = System.currentTimeMillis();
            if (last != null && now - last.getLong("time") < 60_000) {
                return Backend.fail(4001, "两次发送短信时间太短");
            }
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            req.store.sms.put(mobile + "|" + type, new JSONObject().put("code", code).put("time", now));
            // stands in for the SMS gateway
            System.out.println("SMS " + mobile + " " + type + ": " + code);
            return Backend.ok(null);
        });

        b.add("/userApi/mobileLogin", req -> {
            String mobile = req.str("mobile");
            int bad = badMobile(mobile);
            if (bad != 0) {
                return Backend.fail(bad, "手机号码有误");
            }
            int sms = checkSms(req.store, mobile, "user_login", req.str("sms_code"));
            if (sms != 0) {
                return Backend.fail(sms, smsMsg(sms));
            }
            JSONObject user = req.store.find("users", "mobile", mobile);
            if (user == null) {
                user = newUser(req.store, mobile, "");
            }
            return Backend.ok(new JSONObject().put("login_key", req.store.newKey(user)));
        });

        b.add("/userApi/wxMobileLogin", req -> {
            String code = req.str("code");
            if (code == null) {
                return Backend.fail(9001, "微信授权失败");
            }
            // the stand-in maps the auth code straight to a user
            JSONObject user = req.store.find("users", "wx_code", code);
            if (user == null) {
                user = newUser(req.store, "", code);
            }
            return Backend.ok(new JSONObject().put("login_key", req.store.newKey(user)));
        });

        b.add("/userApi/getAnswererInfo", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录");
            }
            JSONObject me = req.user();
            String token = req.str("user_token");
            if (token == null && me == null) {
                return Backend.fail(1002, "请先登录");
            }
            JSONObject u = token == null ? me : req.store.user(token);
            if (u == null) {
                return Backend.fail(9002, "用户不存在");
            }
            return Backend.ok(new JSONObject().put("data", userView(req.store, u, me)));
        });

        b.add("/userApi/getAnswererList", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录", emptyPage());
            }
            JSONObject me = req.user();
            String city = req.str("city_code");
            String keyword = req.str("keyword");
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject u : req.store.table("users")) {
                if (u.optInt("account_status") != 3 || city != null && !Store.has(u.optJSONArray("city"), city)) {
                    continue;
                }
                if (keyword != null && !(u.optString("realname") + "\n" + u.optString("nickname") + "\n" + u.optString("title")
                        + "\n" + u.optString("expert") + "\n" + u.optString("company")).contains(keyword)) {
                    continue;
                }
                all.add(req.store.solverItem(u, me));
            }
            return Backend.ok(Store.page(all, req.num("per_page", 1), PAGE));
        });

        b.add("/userApi/followUser", req -> {
            JSONObject me = req.me();
            JSONObject target = req.store.user(req.str("user_token"));
            if (target == null) {
                return Backend.fail(9002, "用户不存在");
            }
            String token = target.optString("user_token");
            boolean on = req.num("status", 1) == 1;
            if (on && !Store.has(me.optJSONArray("following"), token)) {
                req.store.notify(token, 2, "1", "新增关注", name(me) + "关注了你", 0);
            }
            Store.toggle(me, "following", token, on);
            return Backend.ok(null);
        });

        b.add("/userApi/followingList", req -> {
            JSONObject me = req.user();
            if (me == null) {
                return Backend.fail(1002, "请先登录", emptyPage());
            }
            List<JSONObject> all = new ArrayList<>();
            JSONArray following = me.optJSONArray("following");
            // newest follow last in the record, first in the list
            for (int i = following == null ? -1 : following.length() - 1; i >= 0; i--) {
                JSONObject u = req.store.user(following.optString(i));
                if (u != null) {
                    all.add(req.store.solverItem(u, me));
                }
            }
            return Backend.ok(Store.page(all, req.num("per_page", 1), PAGE));
        });

        b.add("/userApi/feedback", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录");
            }
            String content = req.str("content");
            if (content == null) {
                return Backend.fail(9006, "缺少内容");
            }
            JSONObject me = req.user();
            req.store.table("feedback").add(new JSONObject().put("user_token", me == null ? "" : me.optString("user_token"))
                    .put("content", content).put("create_time", Store.now()));
            return Backend.ok(null);
        });

        b.add("/userApi/unblockApply", req -> {
            JSONObject me = req.me();
            String reason = req.str("apply_reason");
            if (reason == null) {
                return Backend.fail(9003, "缺少申诉理由");
            }
            if (me.optInt("account_status") != 2) {
                return Backend.fail(9999, "账号未被冻结");
            }
            req.store.table("unblock_applies").add(new JSONObject().put("user_token", me.optString("user_token"))
                    .put("apply_reason", reason).put("create_time", Store.now()));
            me.put("user_unblock_check", 1);
            return Backend.ok(null);
        });

        b.add("/userApi/applyAnswerer", req -> {
            JSONObject me = req.me();
            String[][] required = {{"avatar", "1013", "缺少头像"}, {"realname", "1014", "缺少姓名"},
                    {"company", "1015", "缺少公司"}, {"job", "1024", "缺少职业"}, {"title", "1016", "缺少用户头衔"},
                    {"expert", "1017", "缺少擅长领域"}, {"earnings", "1006", "缺少收益"}, {"id_card", "1019", "缺少身份证"}};
            for (String[] field : required) {
                if (req.str(field[0]) == null) {
                    return Backend.fail(Integer.parseInt(field[1]), field[2]);
                }
            }
            String mobile = req.str("mobile");
            int bad = badMobile(mobile);
            if (bad != 0) {
                return Backend.fail(bad, "手机号码有误");
            }
            if (!req.str("id_card").matches("\\d{17}[\\dXx]")) {
                return Backend.fail(1021, "身份证错误");
            }
            if (req.dec("earnings", -1) < 0) {
                return Backend.fail(1023, "问题收益有误");
            }
            int owner = mobileOwner(req.store, me, mobile);
            if (owner != 0) {
                return Backend.fail(owner, owner == 1028 ? "只能使用登录手机号进行答主认证" : "手机号已存在");
            }
            int sms = checkSms(req.store, mobile, "apply_answerer", req.str("sms_code"));
            if (sms != 0) {
                return Backend.fail(sms, smsMsg(sms));
            }
            JSONObject apply = new JSONObject().put("id", String.valueOf(req.store.nextId()))
                    .put("user_token", me.optString("user_token")).put("status", "pending").put("create_time", Store.now());
            for (String key : new String[] {"realname", "nickname", "company", "job", "title", "expert", "earnings",
                    "mobile", "id_card", "avatar", "idcard_url", "introduction"}) {
                apply.put(key, req.str(key) == null ? "" : req.str(key));
            }
            apply.put("no_display_attr", new JSONArray(req.list("no_display_attr"))).put("city", new JSONArray(req.list("city_code")));
            req.store.table("answerer_applies").add(apply);
            // pending review: no auto-approve, the client shows "等待审核" for it
            me.put("auth_status", 2).put("user_info_check", 2);
            return Backend.ok(null);
        });

        b.add("/userApi/answererModifyInfo", req -> {
            JSONObject me = req.me();
            if (me.optInt("account_status") != 3) {
                return Backend.fail(1008, "答主权限还没开通");
            }
            String mobile = req.str("mobile") == null ? me.optString("mobile") : req.str("mobile");
            int bad = badMobile(mobile);
            if (bad != 0) {
                return Backend.fail(bad, "手机号码有误");
            }
            if (req.str("earnings") != null && req.dec("earnings", -1) < 0) {
                return Backend.fail(1023, "问题收益有误");
            }
            JSONObject other = req.store.find("users", "mobile", mobile);
            if (other != null && other != me) {
                return Backend.fail(1027, "手机号已存在");
            }
            int sms = checkSms(req.store, mobile, "modify_info", req.str("sms_code"));
            if (sms != 0) {
                return Backend.fail(sms, smsMsg(sms));
            }
            for (String key : new String[] {"company", "nickname", "realname", "job", "title", "expert", "mobile", "avatar"}) {
                if (req.str(key) != null) {
                    me.put(key, req.str(key));
                }
            }
            if (req.str("earnings") != null) {
                me.put("earnings", req.str("earnings")).put("ask_price", req.str("earnings"));
            }
            if (!req.list("no_display_attr").isEmpty()) {
                me.put("no_display_attr", new JSONArray(req.list("no_display_attr")));
            }
            if (!req.list("city_code").isEmpty()) {
                me.put("city", new JSONArray(req.list("city_code")));
            }
            return Backend.ok(null);
        });

        b.add("/userApi/msgList", req -> {
            JSONObject me = req.user();
            if (me == null) {
                return Backend.fail(1002, "请先登录", emptyPage());
            }
            int type = req.num("type", 0);
            JSONArray data = new JSONArray();
            int count = 0;
            for (JSONObject m : req.store.table("messages")) {
                if (m.optString("user_token").equals(me.optString("user_token")) && (type == 0 || m.optInt("type") == type)) {
                    count++;
                    // the cursor is a qid, not a message id: the whole list comes at once
                    if (req.str("recent_id") == null) {
                        data.put(new JSONObject(m, MSG_KEYS));
                    }
                }
            }
            return Backend.ok(new JSONObject().put("count", count).put("total_page", count > 0 ? 1 : 0).put("data", data));
        });

        b.add("/userApi/readMsg", req -> {
            JSONObject me = req.me();
            List<String> ids = req.list("msg_id");
            int type = req.num("type", 0);
            for (JSONObject m : req.store.table("messages")) {
                if (m.optString("user_token").equals(me.optString("user_token"))
                        && (ids.isEmpty() ? type == 0 || m.optInt("type") == type : ids.contains(m.optString("id")))) {
                    m.put("is_read", 1);
                }
            }
            return Backend.ok(null);
        });

        b.add("/userApi/myWallet", req -> {
            JSONObject me = req.user();
            if (me == null) {
                return Backend.fail(1002, "请先登录", new JSONObject().put("user", new JSONObject()).put("record", new JSONArray()));
            }
            String token = me.optString("user_token");
            double income = 0;
            double expense = 0;
            JSONArray record = new JSONArray();
            for (JSONObject t : req.store.table("trades")) {
                if (token.equals(t.optString("user_token"))) {
                    income += "1".equals(t.optString("trade_type")) ? t.optDouble("user_price", 0) : 0;
                    expense += "2".equals(t.optString("trade_type")) ? t.optDouble("user_price", 0) : 0;
                    // the client only ever asks for page 1, so that page holds the whole history
                    if (req.num("per_page", 1) <= 1) {
                        record.put(new JSONObject(t, TRADE_KEYS));
                    }
                }
            }
            double available = me.optDouble("available_balance", 0);
            double disabled = me.optDouble("disable_balance", 0);
            JSONObject user = new JSONObject().put("balance", Store.money(available + disabled)).put("income", Store.money(income))
                    .put("expense", Store.money(expense)).put("disable_balance", Store.money(disabled))
                    .put("available_balance", Store.money(available));
            return Backend.ok(new JSONObject().put("user", user).put("record", record));
        });

        b.add("/userApi/logout", req -> {
            if (req.user() == null) {
                return Backend.fail(1002, "请先登录");
            }
            req.store.keys.remove(req.str("login_key"));
            return Backend.ok(null);
        });

        b.add("/userApi/updateToken", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录");
            }
            String cid = req.str("cid");
            if (cid == null) {
                return Backend.fail(9002, "缺少cid");
            }
            JSONObject row = req.store.find("push_tokens", "cid", cid);
            if (row == null) {
                row = new JSONObject().put("cid", cid);
                req.store.table("push_tokens").add(row);
            }
            JSONObject me = req.user();
            row.put("user_token", me == null ? "" : me.optString("user_token")).put("device_token", req.form.getOrDefault("device_token", ""))
                    .put("platform", req.form.getOrDefault("platform", "")).put("status", req.num("status", 1));
            return Backend.ok(null);
        });

        b.add("/userApi/bindMobile", req -> {
            JSONObject me = req.me();
            String mobile = req.str("mobile");
            int bad = badMobile(mobile);
            if (bad != 0) {
                return Backend.fail(bad, "手机号码有误");
            }
            JSONObject other = req.store.find("users", "mobile", mobile);
            if (other != null && other != me) {
                return Backend.fail(1027, "手机号已存在");
            }
            int sms = checkSms(req.store, mobile, "user_bind_mobile", req.str("sms_code"));
            if (sms != 0) {
                return Backend.fail(sms, smsMsg(sms));
            }
            me.put("mobile", mobile);
            return Backend.ok(null);
        });

        b.add("/orderApi/userWithDraw", req -> {
            JSONObject me = req.user();
            boolean blockInfo = !req.form.containsKey("money");
            if (me == null) {
                return Backend.fail(1002, "请先登录", withdrawFail("请先登录"));
            }
            if (blockInfo) {
                // the appeal page posts here with only login_key: the caller's block info
                return Backend.ok(new JSONObject().put("data", new JSONObject().put("reason", me.optString("block_reason"))
                        .put("block_start_time", me.optString("block_start_time")).put("block_end_time", me.optString("block_end_time"))));
            }
            double money = Math.round(req.dec("money", 0) * 100) / 100.0;
            double available = me.optDouble("available_balance", 0);
            if (money <= 0) {
                return Backend.fail(2004, "金额有误", withdrawFail("金额有误"));
            }
            if (money > available) {
                return Backend.fail(2002, "余额不足", withdrawFail("余额不足"));
            }
            String mobile = req.str("mobile") == null ? me.optString("mobile") : req.str("mobile");
            int sms = checkSms(req.store, mobile, "apply_refund", req.str("sms_code"));
            if (sms != 0) {
                return Backend.fail(sms, smsMsg(sms), withdrawFail(smsMsg(sms)));
            }
            String token = me.optString("user_token");
            me.put("available_balance", Math.round((available - money) * 100) / 100.0);
            req.store.trade(token, 3, 7, money, 0, "");
            req.store.table("withdrawals").add(new JSONObject().put("id", String.valueOf(req.store.nextId())).put("user_token", token)
                    .put("money", Store.money(money)).put("realname", req.form.getOrDefault("realname", ""))
                    .put("alipay_account", req.form.getOrDefault("alipay_account", "")).put("pay_type", req.form.getOrDefault("pay_type", ""))
                    .put("mobile", mobile).put("status", "pending").put("create_time", Store.now()));
            return Backend.ok(null);
        });

        b.add("/visitingCardApi/getInfo", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录");
            }
            JSONObject me = req.user();
            String token = req.str("userToken");
            if (token == null && me == null) {
                return Backend.fail(1002, "请先登录");
            }
            JSONObject card = req.store.find("cards", "user_token", token == null ? me.optString("user_token") : token);
            JSONObject result = new JSONObject();
            if (card != null) {
                // avatar and wx_qrcode stay relative: the client prepends the base URL
                result.put("info", new JSONObject(card, new String[] {"avatar", "nickname", "wx_qrcode", "mobile", "company", "job", "can_show"}));
            }
            return Backend.ok(result);
        });

        b.add("/visitingCardApi/setInfo", req -> {
            JSONObject me = req.me();
            JSONObject card = req.store.find("cards", "user_token", me.optString("user_token"));
            if (card == null) {
                card = new JSONObject().put("user_token", me.optString("user_token"));
                req.store.table("cards").add(card);
            }
            for (String key : new String[] {"avatar", "nickname", "wx_qrcode", "mobile", "company", "job"}) {
                card.put(key, req.str(key) == null ? "" : req.str(key));
            }
            card.put("can_show", req.num("can_show", 0));
            return Backend.ok(null);
        });
    }

    /** User (AnswererInfo) as the viewer sees it: stored profile plus derived counters. */
    private static JSONObject userView(Store s, JSONObject u, JSONObject viewer) throws Exception {
        String token = u.optString("user_token");
        boolean mine = viewer != null && token.equals(viewer.optString("user_token"));
        JSONObject out = s.solverItem(u, viewer);
        JSONArray cities = new JSONArray();
        JSONArray codes = u.optJSONArray("city");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            JSONObject city = s.find("cities", "city_code", codes.optString(i));
            if (city != null) {
                cities.put(new JSONObject().put("city_name", city.optString("city_name")).put("city_code", city.optString("city_code")));
            }
        }
        int likes = 0;
        int watches = 0;
        for (JSONObject q : s.table("questions")) {
            if (token.equals(q.optString("solver")) && q.optInt("status") == 2) {
                watches += q.optInt("watch_count");
                for (JSONObject other : s.table("users")) {
                    likes += Store.has(other.optJSONArray("liked"), q.optInt("qid")) ? 1 : 0;
                }
            }
        }
        int evaluations = 0;
        double quality = 0;
        double speed = 0;
        for (JSONObject e : s.table("evaluations")) {
            if (token.equals(e.optString("solver"))) {
                evaluations++;
                quality += e.optDouble("quality_score", 5);
                speed += e.optDouble("speed_score", 5);
            }
        }
        double income = 0;
        for (JSONObject t : s.table("trades")) {
            income += token.equals(t.optString("user_token")) && "1".equals(t.optString("trade_type")) ? t.optDouble("user_price", 0) : 0;
        }
        JSONArray hidden = u.optJSONArray("no_display_attr");
        out.put("city", cities).put("account_status", u.optInt("account_status")).put("auth_status", u.optInt("auth_status"))
                .put("user_info_check", u.optInt("user_info_check")).put("user_unblock_check", u.optInt("user_unblock_check"))
                .put("answer_total_like", likes).put("answer_total_watch", watches).put("block_reason", u.optString("block_reason"))
                .put("follower_count", s.followers(token)).put("total_income", (int) income)
                .put("evaluate_count", evaluations)
                // no evaluations yet: full marks, as the client assumes
                .put("quality_score", String.format(java.util.Locale.US, "%.1f", evaluations == 0 ? 5 : quality / evaluations))
                .put("speed_score", String.format(java.util.Locale.US, "%.1f", evaluations == 0 ? 5 : speed / evaluations))
                .put("no_display_attr", hidden == null ? new JSONArray() : hidden)
                .put("mobile", mine || !Store.has(hidden, "mobile") ? u.optString("mobile") : "");
        if (!mine && Store.has(hidden, "company")) {
            out.put("company", "");
        }
        if (mine) {
            double available = u.optDouble("available_balance", 0);
            int unread = 0;
            for (JSONObject m : s.table("messages")) {
                unread += token.equals(m.optString("user_token")) && m.optInt("is_read") == 0 ? 1 : 0;
            }
            out.put("available_balance", Store.money(available))
                    .put("balance", Store.money(available + u.optDouble("disable_balance", 0))).put("unread_count", unread);
        }
        return out;
    }

    /** A new plain user, found later by mobile or by WeChat code. */
    private static JSONObject newUser(Store s, String mobile, String wxCode) throws Exception {
        String token = "u" + s.nextId();
        JSONObject u = new JSONObject().put("user_token", token).put("mobile", mobile).put("wx_code", wxCode)
                .put("nickname", mobile.isEmpty() ? "微信用户" + token.substring(1) : "用户" + mobile.substring(mobile.length() - 4))
                .put("account_status", 1).put("auth_status", 0).put("user_info_check", 0).put("user_unblock_check", 0)
                .put("discount", 0).put("city", new JSONArray()).put("no_display_attr", new JSONArray())
                .put("available_balance", 0.0).put("disable_balance", 0.0)
                .put("following", new JSONArray()).put("fav", new JSONArray()).put("liked", new JSONArray());
        for (String key : new String[] {"realname", "avatar", "company", "job", "title", "expert", "introduction", "id_card",
                "ask_price", "earnings", "level_id"}) {
            u.put(key, "");
        }
        s.table("users").add(u);
        return u;
    }

    /** 1018 missing, 1020 not an 11-digit mobile number, else 0. */
    private static int badMobile(String mobile) {
        return mobile == null ? 1018 : mobile.matches("1\\d{10}") ? 0 : 1020;
    }

    /** 1027 when another account owns the mobile, 1028 when it is not the caller's own bound one, else 0. */
    private static int mobileOwner(Store s, JSONObject me, String mobile) {
        JSONObject other = s.find("users", "mobile", mobile);
        if (other != null && other != me) {
            return 1027;
        }
        return me.optString("mobile").isEmpty() || me.optString("mobile").equals(mobile) ? 0 : 1028;
    }

    /** Checks and consumes the code sent to (mobile, type): 4003 wrong or none, 4004 older than 10 minutes, else 0. */
    private static int checkSms(Store s, String mobile, String type, String code) throws Exception {
        JSONObject sent = s.sms.get(mobile + "|" + type);
        if (sent == null || code == null || !code.equals(sent.getString("code"))) {
            return 4003;
        }
        if (System.currentTimeMillis() - sent.getLong("time") > 10 * 60_000) {
            return 4004;
        }
        s.sms.remove(mobile + "|" + type);
        return 0;
    }

    private static String smsMsg(int code) {
        return code == 4004 ? "验证码已过期" : "验证码错误";
    }

    private static String name(JSONObject u) {
        return u.optString("nickname").isEmpty() ? u.optString("realname") : u.optString("nickname");
    }

    private static JSONObject emptyPage() throws Exception {
        return new JSONObject().put("count", 0).put("total_page", 0).put("data", new JSONArray());
    }

    /** userWithDraw's failure result: the reason for a withdrawal, data for the block-info use. */
    private static JSONObject withdrawFail(String reason) throws Exception {
        return new JSONObject().put("reason", reason).put("data", new JSONObject().put("reason", "")
                .put("block_start_time", "").put("block_end_time", ""));
    }
}
