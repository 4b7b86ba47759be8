package stubs.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the SDK's upload server (which can't be had): a small HTTP server on loopback that
 * serves the endpoints ApiPaths names, from what it has been sent.
 * <ul>
 * <li>PUT (any upload path): stores the body at {@code offset} (a new file on {@code clear=1} or
 * without offset) and answers {@code {hash: md5 of all it holds, filesize, path}}; the path can be
 * fetched with GET.</li>
 * <li>POST session / group session: opens a session and answers its uid in {@code msg}; done
 * closes it ({@code success} only for a known session).</li>
 * <li>POST delete / session delete (form {@code uid}): {@code msg} "1" when it was deleted, "0" when
 * the uid is unknown or already deleted.</li>
 * <li>GET fyuse: {@code success} 1 when the uid is known and not deleted.</li>
 * <li>GET of an upload address (path and query, e.g. a viewer's descriptor, frame or tags): what
 * was PUT there, or 404.</li>
 * <li>tag deletes, snapshot deletes, associations, attach, error reports: kept in {@link #log}.</li>
 * <li>GET / HEAD of a stored path ({@link #store}): the VDP session, tag and image endpoints the car
 * session gallery reads; HEAD answers 404 for a path that holds nothing.</li>
 * <li>anything else (the licence request among them): 404.</li>
 * </ul>
 * Every request is recorded in {@link #log} as "METHOD action uid". Other developers extend
 * {@link #ROUTES} and the handlers for the endpoints their code calls.
 */
public final class UploadServer {

    /** Last path segment of an ApiPaths URL to the action that serves it. */
    static final Map<String, String> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("session", "session");
        ROUTES.put("group", "session");
        ROUTES.put("groupdone", "done");
        ROUTES.put("done", "done");
        ROUTES.put("delete", "delete");
        ROUTES.put("sessiondelete", "delete");
        ROUTES.put("fyuse", "fyuse");
        ROUTES.put("upload", "upload");
        ROUTES.put("file", "upload");
        ROUTES.put("snapshot", "upload");
        ROUTES.put("tags", "upload");
        ROUTES.put("thetatags", "upload");
        ROUTES.put("snapshotdelete", "snapshotdelete");
        ROUTES.put("tagsdelete", "tagsdelete");
        ROUTES.put("association", "association");
        ROUTES.put("error", "error");
        ROUTES.put("errorreport", "error");
    }

    private static UploadServer running;

    private final HttpServer server;
    /** Stored files by server path. */
    private final Map<String, ByteArrayOutputStream> files = new LinkedHashMap<>();
    /** Server path of each upload (path + identifying query). */
    private final Map<String, String> paths = new LinkedHashMap<>();
    /** Uids known from uploads or sessions, and the open / done state of each session. */
    private final Set<String> uids = new LinkedHashSet<>();
    private final Map<String, Boolean> sessions = new LinkedHashMap<>();
    private final Set<String> deleted = new LinkedHashSet<>();
    /** Tags posted by uid (tag deletes and associations). */
    private final Map<String, List<String>> tags = new LinkedHashMap<>();
    public final List<String> log = new CopyOnWriteArrayList<>();

    private UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized UploadServer start() throws IOException {
        if (running == null) {
            running = new UploadServer();
        }
        return running;
    }

    /** Base address, e.g. http://127.0.0.1:12345/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bytes stored at a server path (as answered in "path"), or null. */
    public synchronized byte[] file(String path) {
        ByteArrayOutputStream out = files.get(path);
        return out == null ? null : out.toByteArray();
    }

    /**
     * Stores data to be served at a server path: the VDP session listings, tag files and images
     * the gallery reads (GET), whose presence HEAD reports.
     */
    public synchronized void store(String path, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, data.length);
        files.put(path, out);
    }

    public synchronized boolean exists(String uid) {
        return uids.contains(uid) && !deleted.contains(uid);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if ("POST".equals(method)) {
                q.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            String segment = path.substring(path.lastIndexOf('/') + 1);
            String action = ROUTES.getOrDefault(segment, segment);
            String uid = q.get("uid") != null ? q.get("uid") : q.get("id");
            log.add(method + " " + action + " " + uid);
            if ("GET".equals(method) && files.containsKey(path)) {
                send(ex, 200, files.get(path).toByteArray());
            } else if ("GET".equals(method) && paths.containsKey(uploadKey(path, q))) {
                send(ex, 200, files.get(paths.get(uploadKey(path, q))).toByteArray());
            } else if ("GET".equals(method) && !ROUTES.containsValue(action)) {
                send(ex, 404, new byte[0]);
            } else if ("HEAD".equals(method)) {
                ex.sendResponseHeaders(files.containsKey(path) ? 200 : 404, -1);
            } else if ("PUT".equals(method)) {
                reply(ex, put(path, q, body));
            } else if ("session".equals(action)) {
                String id = uid != null && !uid.isEmpty() ? uid : "s" + (sessions.size() + 1);
                uids.add(id);
                deleted.remove(id);
                sessions.put(id, false);
                reply(ex, new JSONObject().put("success", 1).put("msg", id));
            } else if ("done".equals(action)) {
                boolean known = uid != null && sessions.containsKey(uid) && !deleted.contains(uid);
                if (known) {
                    sessions.put(uid, true);
                }
                reply(ex, known ? new JSONObject().put("success", 1) : new JSONObject().put("success", 0).put("msg", "Session not found"));
            } else if ("delete".equals(action)) {
                boolean removed = uid != null && exists(uid);
                if (removed) {
                    deleted.add(uid);
                }
                reply(ex, new JSONObject().put("success", 1).put("msg", removed ? "1" : "0"));
            } else if ("fyuse".equals(action) && "GET".equals(method)) {
                reply(ex, exists(uid) ? new JSONObject().put("success", 1).put("msg", uid)
                    : new JSONObject().put("success", 0).put("msg", "Fyuse does not exist"));
            } else if (ROUTES.containsValue(action) && !"upload".equals(action)) {
                if (uid != null) {
                    tags.computeIfAbsent(uid, k -> new ArrayList<>()).add(action);
                }
                reply(ex, new JSONObject().put("success", 1));
            } else {
                // not an endpoint of the upload server (e.g. the licence request): nothing here
                send(ex, 404, new byte[0]);
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject put(String path, Map<String, String> q, byte[] body) throws JSONException {
        String key = uploadKey(path, q);
        String serverPath = paths.computeIfAbsent(key, k -> "/files/" + (paths.size() + 1) + "/" + path.substring(path.lastIndexOf('/') + 1));
        ByteArrayOutputStream stored = files.get(serverPath);
        long offset = q.containsKey("offset") ? Long.parseLong(q.get("offset")) : 0;
        if (stored == null || "1".equals(q.get("clear")) || !q.containsKey("offset")) {
            stored = new ByteArrayOutputStream();
        } else if (offset != stored.size()) {
            // keep only what lies before the offset, as a resent chunk replaces what followed
            byte[] head = stored.toByteArray();
            stored = new ByteArrayOutputStream();
            stored.write(head, 0, (int) Math.min(offset, head.length));
        }
        stored.write(body, 0, body.length);
        files.put(serverPath, stored);
        String uid = q.get("uid") != null ? q.get("uid") : q.get("id");
        if (uid != null) {
            uids.add(uid);
        }
        return new JSONObject().put("hash", md5(stored.toByteArray())).put("filesize", stored.size())
            .put("path", serverPath);
    }

    /** An upload's address: its path and the query that identifies it (without chunk fields). */
    private static String uploadKey(String path, Map<String, String> q) {
        Map<String, String> ident = new TreeMap<>(q);
        ident.keySet().removeAll(List.of("offset", "full", "length", "clear"));
        return path + "?" + ident;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void reply(HttpExchange ex, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
