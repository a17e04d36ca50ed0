package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Pictures and ads (§7), config (§8), news (§9) and news comments (§5.4-5.6). Tables: ads, cities,
 * keywords, toolbar, versions, news, flash, news_comments (likes = user tokens).
 */
final class ContentApi {

    private static final int PAGE = 10;

    private ContentApi() {
    }

    static void register(Backend b) {
        // Multipart upload: the picture is kept under a new relative path.
        b.add("/picApi/upload", req -> {
            if (req.file == null) {
                return Backend.fail(9999, "缺少图片");
            }
            String path = "/upload/" + req.store.nextId() + ".jpg";
            req.store.uploads.put(path, req.file);
            BufferedImage img = image(req.file);
            return Backend.ok(new JSONObject().put("pic", path).put("base_url", path)
                    .put("width", String.valueOf(img == null ? 0 : img.getWidth()))
                    .put("height", String.valueOf(img == null ? 0 : img.getHeight())));
        });

        // Crops a stored picture into a new upload (a picture that does not decode is copied).
        b.add("/picApi/resizePic", req -> {
            String url = req.str("url");
            if (url != null && url.startsWith(req.store.base)) {
                url = url.substring(req.store.base.length());
            }
            byte[] bytes = url == null ? null : req.store.uploads.get(url);
            if (bytes == null) {
                return Backend.fail(9002, "图片不存在");
            }
            BufferedImage img = image(bytes);
            if (img != null) {
                int x = Math.max(0, Math.min(req.num("x", 0), img.getWidth() - 1));
                int y = Math.max(0, Math.min(req.num("y", 0), img.getHeight() - 1));
                int w = req.num("resize_width", 0);
                int h = req.num("resize_height", 0);
                w = w <= 0 ? img.getWidth() - x : Math.min(w, img.getWidth() - x);
                h = h <= 0 ? img.getHeight() - y : Math.min(h, img.getHeight() - y);
                // JPEG takes no alpha: draw the crop onto an RGB image
                BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                out.getGraphics().drawImage(img.getSubimage(x, y, w, h), 0, 0, null);
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                ImageIO.write(out, "jpg", jpg);
                bytes = jpg.toByteArray();
            }
            String path = "/upload/" + req.store.nextId() + ".jpg";
            req.store.uploads.put(path, bytes);
            return Backend.ok(new JSONObject().put("url", path));
        });

        b.add("/picApi/getShowcaseList", req -> {
            JSONArray data = new JSONArray();
            for (JSONObject ad : req.store.table("ads")) {
                if (ad.optString("type").equals(req.str("type")) && city(req, ad)) {
                    // link opens in a web view, which needs an absolute URL
                    data.put(new JSONObject(ad.toString()).put("pic_url", req.store.abs(ad.optString("pic_url")))
                            .put("link", req.store.abs(ad.optString("link"))));
                }
            }
            return Backend.ok(new JSONObject().put("count", data.length()).put("data", data));
        });

        b.add("/picApi/getAvatar", req -> Backend.ok(null));

        b.add("/configApi/getCityList", req -> {
            List<JSONObject> cities = req.store.table("cities");
            return Backend.ok(new JSONObject().put("count", cities.size()).put("data", new JSONArray(cities)));
        });

        b.add("/configApi/getKeywordList", req -> {
            JSONArray keywords = new JSONArray();
            for (JSONObject k : req.store.table("keywords")) {
                if (city(req, k)) {
                    keywords.put(new JSONObject().put("content", k.optString("content")));
                }
            }
            return Backend.ok(new JSONObject().put("keywords", keywords));
        });

        b.add("/configApi/getToolbarList", req -> {
            JSONArray data = new JSONArray();
            for (JSONObject t : req.store.table("toolbar")) {
                // a type "1" action is a web page URL
                data.put(new JSONObject(t.toString()).put("icon", req.store.abs(t.optString("icon")))
                        .put("action", "1".equals(t.optString("type")) ? req.store.abs(t.optString("action")) : t.optString("action")));
            }
            return Backend.ok(new JSONObject().put("count", data.length()).put("data", data));
        });

        // The newest version (compared as text, like the client does).
        b.add("/configApi/checkVersion", req -> {
            JSONObject newest = null;
            for (JSONObject v : req.store.table("versions")) {
                if (newest == null || v.optString("version").compareTo(newest.optString("version")) > 0) {
                    newest = v;
                }
            }
            JSONObject data = new JSONObject();
            if (newest != null) {
                data.put("version", newest.optString("version"))
                        .put("download_url", req.store.abs(newest.optString("download_url")));
            }
            return Backend.ok(new JSONObject().put("data", data));
        });

        b.add("/newsApi/getList", req -> newsList(req, false));
        b.add("/newsApi/getAdList", req -> newsList(req, true));

        // One article; counts a view.
        b.add("/newsApi/getInfo", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录");
            }
            JSONObject n = req.store.find("news", "nid", req.str("nid"));
            if (n == null) {
                return Backend.fail(9002, "文章不存在");
            }
            n.put("watch_count", n.optInt("watch_count") + 1);
            return Backend.ok(new JSONObject().put("data", news(req.store, n)
                    .put("url", req.store.abs("/index/?#/article/" + n.optString("nid") + "/"))));
        });

        // Other articles of the article's city (type 1), then answered questions of that city (type 2).
        b.add("/newsApi/getRecommendList", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录", none());
            }
            JSONObject n = req.store.find("news", "nid", req.str("nid"));
            if (n == null) {
                return Backend.fail(9002, "文章不存在", none());
            }
            String city = n.optString("city_code");
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject o : newest(req.store.table("news"), city)) {
                if (!o.optString("nid").equals(n.optString("nid")) && all.size() < 3) {
                    all.add(new JSONObject().put("type", 1).put("nid", o.optString("nid")).put("title", o.optString("title")));
                }
            }
            int articles = all.size();
            for (JSONObject q : newest(req.store.table("questions"), city)) {
                if (q.optInt("status") == 2 && all.size() < articles + 3) {
                    all.add(new JSONObject().put("type", 2).put("qid", String.valueOf(q.optInt("qid")))
                            .put("content", q.optString("content")));
                }
            }
            return Backend.ok(Store.page(all, 1, PAGE));
        });

        // page_size is read as the page count.
        b.add("/newsApi/getFlashNewsList", req -> {
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject f : newest(req.store.table("flash"), req.str("city_code"))) {
                all.add(new JSONObject().put("title", f.optString("title")).put("content", f.optString("content"))
                        .put("create_time", f.optString("create_time")).put("watch_count", f.optString("watch_count")));
            }
            JSONObject page = Store.page(all, req.num("page", 1), PAGE);
            return Backend.ok(page.put("page_size", page.getInt("total_page")));
        });

        // All comments of an article, newest first.
        b.add("/commentApi/newsCommentList", req -> {
            if (req.badKey()) {
                return Backend.fail(1002, "请先登录", none());
            }
            String me = req.user() == null ? "" : req.user().optString("user_token");
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject c : newest(req.store.table("news_comments"), null)) {
                if (c.optString("nid").equals(req.str("nid"))) {
                    JSONObject u = req.store.user(c.optString("user_token"));
                    String name = u == null ? "" : u.optString("nickname");
                    all.add(new JSONObject().put("id", c.optString("id")).put("content", c.optString("content"))
                            .put("create_time", c.optString("create_time"))
                            .put("like_count", String.valueOf(c.optJSONArray("likes") == null ? 0 : c.optJSONArray("likes").length()))
                            .put("user", new JSONObject().put("user_token", c.optString("user_token"))
                                    .put("nickname", name.isEmpty() && u != null ? u.optString("realname") : name)
                                    .put("avatar", u == null ? "" : req.store.abs(u.optString("avatar")))
                                    .put("is_like", Store.has(c.optJSONArray("likes"), me) ? "1" : "2")));
                }
            }
            return Backend.ok(Store.page(all, 1, Math.max(1, all.size())));
        });

        b.add("/commentApi/addNewsComment", req -> {
            JSONObject me = req.me();
            if (req.store.find("news", "nid", req.str("nid")) == null) {
                return Backend.fail(9002, "文章不存在");
            }
            if (req.str("content") == null || req.str("content").trim().isEmpty()) {
                return Backend.fail(9006, "缺少内容");
            }
            req.store.table("news_comments").add(0, new JSONObject().put("id", "nc" + req.store.nextId())
                    .put("nid", req.str("nid")).put("user_token", me.optString("user_token"))
                    .put("content", req.str("content")).put("create_time", Store.now()).put("likes", new JSONArray()));
            return Backend.ok(null);
        });

        // status 1 like, 2 unlike.
        b.add("/commentApi/likeNewsComment", req -> {
            JSONObject me = req.me();
            JSONObject c = req.store.find("news_comments", "id", req.str("cid"));
            if (c == null || (req.str("nid") != null && !req.str("nid").equals(c.optString("nid")))) {
                return Backend.fail(9002, "评论不存在");
            }
            Store.toggle(c, "likes", me.optString("user_token"), req.num("status", 1) == 1);
            return Backend.ok(null);
        });
    }

    /** Articles of the city (all promoted ones for the home page), newest first, by page. */
    private static JSONObject newsList(Backend.Req req, boolean promoted) throws Exception {
        if (req.badKey()) {
            return Backend.fail(1002, "请先登录", none());
        }
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject n : newest(req.store.table("news"), req.str("city_code"))) {
            if (!promoted || n.optInt("promoted") == 1) {
                all.add(news(req.store, n));
            }
        }
        return Backend.ok(Store.page(all, req.num("page", 1), PAGE));
    }

    /** News: an article as lists show it. */
    private static JSONObject news(Store store, JSONObject n) throws Exception {
        return new JSONObject().put("nid", n.optString("nid")).put("title", n.optString("title"))
                .put("category_name", n.optString("category_name"))
                .put("category_avatar", store.abs(n.optString("category_avatar")))
                .put("cover", store.abs(n.optString("cover")))
                .put("tags", n.optJSONArray("tags") == null ? new JSONArray() : n.optJSONArray("tags"));
    }

    /** The rows of the city (all when city is null), newest create_time first. */
    private static List<JSONObject> newest(List<JSONObject> rows, String city) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows) {
            if (city == null || city.equals(r.optString("city_code"))) {
                out.add(r);
            }
        }
        out.sort((a, b) -> b.optString("create_time").compareTo(a.optString("create_time")));
        return out;
    }

    /** True when the row is for the city sent (or no city was sent). */
    private static boolean city(Backend.Req req, JSONObject row) {
        return req.str("city_code") == null || req.str("city_code").equals(row.optString("city_code"));
    }

    /** An empty list result for failures. */
    private static JSONObject none() throws Exception {
        return new JSONObject().put("count", 0).put("total_page", 0).put("data", new JSONArray());
    }

    private static BufferedImage image(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }
}
