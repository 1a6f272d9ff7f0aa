package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the dispatch REST back end, which cannot be had here. It answers the calls the app
 * makes under /rest/v1/ from state seeded from stubs/backend-data.json and changed by each call.
 * redirect() points the app's fixed https hosts at it on 127.0.0.1; the host that was asked is
 * passed on in the X-Original-Host header. Run alone: java backend.RestBackend [port].
 */
public class RestBackend {
    public static final List<String> HOSTS = Arrays.asList("service.example", "backup.service.example",
            "sandbox.service.example", "backup-sandbox.service.example");
    private static final String PREFIX = "/rest/v1/";
    private static RestBackend instance;

    private final HttpServer server;
    private final Gson gson = new Gson();
    /** Every call as "METHOD host path body", in the order they came. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public JsonObject data;
    /** Kept for a run to read: devicedata, devicedata/monitor and notification replies. */
    public JsonArray deviceData, monitor, notificationReplies;
    /** While set, the primary hosts answer 503 and only the backup hosts serve. */
    public volatile boolean primaryDown;

    private RestBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        reset();
    }

    /** Starts the stand-in once, or resets the running one to the data file's state. */
    public static synchronized RestBackend start() throws IOException {
        if (instance == null)
            instance = new RestBackend(0);
        else
            instance.reset();
        System.setProperty("backend.port", String.valueOf(instance.server.getAddress().getPort()));
        redirect();
        return instance;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        instance = new RestBackend(port);
        System.out.println("REST stand-in on http://127.0.0.1:" + port + PREFIX);
    }

    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis() / 1000;
        // Stop times written as "+N" or "-N" are minutes from now.
        for (JsonElement order : data.getAsJsonArray("orders"))
            for (JsonElement stop : order.getAsJsonObject().getAsJsonArray("destinations"))
                for (String key : new String[]{"fromtime", "totime"}) {
                    String t = text(stop.getAsJsonObject(), key);
                    if (t.startsWith("+") || t.startsWith("-"))
                        stop.getAsJsonObject().addProperty(key, String.valueOf(now + Long.parseLong(t) * 60));
                }
        deviceData = new JsonArray();
        monitor = new JsonArray();
        notificationReplies = new JsonArray();
        calls.clear();
        primaryDown = false;
    }

    /**
     * Sends the app's https requests for HOSTS to this stand-in. Other https hosts can't be reached
     * here and fail as unknown hosts.
     */
    public static void redirect() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, null);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    if (!HOSTS.contains(url.getHost()))
                        throw new UnknownHostException(url.getHost());
                    int port = Integer.parseInt(System.getProperty("backend.port"));
                    HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                    c.setRequestProperty("X-Original-Host", url.getHost());
                    return c;
                }
            });
        } catch (Error alreadySet) {
            // the JVM takes one factory; the one set reads the port anew for each request
        }
    }

    public synchronized JsonObject order(String orderId) {
        for (JsonElement o : data.getAsJsonArray("orders"))
            if (text(o.getAsJsonObject(), "orderID").equals(orderId))
                return o.getAsJsonObject();
        return null;
    }

    public synchronized JsonObject stop(String orderId, String stopId) {
        JsonObject order = order(orderId);
        if (order != null)
            for (JsonElement s : order.getAsJsonArray("destinations"))
                if (text(s.getAsJsonObject(), "locid").equals(stopId))
                    return s.getAsJsonObject();
        return null;
    }

    public synchronized JsonObject driver(String field, String value) {
        for (JsonElement d : data.getAsJsonArray("drivers"))
            if (text(d.getAsJsonObject(), field).equalsIgnoreCase(value))
                return d.getAsJsonObject();
        return null;
    }

    /** Queues a server action for the order list; its id follows the last one. */
    public synchronized void addAction(int action, JsonElement actionData) {
        JsonArray actions = data.getAsJsonArray("actions");
        int last = actions.size() == 0 ? 0 : Integer.parseInt(text(actions.get(actions.size() - 1).getAsJsonObject(), "actionID"));
        JsonObject content = new JsonObject();
        content.addProperty("action", action);
        content.add("data", actionData);
        JsonObject entry = new JsonObject();
        entry.addProperty("actionID", String.valueOf(last + 1));
        entry.add("content", content);
        actions.add(entry);
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("X-Original-Host");
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(ex.getRequestMethod() + " " + host + " " + path + " " + body);
        int status = 200;
        JsonObject reply;
        if (primaryDown && host != null && !host.startsWith("backup")) {
            status = 503;
            reply = error("Service unavailable");
        } else if (!path.startsWith(PREFIX)) {
            status = 404;
            reply = error("Not found");
        } else {
            String api = path.substring(PREFIX.length());
            JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                if (api.equals("auth"))
                    reply = auth(ex.getRequestHeaders().getFirst("Authorization"));
                else if (api.equals("driver/appreg"))
                    reply = register(in);
                else {
                    JsonObject driver = driver("token", String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
                    if (driver == null) {
                        status = 401;
                        reply = error("Unauthorized");
                    } else
                        reply = call(ex.getRequestMethod(), api.split("/"), in, driver);
                }
            }
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject call(String method, String[] p, JsonObject in, JsonObject driver) {
        String api = String.join("/", p);
        JsonObject reply = ok();
        if (method.equals("GET") && api.startsWith("order/app/list/")) {
            int last = Integer.parseInt(p[3]);
            JsonArray actions = new JsonArray();
            for (JsonElement a : data.getAsJsonArray("actions"))
                if (Integer.parseInt(text(a.getAsJsonObject(), "actionID")) > last)
                    actions.add(a);
            reply.add("actions", actions);
            reply.add("appTitles", data.get("appTitles"));
            reply.add("orders", data.get("orders"));
        } else if (method.equals("PUT") && api.equals("driver/act/status")) {
            driver.addProperty("status" + text(in, "onlineType"), text(in, "onlineStatus"));
            driver.addProperty("appVersion", text(in, "appVersion"));
            if (in.has("licencePlate"))
                driver.addProperty("licensePlate", text(in, "licencePlate"));
            driver.add("onlineObj", in.get("onlineObj"));
        } else if (p[0].equals("driver") && p.length == 2) {
            if (!p[1].equals(text(driver, "driverID")))
                return error("Unknown driver");
            if (method.equals("PUT"))
                driver.addProperty("pushToken", text(in, "pushToken"));
            else
                reply.add("driver", driver.deepCopy());
        } else if (method.equals("POST") && p[0].equals("order") && p[1].equals("accept") && p.length == 4) {
            JsonObject order = order(p[3]);
            if (order == null)
                return error("Order not found");
            // "1" accepts, "2" declines, "4" gives the order back
            String accept = text(in, "accept");
            String status = accept.equals("1") ? "1" : accept.equals("2") ? "3" : accept.equals("4") ? "0" : null;
            if (status == null)
                return error("Unknown answer");
            order.addProperty("orderStatus", status);
            for (String key : new String[]{"reason", "list", "last_ride"})
                if (in.has(key))
                    order.add(key, in.get(key));
        } else if (method.equals("PUT") && api.startsWith("order/multi/detail/") && p.length == 5) {
            JsonObject stop = stop(p[3], p[4]);
            if (stop == null)
                return error("Stop not found");
            stop.addProperty("arrivaltime", text(in, "arrivalTime"));
        } else if (method.equals("PUT") && api.startsWith("order/detail/") && p.length == 5) {
            JsonObject stop = stop(p[3], p[4]);
            if (stop == null)
                return error("Stop not found");
            for (String key : in.keySet())
                stop.add(key, in.get(key));
            stop.addProperty("dlock", "1");
            JsonObject order = order(p[3]);
            boolean allClosed = true;
            for (JsonElement s : order.getAsJsonArray("destinations"))
                allClosed &= text(s.getAsJsonObject(), "dlock").equals("1");
            if (allClosed)
                order.addProperty("orderStatus", "2");
        } else if (method.equals("POST") && api.startsWith("order/savepicture/") && p.length == 6) {
            JsonObject stop = stop(p[3], p[4]);
            if (stop == null)
                return error("Stop not found");
            if (!stop.has("pictures"))
                stop.add("pictures", new JsonObject());
            stop.getAsJsonObject("pictures").add(p[5], in.get("picture"));
        } else if (method.equals("PUT") && p[0].equals("notification") && p.length == 2) {
            in.addProperty("actionID", p[1]);
            notificationReplies.add(in);
        } else if (method.equals("POST") && api.equals("devicedata")) {
            deviceData.add(in);
        } else if (method.equals("POST") && api.equals("devicedata/monitor")) {
            monitor.add(in);
        } else
            return error("Unknown call " + method + " " + api);
        return reply;
    }

    private JsonObject auth(String authorization) {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] cred = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            JsonObject driver = driver("drNumber", cred[0]);
            if (driver != null && cred.length == 2 && cred[1].equals(text(driver, "deviceToken"))) {
                issueToken(driver);
                JsonObject auth = new JsonObject();
                for (String key : new String[]{"token", "expires", "simNr"})
                    auth.add(key, driver.get(key));
                JsonObject reply = ok();
                reply.add("auth", auth);
                return reply;
            }
        }
        return error("Unknown device");
    }

    private JsonObject register(JsonObject in) {
        JsonObject driver = driver("user", text(in, "user"));
        if (driver == null || !text(driver, "activationCode").equals(text(in, "activationCode")))
            return error("Invalid activation code");
        for (String key : new String[]{"deviceToken", "pushToken", "brand", "model", "osVersion"})
            driver.add(key, in.get(key));
        issueToken(driver);
        JsonObject reply = ok();
        JsonObject out = new JsonObject();
        for (String key : new String[]{"driverID", "drNumber", "drType", "drName", "departmID", "token", "expires", "simNr"})
            out.add(key, driver.get(key));
        reply.add("driver", out);
        return reply;
    }

    /** A new token, valid for an hour. */
    private void issueToken(JsonObject driver) {
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.HOUR, 1);
        driver.addProperty("token", UUID.randomUUID().toString());
        driver.addProperty("expires", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(expires.getTime()));
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("error", false);
        o.addProperty("message", "");
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("message", message);
        return o;
    }
}
