package backend;

import backend.Backend.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;

/** Endpoints of the backend stand-in (see Backend): questions, topics, tags, evaluations, comments. */
final class QuestionApi {

    private static final int SIZE = 10;
    private static final long H72 = 72L * 3600 * 1000;
    /** Newest first (qid breaks ties). */
    private static final Comparator<JSONObject> NEWEST = Comparator
            .comparing((JSONObject q) -> q.optString("create_time")).thenComparing(q -> q.optInt("qid")).reversed();

    private QuestionApi() {
    }

    static void register(Backend b) {
        b.add("/questionApi/getList", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录", empty());
            }
            List<JSONObject> out = new ArrayList<>();
            String token = req.str("user_token");
            String keyword = req.str("keyword");
            String tid = req.str("tid");
            int status = req.num("status", -1);
            int reward = req.num("is_reward", -1);
            int hasAnswerer = req.num("has_answerer", -1);
            for (JSONObject q : open(req)) {
                boolean solved = !q.optString("solver").isEmpty();
                if ((status < 0 || q.optInt("status") == status)
                        && (reward < 0 || q.optInt("is_reward") == (reward == 1 ? 1 : 0))
                        && (hasAnswerer < 0 || solved == (hasAnswerer == 1))
                        && (token == null || token.equals(q.optString("solver")))
                        && (tid == null || tid.equals(q.optString("tid")))
                        && (keyword == null || q.optString("content").contains(keyword)
                            || q.optString("answer").contains(keyword))) {
                    out.add(q);
                }
            }
            out.sort(NEWEST);
            // order_by: 2 reads, 3 likes, 4 comments; else type 1 = hottest (reads)
            int order = req.num("order_by", req.num("type", 2) == 1 ? 2 : 1);
            if (order >= 2 && order <= 4) {
                out.sort(Comparator.comparingInt((JSONObject q) -> score(req.store, q, order)).reversed());
            }
            return Backend.ok(Store.after(views(req.store, out, req.user()), "qid", req.str("recent_id"), SIZE));
        });

        b.add("/questionApi/getRecommendList", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录", empty());
            }
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject q : open(req)) {
                if (q.optInt("status") == 2 && !q.optString("solver").isEmpty()) {
                    out.add(q);
                }
            }
            out.sort(NEWEST);
            out.sort(Comparator.comparingInt((JSONObject q) -> score(req.store, q, 3) * 1000 + q.optInt("watch_count")).reversed());
            int count = req.num("count", SIZE);
            out = out.subList(0, Math.min(out.size(), count > 0 ? count : SIZE));
            return Backend.ok(Store.page(views(req.store, out, req.user()), 1, Math.max(1, out.size())));
        });

        // my lists: status 1 = not solved yet, 2 = solved
        b.add("/questionApi/myAskList", req -> mine(req, (me, q) -> me.optString("user_token").equals(q.optString("asker"))));
        b.add("/questionApi/mySolveList", req -> mine(req, (me, q) -> me.optString("user_token").equals(q.optString("solver"))));
        b.add("/questionApi/getFollowList", req -> mine(req, (me, q) -> Store.has(me.optJSONArray("fav"), q.optInt("qid"))));

        b.add("/questionApi/getQuestionInfo", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录");
            }
            JSONObject me = req.user();
            String token = me == null ? "" : me.optString("user_token");
            JSONObject q = req.store.question(req.num("qid", 0));
            if (q == null || q.optInt("status") < 0 || (q.optInt("status") == 0 && !token.equals(q.optString("asker")))) {
                return Backend.fail(9002, "问题不存在");
            }
            q.put("watch_count", q.optInt("watch_count") + 1);
            int qid = q.optInt("qid");
            boolean asker = token.equals(q.optString("asker"));
            JSONObject solverUser = req.store.user(q.optString("solver"));
            JSONObject solver = solverUser == null ? new JSONObject() : req.store.solverItem(solverUser, me);
            long answered = Store.millis(q.optString("answer_time"));
            boolean canRefund = asker && answered > 0 && System.currentTimeMillis() - answered < H72
                    && q.optInt("apply_refund_status") == 0 && q.optInt("refund_type") == 0;
            JSONObject d = req.store.question(q, me).put("status", q.optInt("status")).put("is_mine", asker ? "1" : "0")
                    .put("btn_type", "").put("read_price", q.optDouble("read_price", 0)).put("is_quizzer", asker ? 1 : 0)
                    .put("is_like", me != null && Store.has(me.optJSONArray("liked"), qid) ? 1 : 0)
                    .put("apply_refund_status", q.optInt("apply_refund_status"))
                    .put("reward_has_answerer", solverUser != null ? 1 : 0).put("refund_type", q.optInt("refund_type"))
                    .put("can_refund", canRefund ? 1 : 0).put("pic", req.store.abs(q.optJSONArray("pic")))
                    .put("answer_pic", req.store.abs(q.optJSONArray("answer_pic")))
                    .put("relate_building", q.has("relate_building") ? q.getJSONArray("relate_building") : new JSONArray())
                    .put("relate_question", q.optInt("relate_question"));
            d.remove("solver");
            if (solverUser != null) {
                d.put("solver", solver);
            }
            return Backend.ok(new JSONObject().put("question", d).put("solver", solver));
        });

        b.add("/questionApi/followQuestions", req -> {
            JSONObject me = req.me();
            JSONObject q = req.store.question(req.num("qid", 0));
            if (q == null) {
                return Backend.fail(9002, "问题不存在");
            }
            Store.toggle(me, "fav", q.optInt("qid"), req.num("status", 1) == 1);
            return Backend.ok(null);
        });

        b.add("/questionApi/likeQuestions", req -> {
            JSONObject me = req.me();
            JSONObject q = req.store.question(req.num("qid", 0));
            if (q == null) {
                return Backend.fail(9002, "问题不存在");
            }
            boolean on = req.num("status", 1) == 1;
            Store.toggle(me, "liked", q.optInt("qid"), on);
            return Backend.ok(new JSONObject().put("useful_count", score(req.store, q, 3)).put("is_like", on ? 1 : 0));
        });

        b.add("/questionApi/addQuestion", req -> {
            JSONObject me = req.me();
            if (me.optString("mobile").isEmpty()) {
                return Backend.fail(1036, "请先绑定手机号");
            }
            String content = req.str("content");
            if (content == null || content.trim().isEmpty()) {
                return Backend.fail(9006, "请输入问题内容");
            }
            String token = req.str("user_token");
            double price;
            if (token != null) {
                // directed: the answerer's price, discounted (85 = 85 %)
                JSONObject answerer = req.store.user(token);
                if (answerer == null || answerer.optInt("account_status") == 1) {
                    return Backend.fail(9002, "答主不存在");
                }
                if (answerer.optInt("account_status") == 2) {
                    return Backend.fail(1007, "该答主暂时不能回答问题");
                }
                double discount = answerer.optDouble("discount", 0);
                price = Double.parseDouble("0" + answerer.optString("ask_price")) * (discount > 0 ? discount / 100 : 1);
                price = Math.round(price * 100) / 100.0;
            } else {
                price = req.dec("price", 0);
                if (price < 10) {
                    return Backend.fail(2004, "悬赏金额不能少于10元");
                }
            }
            int qid = 0;
            for (JSONObject q : req.store.table("questions")) {
                qid = Math.max(qid, q.optInt("qid"));
            }
            qid++;
            req.store.table("questions").add(new JSONObject().put("qid", qid).put("asker", me.optString("user_token"))
                    .put("solver", token == null ? "" : token).put("content", content).put("answer", "")
                    .put("pic", new JSONArray(req.list("pic"))).put("answer_pic", new JSONArray()).put("price", price)
                    .put("read_price", 1.0).put("is_reward", token == null ? 1 : 0).put("status", 0)
                    .put("create_time", Store.now()).put("answer_time", "").put("answer_expire_time", "")
                    .put("reward_expire_time", "").put("city_code", req.str("city_code") == null ? "" : req.str("city_code")).put("tid", "")
                    .put("watch_count", 0).put("relate_question", req.num("pid", 0)).put("relate_building", new JSONArray())
                    .put("apply_refund_status", 0).put("refund_type", 0).put("ev_status", 0));
            String orderId = "o" + req.store.nextId();
            req.store.table("orders").add(new JSONObject().put("order_id", orderId).put("user_token", me.optString("user_token"))
                    .put("type", "ask").put("qid", qid).put("solver", token == null ? "" : token).put("price", price)
                    .put("paid", false));
            return Backend.ok(new JSONObject().put("order_id", orderId).put("qid", qid)
                    .put("available_balance", Store.money(me.optDouble("available_balance", 0))));
        });

        b.add("/questionApi/responseQuestion", req -> {
            JSONObject me = req.me();
            if (me.optInt("account_status") == 2) {
                return Backend.fail(1007, "账号已被冻结，不能抢答");
            }
            if (me.optInt("account_status") != 3) {
                return Backend.fail(1008, "您还不是答主，不能抢答");
            }
            JSONObject q = req.store.question(req.num("qid", 0));
            if (q == null || q.optInt("is_reward") != 1 || q.optInt("status") != 1) {
                return Backend.fail(9002, "问题不存在");
            }
            String token = me.optString("user_token");
            if (!q.optString("solver").isEmpty()) {
                return Backend.fail(5002, "该问题已被抢答");
            }
            if (token.equals(q.optString("asker"))) {
                return Backend.fail(9999, "不能抢答自己的问题");
            }
            long expire = Store.millis(q.optString("reward_expire_time"));
            if (expire > 0 && expire < System.currentTimeMillis()) {
                return Backend.fail(5001, "悬赏已过期");
            }
            for (JSONObject o : req.store.table("questions")) {
                if (o.optInt("is_reward") == 1 && o.optInt("status") == 1 && token.equals(o.optString("solver"))) {
                    return Backend.fail(5003, "您还有抢答的问题未回答");
                }
            }
            q.put("solver", token).put("answer_expire_time", Store.time(System.currentTimeMillis() + H72));
            return Backend.ok(null);
        });

        b.add("/questionApi/answerQuestion", req -> {
            JSONObject me = req.me();
            JSONObject q = req.store.question(req.num("qid", 0));
            if (q == null) {
                return Backend.fail(9002, "问题不存在");
            }
            if (!me.optString("user_token").equals(q.optString("solver")) || q.optInt("status") != 1) {
                return Backend.fail(1008, "您不能回答该问题");
            }
            String content = req.str("content");
            if (content == null || content.trim().isEmpty()) {
                return Backend.fail(9006, "请输入回答内容");
            }
            long expire = Store.millis(q.optString("answer_expire_time"));
            if (expire > 0 && expire < System.currentTimeMillis()) {
                return Backend.fail(5001, "回答时间已过");
            }
            int qid = q.optInt("qid");
            q.put("answer", content).put("answer_pic", new JSONArray(req.list("pic"))).put("answer_time", Store.now())
                    .put("status", 2);
            // 90 % to the answerer, held until the refund window is over
            double income = Math.round(q.optDouble("price", 0) * 90) / 100.0;
            me.put("disable_balance", Math.round((me.optDouble("disable_balance", 0) + income) * 100) / 100.0);
            req.store.trade(me.optString("user_token"), 1, q.optInt("is_reward") == 1 ? 1 : 4, income, qid, "2");
            String name = me.optString("nickname").isEmpty() ? me.optString("realname") : me.optString("nickname");
            req.store.notify(q.optString("asker"), 1, "3", "您的问题已被回答", name + "回答了您的问题", qid);
            return Backend.ok(null);
        });

        b.add("/questionApi/applyRefundQuestion", req -> {
            JSONObject me = req.me();
            JSONObject q = req.store.question(req.num("qid", 0));
            if (q == null) {
                return Backend.fail(9002, "问题不存在");
            }
            if (!me.optString("user_token").equals(q.optString("asker"))) {
                return Backend.fail(1007, "只有提问者可以申请退款");
            }
            long answered = Store.millis(q.optString("answer_time"));
            if (answered <= 0 || System.currentTimeMillis() - answered >= H72) {
                return Backend.fail(2005, "已超过退款期限");
            }
            if (q.optInt("apply_refund_status") == 1 || q.optInt("refund_type") != 0) {
                return Backend.fail(2006, "已申请过退款");
            }
            q.put("apply_refund_status", 1).put("refund_reason", String.valueOf(req.str("reason")));
            return Backend.ok(null);
        });

        b.add("/questionApi/evaluateQuestion", req -> {
            JSONObject me = req.me();
            JSONObject q = req.store.question(req.num("qid", 0));
            if (q == null || q.optString("answer").isEmpty()) {
                return Backend.fail(9002, "问题不存在或未回答");
            }
            if (!me.optString("user_token").equals(q.optString("asker"))) {
                return Backend.fail(1007, "只有提问者可以评价");
            }
            if (q.optInt("ev_status") == 1) {
                return Backend.fail(9999, "已评价过");
            }
            req.store.table("evaluations").add(0, new JSONObject().put("qid", q.optInt("qid"))
                    .put("user_token", me.optString("user_token")).put("solver", q.optString("solver"))
                    .put("quality_score", Math.max(1, Math.min(5, req.num("quality_score", 5)))).put("speed_score", 5)
                    .put("comment", req.str("comment") == null ? "" : req.str("comment")).put("create_time", Store.now()));
            q.put("ev_status", 1);
            return Backend.ok(null);
        });

        b.add("/questionEvApi/getEvList", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录", new JSONObject().put("data", new JSONObject()
                        .put("info", new JSONObject()).put("list", new JSONArray()))).put("count", 0);
            }
            String token = String.valueOf(req.str("user_token"));
            List<JSONObject> all = new ArrayList<>();
            double quality = 0;
            double speed = 0;
            for (JSONObject e : req.store.table("evaluations")) {
                if (token.equals(e.optString("solver"))) {
                    all.add(e);
                    quality += e.optDouble("quality_score", 0);
                    speed += e.optDouble("speed_score", 0);
                }
            }
            all.sort(Comparator.comparing((JSONObject e) -> e.optString("create_time")).reversed());
            JSONArray list = new JSONArray();
            int page = Math.max(1, req.num("page", 1));
            for (int i = (page - 1) * SIZE; i < all.size() && i < page * SIZE; i++) {
                JSONObject e = all.get(i);
                JSONObject u = req.store.user(e.optString("user_token"));
                list.put(new JSONObject().put("avatar", u == null ? "" : req.store.abs(u.optString("avatar")))
                        .put("nickname", u == null ? "" : u.optString("nickname")).put("comment", e.optString("comment"))
                        .put("create_time", e.optString("create_time"))
                        .put("quality_score", e.optString("quality_score")).put("user_token", e.optString("user_token")));
            }
            int n = Math.max(1, all.size());
            JSONObject info = new JSONObject().put("quality_score", String.format(java.util.Locale.US, "%.1f", quality / n))
                    .put("speed_score", String.format(java.util.Locale.US, "%.1f", speed / n));
            return Backend.ok(new JSONObject().put("count", all.size()).put("total_page", (all.size() + SIZE - 1) / SIZE)
                    .put("data", new JSONObject().put("info", info).put("list", list))).put("count", all.size());
        });

        b.add("/questionTagsApi/getList", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录", empty());
            }
            List<JSONObject> tags = new ArrayList<>();
            for (JSONObject t : req.store.table("tags")) {
                tags.add(new JSONObject().put("tid", t.optString("tid")).put("title", t.optString("title")));
            }
            return Backend.ok(Store.page(tags, 1, Math.max(1, tags.size())));
        });

        b.add("/questionTopicApi/getList", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录", empty());
            }
            String city = req.str("city_code");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject t : req.store.table("topics")) {
                if (city == null || city.equals(t.optString("city_code"))) {
                    out.add(topic(req.store, t));
                }
            }
            return Backend.ok(Store.page(out, Math.max(1, req.num("page", 1)), SIZE));
        });

        b.add("/questionTopicApi/getInfo", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录");
            }
            JSONObject t = req.store.find("topics", "id", String.valueOf(req.str("id")));
            if (t == null) {
                return Backend.fail(9002, "专栏不存在");
            }
            JSONArray questions = new JSONArray();
            JSONArray qids = t.optJSONArray("qids");
            for (int i = 0; qids != null && i < qids.length(); i++) {
                JSONObject q = req.store.question(qids.optInt(i));
                // the topic page needs a solver on every question
                if (q != null && q.optInt("status") > 0 && !q.optString("solver").isEmpty()) {
                    questions.put(req.store.question(q, req.user()));
                }
            }
            return Backend.ok(new JSONObject().put("data", topic(req.store, t).put("questions", questions)));
        });

        b.add("/commentApi/postCommentList", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录", empty());
            }
            JSONObject me = req.user();
            String qid = String.valueOf(req.num("qid", 0));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : req.store.table("comments")) {
                if (qid.equals(c.optString("qid"))) {
                    JSONObject u = req.store.user(c.optString("user_token"));
                    JSONArray likes = c.optJSONArray("likes");
                    out.add(new JSONObject().put("id", c.optString("id")).put("content", c.optString("content"))
                            .put("create_time", c.optString("create_time")).put("like_count", likes == null ? 0 : likes.length())
                            .put("user", new JSONObject().put("nickname", u == null ? "" : u.optString("nickname"))
                                    .put("user_token", c.optString("user_token"))
                                    .put("avatar", u == null ? "" : req.store.abs(u.optString("avatar")))
                                    .put("is_like", me != null && Store.has(likes, me.optString("user_token")) ? 1 : 0)));
                }
            }
            out.sort(Comparator.comparing((JSONObject c) -> c.optString("create_time")).reversed());
            return Backend.ok(Store.after(out, "id", req.str("recentId"), SIZE));
        });

        b.add("/commentApi/addPostComment", req -> {
            JSONObject me = req.me();
            String content = req.str("content");
            if (content == null || content.trim().isEmpty()) {
                return Backend.fail(9006, "请输入评论内容");
            }
            JSONObject q = req.store.question(req.num("qid", 0));
            if (q == null) {
                return Backend.fail(9002, "问题不存在");
            }
            req.store.table("comments").add(0, new JSONObject().put("id", "c" + req.store.nextId()).put("qid", q.optInt("qid"))
                    .put("user_token", me.optString("user_token")).put("content", content).put("create_time", Store.now())
                    .put("likes", new JSONArray()));
            return Backend.ok(null);
        });

        b.add("/commentApi/likeQuestionComment", req -> {
            JSONObject me = req.me();
            JSONObject c = req.store.find("comments", "id", String.valueOf(req.str("cid")));
            if (c == null) {
                return Backend.fail(9002, "评论不存在");
            }
            Store.toggle(c, "likes", me.optString("user_token"), req.num("status", 1) == 1);
            return Backend.ok(null);
        });
    }

    /** An empty list result. */
    private static JSONObject empty() throws Exception {
        return new JSONObject().put("count", 0).put("total_page", 0).put("data", new JSONArray());
    }

    /** Paid, not deleted questions of the city sent (any city when none is sent). */
    private static List<JSONObject> open(Req req) {
        String city = req.str("city_code");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject q : req.store.table("questions")) {
            if (q.optInt("status") > 0 && (city == null || city.equals(q.optString("city_code")))) {
                out.add(q);
            }
        }
        return out;
    }

    private static List<JSONObject> views(Store store, List<JSONObject> qs, JSONObject viewer) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject q : qs) {
            out.add(store.question(q, viewer));
        }
        return out;
    }

    /** A sort key: 2 reads, 3 likes, 4 comments, else 0. */
    private static int score(Store store, JSONObject q, int kind) {
        int n = 0;
        if (kind == 2) {
            n = q.optInt("watch_count");
        } else if (kind == 3) {
            for (JSONObject u : store.table("users")) {
                n += Store.has(u.optJSONArray("liked"), q.optInt("qid")) ? 1 : 0;
            }
        } else if (kind == 4) {
            for (JSONObject c : store.table("comments")) {
                n += q.optString("qid").equals(c.optString("qid")) ? 1 : 0;
            }
        }
        return n;
    }

    /** The caller's questions picked by pick, status 1 = open (1, 3), 2 = solved (2, 4). */
    private static JSONObject mine(Req req, BiPredicate<JSONObject, JSONObject> pick) throws Exception {
        JSONObject me = req.user();
        if (me == null) {
            return Backend.fail(1002, "请先登录", empty());
        }
        boolean solved = req.num("status", 1) == 2;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject q : req.store.table("questions")) {
            int s = q.optInt("status");
            if (pick.test(me, q) && (solved ? s == 2 || s == 4 : s == 1 || s == 3)) {
                out.add(q);
            }
        }
        out.sort(NEWEST);
        return Backend.ok(Store.after(views(req.store, out, me), "qid", req.str("recentId"), SIZE));
    }

    /** Topic: the list view of a topic row. */
    private static JSONObject topic(Store store, JSONObject t) throws Exception {
        JSONArray qids = t.optJSONArray("qids");
        return new JSONObject().put("id", t.optString("id")).put("title", t.optString("title"))
                .put("introduction", t.optString("introduction")).put("review_pic", store.abs(t.optString("review_pic")))
                .put("total_watch_count", t.optInt("total_watch_count"))
                .put("total_questions_count", qids == null ? 0 : qids.length());
    }
}
