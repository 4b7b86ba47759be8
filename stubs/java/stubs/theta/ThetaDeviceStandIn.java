package stubs.theta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the RICOH THETA 360 camera (a device the car capture flow's interior screens reach
 * over the camera's own Wi-Fi at 192.168.1.1): a small HTTP server on loopback that answers the
 * Open Spherical Camera API level 2 calls of the flow's connector from the files of its folder
 * (stubs/theta):
 * <ul>
 * <li>{@code state.json}: the model, serial number and firmware ({@code GET /osc/info}), the
 * battery level ({@code POST /osc/state}) and the storage left (camera.getOptions
 * remainingPictures, remainingSpace, totalSpace); a test may change {@link #state}.</li>
 * <li>{@code shot.jpg}: the photo each camera.takePicture takes (in progress until polled at
 * {@code /osc/commands/status}); it is then held at its file URL ({@code GET /files/...}),
 * listed (camera.listFiles) and deleted (camera.delete); a shot lowers remainingPictures.</li>
 * <li>{@code preview-*.jpg}: the frames of the live preview (camera.getLivePreview), sent in a
 * loop as a motion JPEG (multipart/x-mixed-replace) until the client closes it.</li>
 * </ul>
 * With {@code "apiLevel": 1} in its state it answers as an older THETA (level 1): a session
 * (camera.startSession), camera._getLivePreview, files named by URI, fetched with camera.getImage.
 * Point the flow at it with the system property {@code theta.host} ({@link #getAddress()}).
 * Every request is recorded in {@link #log} ("POST camera.takePicture", "GET /files/...").
 */
public final class ThetaDeviceStandIn implements Closeable {

    private static final String BOUNDARY = "---osclivepreview---";

    /** The camera's state, read from state.json. */
    public final JSONObject state;
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The photos on the camera by path; a shot in progress is null until polled. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> inProgress = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private volatile boolean closed;
    private int shots;

    public ThetaDeviceStandIn(File folder) throws IOException {
        this.folder = folder;
        try {
            state = new JSONObject(new String(Files.readAllBytes(new File(folder, "state.json").toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                send(exchange, 400, error("invalidParameterValue", e.getMessage()));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** host:port, what theta.host takes. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        closed = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.equals("/osc/info")) {
            log.add("GET /osc/info");
            send(exchange, 200, new JSONObject().put("manufacturer", "RICOH").put("model", state.getString("model"))
                    .put("serialNumber", state.getString("serialNumber")).put("firmwareVersion", state.getString("firmwareVersion"))
                    .put("apiLevel", new JSONArray().put(state.optInt("apiLevel", 2))));
        } else if (method.equals("GET") && files.get(path) != null) {
            log.add("GET " + path);
            byte[] photo = files.get(path);
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, photo.length);
            exchange.getResponseBody().write(photo);
        } else if (method.equals("POST") && path.equals("/osc/state")) {
            log.add("POST /osc/state");
            send(exchange, 200, new JSONObject().put("fingerprint", "FIG_" + shots)
                    .put("state", new JSONObject().put("batteryLevel", state.getDouble("batteryLevel"))));
        } else if (method.equals("POST") && path.equals("/osc/commands/status")) {
            String id = new JSONObject(read(exchange)).getString("id");
            log.add("POST status " + id);
            String file = inProgress.remove(id);
            if (file == null) {
                send(exchange, 400, error("invalidParameterValue", "no command " + id));
            } else {
                files.put(file, Files.readAllBytes(new File(folder, "shot.jpg").toPath()));
                state.put("remainingPictures", state.getInt("remainingPictures") - 1);
                JSONObject results = level1() ? new JSONObject().put("fileUri", file.substring("/files/".length()))
                        : new JSONObject().put("fileUrl", url(exchange, file));
                send(exchange, 200, done("camera.takePicture", results));
            }
        } else if (method.equals("POST") && path.equals("/osc/commands/execute")) {
            JSONObject command = new JSONObject(read(exchange));
            String name = command.getString("name");
            JSONObject parameters = command.optJSONObject("parameters");
            log.add("POST " + name);
            execute(exchange, name, parameters == null ? new JSONObject() : parameters);
        } else {
            log.add(method + " " + path);
            send(exchange, 404, error("unknownCommand", path));
        }
    }

    private void execute(HttpExchange exchange, String name, JSONObject parameters) throws IOException, JSONException {
        if (level1() && name.matches("camera\\.(takePicture|getOptions|setOptions|_getLivePreview)")
                && !"SID_0001".equals(parameters.optString("sessionId"))) {
            send(exchange, 400, error("invalidSessionId", name));
            return;
        }
        switch (name) {
            case "camera.getOptions": {
                JSONArray names = parameters.getJSONArray("optionNames");
                JSONObject options = new JSONObject();
                for (int i = 0; i < names.length(); i++) options.put(names.getString(i), state.get(names.getString(i)));
                send(exchange, 200, done(name, new JSONObject().put("options", options)));
                break;
            }
            case "camera.setOptions": {
                JSONObject options = parameters.getJSONObject("options");
                for (java.util.Iterator<String> keys = options.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    state.put(key, options.get(key));
                }
                send(exchange, 200, done(name, null));
                break;
            }
            case "camera.takePicture": {
                String id;
                synchronized (this) {
                    id = String.valueOf(++shots);
                    inProgress.put(id, String.format("/files/100RICOH/R00%05d.JPG", 10000 + shots));
                }
                send(exchange, 200, new JSONObject().put("name", name).put("state", "inProgress").put("id", id)
                        .put("progress", new JSONObject().put("completion", 0.0)));
                break;
            }
            case "camera.listFiles": {
                JSONArray entries = new JSONArray();
                for (Map.Entry<String, byte[]> file : new ArrayList<>(files.entrySet())) {
                    entries.put(new JSONObject().put("name", file.getKey().substring(file.getKey().lastIndexOf('/') + 1))
                            .put("fileUrl", url(exchange, file.getKey())).put("size", file.getValue().length));
                }
                send(exchange, 200, done(name, new JSONObject().put("entries", entries).put("totalEntries", entries.length())));
                break;
            }
            case "camera.startSession":
                send(exchange, 200, done(name, new JSONObject().put("sessionId", "SID_0001").put("timeout", 180)));
                break;
            case "camera.getImage": {
                byte[] photo = files.get("/files/" + parameters.getString("fileUri"));
                if (photo == null) {
                    send(exchange, 400, error("invalidParameterValue", parameters.getString("fileUri")));
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                    exchange.sendResponseHeaders(200, photo.length);
                    exchange.getResponseBody().write(photo);
                }
                break;
            }
            case "camera.delete": {
                JSONArray urls = level1() ? new JSONArray().put("/files/" + parameters.getString("fileUri"))
                        : parameters.getJSONArray("fileUrls");
                for (int i = 0; i < urls.length(); i++) {
                    String url = urls.getString(i);
                    files.remove(url.substring(url.indexOf("/files/")));
                }
                send(exchange, 200, done(name, null));
                break;
            }
            case "camera.getLivePreview":
            case "camera._getLivePreview":
                livePreview(exchange);
                break;
            default:
                send(exchange, 400, error("unknownCommand", name));
        }
    }

    /** The preview frames, over and over, about ten a second, until the client or the camera stops. */
    private void livePreview(HttpExchange exchange) throws IOException {
        File[] frames = folder.listFiles((dir, file) -> file.startsWith("preview-") && file.endsWith(".jpg"));
        if (frames == null || frames.length == 0) throw new IOException("no preview frames in " + folder);
        java.util.Arrays.sort(frames);
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=\"" + BOUNDARY + "\"");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int i = 0; !closed; i++) {
                byte[] frame = Files.readAllBytes(frames[i % frames.length].toPath());
                out.write((BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the preview
        }
    }

    /** A camera of API level 1 (state.json's apiLevel): files are named by their URI, shots taken in a session. */
    private boolean level1() {
        return state.optInt("apiLevel", 2) == 1;
    }

    private static String url(HttpExchange exchange, String path) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
    }

    private static JSONObject done(String name, JSONObject results) throws JSONException {
        JSONObject response = new JSONObject().put("name", name).put("state", "done");
        return results == null ? response : response.put("results", results);
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("state", "error").put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
