/*
 * The state of the backend stand-in (see Backend): plain JSON records in memory, loaded from
 * seed.json, with the lookups and the reply views that several endpoint groups share.
 *
 * Records keep the reply keys of shared/api-contract.md where they exist. Users: user_token,
 * mobile, wx_code, nickname, realname, avatar, account_status (1 user, 2 frozen, 3 answerer),
 * auth_status, user_info_check, user_unblock_check, company, job, title, expert, introduction,
 * id_card, ask_price, earnings, discount, level_id, city [codes], no_display_attr [s],
 * available_balance, disable_balance (numbers), block_reason, block_start_time, block_end_time,
 * following [answerer tokens], fav [qids], liked [qids]. Questions: qid (int), asker, solver
 * (token or ""), content, answer, pic [paths], answer_pic [paths], price, read_price, is_reward,
 * status, create_time, answer_time, answer_expire_time, reward_expire_time, city_code, tid,
 * watch_count, relate_question, relate_building [{}], apply_refund_status, refund_type, ev_status.
 * Pictures are relative paths (/upload/...), made absolute by abs().
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Store {

    final String base;
    final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    /** login_key → user_token. */
    final Map<String, String> keys = new HashMap<>();
    /** mobile + "|" + sms type → {code, time}. */
    final Map<String, JSONObject> sms = new HashMap<>();
    /** Relative path → picture bytes, served by Backend. */
    final Map<String, byte[]> uploads = new HashMap<>();
    private int m_NextId = 1000;

    /** The code sendMsg last made for (mobile, type), as its console line shows it; null if none. */
    public String smsCode(String mobile, String type) {
        JSONObject sent = sms.get(mobile + "|" + type);
        return sent == null ? null : sent.optString("code");
    }

    private Store(String base) {
        this.base = base;
    }

    static Store load(File seed, int port) throws IOException {
        Store store = new Store("http://127.0.0.1:" + port);
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
            for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray rows = all.getJSONArray(name);
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(rows.getJSONObject(i));
                }
                store.tables.put(name, list);
            }
        } catch (org.json.JSONException e) {
            throw new IOException(seed + ": " + e.getMessage(), e);
        }
        File[] pics = new File(seed.getParentFile(), "pics").listFiles();
        if (pics != null) {
            for (File pic : pics) {
                store.uploads.put("/upload/" + pic.getName(), Files.readAllBytes(pic.toPath()));
            }
        }
        // the file checkVersion's download_url names (a placeholder for the newer build)
        File[] downloads = new File(seed.getParentFile(), "download").listFiles();
        if (downloads != null) {
            for (File file : downloads) {
                store.uploads.put("/download/" + file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
        return store;
    }

    /** The rows of a table (created empty on first use). */
    public List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The first row of the table whose key equals value (compared as text), or null. */
    public JSONObject find(String table, String key, Object value) {
        for (JSONObject row : table(table)) {
            if (String.valueOf(value).equals(row.optString(key))) {
                return row;
            }
        }
        return null;
    }

    public JSONObject user(String token) {
        return token == null ? null : find("users", "user_token", token);
    }

    JSONObject userByKey(String key) {
        return user(keys.get(key));
    }

    public JSONObject question(int qid) {
        return find("questions", "qid", qid);
    }

    String newKey(JSONObject user) {
        String key = "k" + nextId() + Long.toHexString(System.nanoTime());
        keys.put(key, user.optString("user_token"));
        return key;
    }

    int nextId() {
        return ++m_NextId;
    }

    static String now() {
        return time(System.currentTimeMillis());
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static long millis(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static String money(double yuan) {
        return String.format(Locale.US, "%.2f", yuan);
    }

    String abs(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? path : base + path;
    }

    JSONArray abs(JSONArray paths) {
        JSONArray out = new JSONArray();
        for (int i = 0; paths != null && i < paths.length(); i++) {
            out.put(abs(paths.optString(i)));
        }
        return out;
    }

    static boolean has(JSONArray array, Object value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (String.valueOf(value).equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** Adds value to, or removes it from, the array held under key. */
    static void toggle(JSONObject row, String key, Object value, boolean on) throws Exception {
        JSONArray array = row.optJSONArray(key);
        JSONArray out = new JSONArray();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (!String.valueOf(value).equals(array.optString(i))) {
                out.put(array.get(i));
            }
        }
        if (on) {
            out.put(value);
        }
        row.put(key, out);
    }

    /** A message for a user (Msg in the contract). */
    void notify(String token, int type, String subType, String title, String content, int qid) throws Exception {
        table("messages").add(0, new JSONObject().put("id", String.valueOf(nextId())).put("user_token", token)
                .put("type", String.valueOf(type)).put("sub_type", subType).put("title", title)
                .put("content", content).put("create_time", now()).put("is_read", 0)
                .put("qid", qid == 0 ? "" : String.valueOf(qid)));
    }

    /** A line of a user's bills (TradeRecord in the contract). */
    void trade(String token, int tradeType, int detailType, double price, int qid, String isOwner) throws Exception {
        table("trades").add(0, new JSONObject().put("user_token", token).put("trade_type", String.valueOf(tradeType))
                .put("detail_type", String.valueOf(detailType)).put("user_price", money(price))
                .put("qid", qid == 0 ? "" : String.valueOf(qid)).put("create_time", now()).put("is_owner", isOwner));
    }

    int followers(String token) {
        int n = 0;
        for (JSONObject u : table("users")) {
            n += has(u.optJSONArray("following"), token) ? 1 : 0;
        }
        return n;
    }

    int solved(String token) {
        int n = 0;
        for (JSONObject q : table("questions")) {
            n += token.equals(q.optString("solver")) && q.optInt("status") == 2 ? 1 : 0;
        }
        return n;
    }

    String cityNames(JSONObject user) {
        StringBuilder sb = new StringBuilder();
        JSONArray codes = user.optJSONArray("city");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            JSONObject city = find("cities", "city_code", codes.optString(i));
            if (city != null) {
                sb.append(sb.length() > 0 ? " " : "").append(city.optString("city_name"));
            }
        }
        return sb.toString();
    }

    /** Solver: an answerer as lists and questions show it. */
    JSONObject solver(JSONObject u) throws Exception {
        String token = u.optString("user_token");
        return new JSONObject().put("realname", u.optString("realname")).put("nickname", u.optString("nickname"))
                .put("solve_count", String.valueOf(solved(token))).put("expert", u.optString("expert"))
                .put("user_token", token).put("title", u.optString("title")).put("company", u.optString("company"))
                .put("job", u.optString("job")).put("avatar", abs(u.optString("avatar")))
                .put("level_id", u.optString("level_id")).put("ask_price", u.optString("ask_price"))
                .put("city", cityNames(u));
    }

    /** SolverItem: Solver with the viewer's flags. */
    JSONObject solverItem(JSONObject u, JSONObject viewer) throws Exception {
        String token = u.optString("user_token");
        return solver(u).put("earnings", u.optString("earnings")).put("discount", u.optDouble("discount", 0))
                .put("is_mine", viewer != null && token.equals(viewer.optString("user_token")) ? 1 : 0)
                .put("is_follow", viewer != null && has(viewer.optJSONArray("following"), token) ? 1 : 0)
                .put("answerer_follow_count", String.valueOf(followers(token)));
    }

    /** Question: a list item, with its solver when it has one. */
    JSONObject question(JSONObject q, JSONObject viewer) throws Exception {
        int qid = q.optInt("qid");
        String me = viewer == null ? "" : viewer.optString("user_token");
        int follows = 0;
        int likes = 0;
        for (JSONObject u : table("users")) {
            follows += has(u.optJSONArray("fav"), qid) ? 1 : 0;
            likes += has(u.optJSONArray("liked"), qid) ? 1 : 0;
        }
        JSONObject out = new JSONObject().put("qid", String.valueOf(qid)).put("content", q.optString("content"))
                .put("answer", q.optString("answer")).put("create_time", q.optString("create_time"))
                .put("price", q.optDouble("price", 0)).put("watch_count", q.optInt("watch_count"))
                .put("status", String.valueOf(q.optInt("status"))).put("answer_time", q.optString("answer_time"))
                .put("answer_expire_time", q.optString("answer_expire_time"))
                .put("reward_expire_time", q.optString("reward_expire_time"))
                .put("read_price", money(q.optDouble("read_price", 0))).put("is_free", q.optDouble("read_price", 0) > 0 ? 0 : 1)
                .put("is_reward", q.optInt("is_reward")).put("follow_count", follows).put("useful_count", likes)
                .put("like_count", likes).put("ev_status", q.optInt("ev_status"))
                .put("is_mine", me.equals(q.optString("asker")) ? 1 : 0)
                .put("is_answerer", me.length() > 0 && me.equals(q.optString("solver")) ? 1 : 0)
                .put("is_follow", viewer != null && has(viewer.optJSONArray("fav"), qid) ? 1 : 0);
        JSONObject solver = user(q.optString("solver"));
        if (solver != null) {
            out.put("solver", solver(solver));
        }
        return out;
    }

    /** A list reply: count (the total) and total_page next to the page's data. */
    static JSONObject page(List<JSONObject> all, int page, int size) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = Math.max(0, (page - 1) * size); i < all.size() && i < page * size; i++) {
            data.put(all.get(i));
        }
        return new JSONObject().put("count", all.size()).put("total_page", (all.size() + size - 1) / size).put("data", data);
    }

    /** A list reply by cursor: the items after the one whose key equals recent (all when recent is null). */
    static JSONObject after(List<JSONObject> all, String key, String recent, int size) throws Exception {
        int from = 0;
        if (recent != null) {
            for (int i = 0; i < all.size(); i++) {
                if (recent.equals(all.get(i).optString(key))) {
                    from = i + 1;
                }
            }
        }
        JSONArray data = new JSONArray();
        for (int i = from; i < all.size() && i < from + size; i++) {
            data.put(all.get(i));
        }
        return new JSONObject().put("count", all.size()).put("total_page", (all.size() + size - 1) / size).put("data", data);
    }
}
