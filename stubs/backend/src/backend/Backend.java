/*
 * Stand-in for the app's backend (the server behind ElvaRenApi.FANGGO_BASE_API), which can't be
 * had here. A small working server on 127.0.0.1: every endpoint the app calls, with its state in
 * memory, seeded from seed.json beside this folder. Replies follow shared/api-contract.md: HTTP 200,
 * {"code": int, "result": {...}, "msg": "..."}; uploaded pictures are served back under /upload/,
 * the update's APK (download/) under /download/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {

    /** One endpoint: reads the request, changes or reads the store, returns the reply. */
    public interface Api {
        JSONObject handle(Req req) throws Exception;
    }

    private static Backend _Running;

    private final HttpServer m_Server;
    private final Map<String, Api> m_Apis = new HashMap<>();
    private final File m_Seed;
    Store m_Store;

    public Backend(int port, File seed) throws IOException {
        m_Seed = seed;
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_Store = Store.load(seed, getPort());
        UserApi.register(this);
        QuestionApi.register(this);
        MoneyApi.register(this);
        ContentApi.register(this);
        m_Server.createContext("/", this::serve);
        m_Server.setExecutor(Executors.newFixedThreadPool(4));
        m_Server.start();
    }

    void add(String path, Api api) {
        m_Apis.put(path, api);
    }

    public int getPort() {
        return m_Server.getAddress().getPort();
    }

    public Store getStore() {
        return m_Store;
    }

    /** Puts the state back to the seed. */
    public synchronized void reset() throws IOException {
        m_Store = Store.load(m_Seed, getPort());
    }

    public void stop() {
        m_Server.stop(0);
    }

    /**
     * The server of this process, started on a free port the first time; the app is pointed at it
     * through the system property fanggo.api, which ElvaRenApi reads when it loads.
     */
    public static synchronized Backend running() throws IOException {
        if (_Running == null) {
            _Running = new Backend(0, new File(System.getProperty("fanggo.seed", "stubs/backend/seed.json")));
            System.setProperty("fanggo.api", "http://127.0.0.1:" + _Running.getPort());
        }
        return _Running;
    }

    /** Runs the server alone: java backend.Backend PORT [seed.json]. */
    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/backend/seed.json"));
        System.out.println("backend on http://127.0.0.1:" + backend.getPort());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] picture = m_Store.uploads.get(path);
            if (picture != null) {
                send(ex, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg", picture);
                return;
            }
            Api api = m_Apis.get(path);
            JSONObject reply;
            if (api == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Req req = new Req(this, path, ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
            synchronized (this) {
                try {
                    reply = api.handle(req);
                } catch (NoUser e) {
                    reply = fail(1002, "请先登录");
                }
            }
            send(ex, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, "application/json;charset=utf-8", fail(9999, e.toString()).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static JSONObject ok(JSONObject result) throws Exception {
        return new JSONObject().put("code", 0).put("result", result == null ? new JSONObject() : result);
    }

    static JSONObject fail(int code, String msg) {
        return fail(code, msg, new JSONObject());
    }

    static JSONObject fail(int code, String msg, JSONObject result) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("result", result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request's form fields (url-encoded or multipart) and its caller. */
    public static class Req {
        final Backend backend;
        final Store store;
        final String path;
        final Map<String, String> form = new HashMap<>();
        /** The multipart file part "pic", if any. */
        byte[] file;

        Req(Backend backend, String path, String contentType, byte[] body) throws IOException {
            this.backend = backend;
            this.store = backend.m_Store;
            this.path = path;
            if (contentType != null && contentType.startsWith("multipart/")) {
                parseMultipart(contentType.substring(contentType.indexOf("boundary=") + 9).trim(), body);
            } else {
                String text = new String(body, StandardCharsets.UTF_8);
                for (String pair : text.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        private void parseMultipart(String boundary, byte[] body) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) {
                    continue;
                }
                String headers = part.substring(0, head);
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                int at = headers.indexOf("name=\"");
                if (at < 0) {
                    continue;
                }
                String name = headers.substring(at + 6, headers.indexOf('"', at + 6));
                if (headers.contains("filename=")) {
                    file = value.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        /** The field, or null when it is absent, empty or the text "null". */
        String str(String name) {
            String v = form.get(name);
            return v == null || v.isEmpty() || "null".equals(v) ? null : v;
        }

        int num(String name, int def) {
            try {
                return Integer.parseInt(str(name));
            } catch (Exception e) {
                return def;
            }
        }

        double dec(String name, double def) {
            try {
                return Double.parseDouble(str(name));
            } catch (Exception e) {
                return def;
            }
        }

        /** name[0], name[1], ... in order. */
        java.util.List<String> list(String name) {
            java.util.List<String> out = new java.util.ArrayList<>();
            for (int i = 0; form.containsKey(name + "[" + i + "]"); i++) {
                out.add(form.get(name + "[" + i + "]"));
            }
            return out;
        }

        /** The caller by login_key, or null when there is none or it is unknown. */
        JSONObject user() {
            String key = str("login_key");
            return key == null ? null : store.userByKey(key);
        }

        /** The caller by login_key; without one the request ends with 1002 (Backend.serve). */
        JSONObject me() throws NoUser {
            JSONObject user = user();
            if (user == null) {
                throw new NoUser();
            }
            return user;
        }

        /** True when a login_key was sent and is not valid: the only case for 1002 on a public read. */
        boolean badKey() {
            return str("login_key") != null && user() == null;
        }
    }

    /** Thrown by Req.me() for a request that needs a user and has none. */
    static class NoUser extends Exception {
    }
}
