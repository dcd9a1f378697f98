/*
 * Stand-in for the order API server that network/URL.java names, which can't be had here:
 * a small working copy of its /api endpoints on 127.0.0.1, for running the app against in tests.
 * JDK (com.sun.net.httpserver) + Gson only; state lives in memory, loaded from a seed file and
 * changed for real by the calls.
 *
 * Seed file rules (stubs/orderapi/seed.json):
 *  - Dates: a string value whose key ends in "_at" or "_till" and reads "+Nm" or "-Nm" becomes
 *    load time plus/minus N minutes, written as ISO 8601 with offset in Europe/Moscow, e.g.
 *    "2026-12-18T10:15:30+03:00" (Gson's default Date adapter parses it). Any other string is
 *    kept as it is, so plain ISO dates work too. Dates the server sets (confirm, dispose,
 *    messages) use the same form.
 *  - A string starting with "{base}" gets it replaced by http://127.0.0.1:<port>.
 *  - Each order is "order_defaults" overlaid with the order's own keys. An order's "buddies"
 *    ([{id, items: [...]}]) are served only by /api/orders/{id}/buddies, not in the order JSON.
 *  - Users: login, password, api_user fields, "account" {id, type} and the "staff_members" /
 *    "logistics_staffs" arrays that POST /api/session returns beside api_user.
 *
 * Behaviour: every /api path but /api/session needs "Authorization: Token token=<live token>".
 * Couriers list only orders whose courier_id is their account id; staff list all orders
 * ("archive" is ignored, status[] filters). GET /client_signs/{id}.png and /avatars/*.png need no
 * token. Errors are {"error": "..."} with 401, 404, 405 or 422. PUT .../confirm: a courier sets
 * courier_confirmed_at; anyone else sets restaurant_confirmed_at and moves pending/draft to
 * confirm. POST .../dispose sets disposal_at and disposal_count + 1 (status unchanged). PUT
 * /orders/{id} with another courier_id clears courier_confirmed_at.
 */
package orderapi;

import static orderapi.OrderApiHttp.error;
import static orderapi.OrderApiHttp.first;
import static orderapi.OrderApiHttp.json;
import static orderapi.OrderApiHttp.object;
import static orderapi.OrderApiHttp.string;
import static orderapi.OrderApiHttp.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderApiServer {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
            .withZone(ZoneId.of("Europe/Moscow"));
    private static final Set<String> STATUSES =
            Set.of("draft", "pending", "confirm", "preparing", "prepared", "delivery", "complete", "undo");
    /** A 1x1 PNG, served for avatars and for seeded signatures that have no uploaded bytes. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final String base;
    private final List<JsonObject> users = new ArrayList<>();
    private final JsonArray restaurants;
    private final JsonArray couriers;
    private final JsonArray organizations;
    private final Map<Long, JsonObject> orders = new LinkedHashMap<>();
    private final Map<Long, JsonArray> buddies = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<Long, byte[]> clientSigns = new HashMap<>();
    private final List<JsonObject> stats = new ArrayList<>();
    private final List<JsonObject> positions = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private byte[] lastClientSign;
    private String lastLogoutGcmToken;
    private long nextMessageId = 1000;

    private OrderApiServer(int port, Path seedFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        JsonObject seed = prepare(JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)),
                null, Instant.now()).getAsJsonObject();
        seed.getAsJsonArray("users").forEach(u -> users.add(u.getAsJsonObject()));
        restaurants = seed.getAsJsonArray("restaurants");
        couriers = seed.getAsJsonArray("couriers");
        organizations = seed.getAsJsonArray("organizations");
        JsonObject defaults = seed.getAsJsonObject("order_defaults");
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject().deepCopy();
            defaults.entrySet().forEach(d -> {
                if (!order.has(d.getKey())) {
                    order.add(d.getKey(), d.getValue().deepCopy());
                }
            });
            JsonElement orderBuddies = order.remove("buddies");
            long id = order.get("id").getAsLong();
            buddies.put(id, orderBuddies != null && orderBuddies.isJsonArray() ? orderBuddies.getAsJsonArray() : new JsonArray());
            orders.put(id, order);
        }
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port (see getPort()). */
    public static OrderApiServer start(int port, Path seedFile) {
        try {
            OrderApiServer server = new OrderApiServer(port, seedFile);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Args: [port (8080)] [seed file (stubs/orderapi/seed.json)]. Blocks until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/orderapi/seed.json");
        OrderApiServer server = start(port, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("OrderApiServer listening on " + server.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---- read accessors for tests (copies) ----

    /** The order as the API serves it now, or null. */
    public synchronized JsonObject order(long id) {
        JsonObject o = orders.get(id);
        return o == null ? null : o.deepCopy();
    }

    /** Each POSTed stat: {"path", "api_user_id", "stat"}. */
    public synchronized List<JsonObject> stats() {
        return copies(stats);
    }

    /** Each POSTed position: {"courier_id", "api_user_id", "lat", "lon"}. */
    public synchronized List<JsonObject> positions() {
        return copies(positions);
    }

    /** Each message added through POST /api/orders/{id}/message, with its "order_id". */
    public synchronized List<JsonObject> messages() {
        return copies(messages);
    }

    /** The bytes of the last uploaded client sign, or null. */
    public synchronized byte[] lastClientSign() {
        return lastClientSign == null ? null : lastClientSign.clone();
    }

    /** The gcm_token query value of the last DELETE /api/session, or null. */
    public synchronized String lastLogoutGcmToken() {
        return lastLogoutGcmToken;
    }

    /** The gcm_token last PUT to /api/api_user by the user with this login, or null. */
    public synchronized String gcmToken(String login) {
        for (JsonObject u : users) {
            if (u.get("login").getAsString().equalsIgnoreCase(login)) {
                return string(u, "gcm_token");
            }
        }
        return null;
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        list.forEach(o -> out.add(o.deepCopy()));
        return out;
    }

    // ---- seed loading ----

    private JsonElement prepare(JsonElement e, String key, Instant now) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(en -> out.add(en.getKey(), prepare(en.getValue(), en.getKey(), now)));
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            e.getAsJsonArray().forEach(item -> out.add(prepare(item, key, now)));
            return out;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (key != null && (key.endsWith("_at") || key.endsWith("_till")) && s.matches("[+-]\\d+m")) {
                return new JsonPrimitive(ISO.format(now.plus(Long.parseLong(s.substring(0, s.length() - 1)), ChronoUnit.MINUTES)));
            }
            if (s.startsWith("{base}")) {
                return new JsonPrimitive(base + s.substring("{base}".length()));
            }
        }
        return e;
    }

    private static String now() {
        return ISO.format(Instant.now());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            OrderApiHttp.Reply reply;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (this) {
                    reply = route(ex, body);
                }
            } catch (RuntimeException e) {
                reply = error(500, String.valueOf(e));
            }
            if (reply.type() != null) {
                ex.getResponseHeaders().set("Content-Type", reply.type());
            }
            boolean empty = reply.body() == null || reply.body().length == 0;
            ex.sendResponseHeaders(reply.code(), empty ? -1 : reply.body().length);
            if (!empty) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private OrderApiHttp.Reply route(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, List<String>> query = OrderApiHttp.decodeForm(ex.getRequestURI().getRawQuery());

        if (p.length == 2 && p[0].equals("client_signs") && method.equals("GET") && p[1].endsWith(".png")) {
            JsonObject order = orders.get(parseId(p[1].substring(0, p[1].length() - 4)));
            byte[] png = order == null ? null : clientSigns.get(order.get("id").getAsLong());
            if (png == null && order != null && string(order, "client_sign") != null) {
                png = PNG;
            }
            return png == null ? error(404, "not found") : new OrderApiHttp.Reply(200, "image/png", png);
        }
        if (p.length == 2 && p[0].equals("avatars") && method.equals("GET")) {
            return new OrderApiHttp.Reply(200, "image/png", PNG);
        }
        if (p.length < 2 || !p[0].equals("api")) {
            return error(404, "not found");
        }
        if (p.length == 2 && p[1].equals("session")) {
            if (method.equals("POST")) {
                return login(ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
            if (!method.equals("DELETE")) {
                return error(405, "method not allowed");
            }
        } else if (!known(p)) {
            return error(404, "not found");
        }

        String token = OrderApiHttp.token(ex.getRequestHeaders().getFirst("Authorization"));
        JsonObject user = token == null ? null : sessions.get(token);
        if (user == null) {
            return error(401, "Требуется авторизация");
        }
        // e.g. "PUT orders/{id}/confirm", "POST api_user/stat"
        String route = method + " " + String.join("/", Arrays.copyOfRange(p, 1, p.length)).replaceAll("\\d+", "{id}");
        switch (route) {
            case "DELETE session":
                sessions.remove(token);
                lastLogoutGcmToken = first(query, "gcm_token");
                if (lastLogoutGcmToken != null && lastLogoutGcmToken.equals(string(user, "gcm_token"))) {
                    user.add("gcm_token", JsonNull.INSTANCE);
                }
                return json(200, new JsonObject());
            case "GET orders":
                return listOrders(user, query);
            case "GET couriers":
                return wrap("couriers", couriers.deepCopy());
            case "GET restaurants":
                return wrap("restaurants", restaurants.deepCopy());
            case "GET organizations":
                return wrap("organizations", organizations.deepCopy());
            case "PUT api_user": {
                JsonObject apiUser = object(OrderApiHttp.jsonBody(body), "api_user");
                if (apiUser == null || !apiUser.has("gcm_token")) {
                    return error(422, "api_user.gcm_token is required");
                }
                user.add("gcm_token", apiUser.get("gcm_token"));
                return new OrderApiHttp.Reply(204, null, null);
            }
            case "POST api_user/stat":
                return stat(user, ex.getRequestURI().getPath(), body);
            case "POST couriers/{id}/stat":
                return stat(user, ex.getRequestURI().getPath(), body);
            case "POST couriers/{id}/position":
                return position(user, parseId(p[2]), body);
            default:
                break;
        }
        if (!p[1].equals("orders") || p.length < 3) {
            return error(405, "method not allowed");
        }
        JsonObject order = orders.get(parseId(p[2]));
        if (order == null) {
            return error(404, "Заказ не найден");
        }
        switch (route) {
            case "GET orders/{id}":
                return wrap("order", order.deepCopy());
            case "GET orders/{id}/buddies":
                return buddiesOf(order);
            case "PUT orders/{id}":
                return assignCourier(order, body);
            case "PUT orders/{id}/confirm":
                if ("courier".equals(accountType(user))) {
                    order.addProperty("courier_confirmed_at", now());
                } else {
                    order.addProperty("restaurant_confirmed_at", now());
                    String status = string(order, "status");
                    if ("pending".equals(status) || "draft".equals(status)) {
                        order.addProperty("status", "confirm");
                    }
                }
                return wrap("order", order.deepCopy());
            case "PUT orders/{id}/status":
                return changeStatus(order, query);
            case "POST orders/{id}/dispose":
                order.addProperty("disposal_at", now());
                JsonElement count = order.get("disposal_count");
                order.addProperty("disposal_count", count == null || count.isJsonNull() ? 1 : count.getAsInt() + 1);
                return wrap("order", order.deepCopy());
            case "PUT orders/{id}/place_outsource":
            case "PUT orders/{id}/cancel_outsource": {
                JsonObject external = object(order, "external_delivery");
                if (external == null) {
                    return error(422, "У заказа нет внешней доставки");
                }
                boolean place = p[3].equals("place_outsource");
                external.addProperty("active", place);
                external.addProperty("status", place ? "claim_created" : "canceled");
                return wrap("order", order.deepCopy());
            }
            case "POST orders/{id}/client_sign":
                return clientSign(order, ex.getRequestHeaders().getFirst("Content-Type"), body);
            case "POST orders/{id}/message":
                return message(user, order, body);
            default:
                return error(405, "method not allowed");
        }
    }

    private static boolean known(String[] p) {
        String path = String.join("/", p);
        return path.matches("api/(orders|couriers|restaurants|organizations|api_user|api_user/stat)")
                || path.matches("api/orders/\\d+(/(buddies|confirm|status|dispose|place_outsource|cancel_outsource|client_sign|message))?")
                || path.matches("api/couriers/\\d+/(position|stat)");
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- users and sessions ----

    /** Credentials are read from the body alone (form or JSON), never from the URL's query. */
    private OrderApiHttp.Reply login(String contentType, byte[] body) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JsonObject o = OrderApiHttp.jsonBody(body);
            JsonObject creds = object(o, "api_user") != null ? object(o, "api_user") : o;
            if (string(creds, "login") != null) {
                params.put("login", List.of(string(creds, "login")));
                params.put("password", List.of(String.valueOf(string(creds, "password"))));
            }
        } else if (!text.isEmpty()) {
            params.putAll(OrderApiHttp.decodeForm(text));
        }
        String login = first(params, "login");
        String password = first(params, "password");
        for (JsonObject u : users) {
            if (login != null && password != null && u.get("login").getAsString().equalsIgnoreCase(login.trim())
                    && u.get("password").getAsString().equals(password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, u);
                JsonObject apiUser = new JsonObject();
                for (String key : new String[]{"id", "name", "login", "avatar", "account", "gcm_token"}) {
                    apiUser.add(key, u.has(key) ? u.get(key).deepCopy() : JsonNull.INSTANCE);
                }
                JsonObject meta = new JsonObject();
                meta.addProperty("token", token);
                JsonObject root = new JsonObject();
                root.add("api_user", apiUser);
                root.add("staff_members", u.has("staff_members") ? u.get("staff_members").deepCopy() : new JsonArray());
                root.add("logistics_staffs", u.has("logistics_staffs") ? u.get("logistics_staffs").deepCopy() : new JsonArray());
                root.add("meta", meta);
                return json(200, root);
            }
        }
        return error(401, "Неверный логин или пароль");
    }

    private static String accountType(JsonObject user) {
        return user.getAsJsonObject("account").get("type").getAsString();
    }

    private static long accountId(JsonObject user) {
        return user.getAsJsonObject("account").get("id").getAsLong();
    }

    // ---- orders ----

    private OrderApiHttp.Reply listOrders(JsonObject user, Map<String, List<String>> query) {
        List<String> statuses = new ArrayList<>(query.getOrDefault("status[]", List.of()));
        statuses.addAll(query.getOrDefault("status", List.of()));
        boolean courier = "courier".equals(accountType(user));
        List<JsonObject> visible = new ArrayList<>();
        for (JsonObject o : orders.values()) {
            JsonElement courierId = o.get("courier_id");
            if (!statuses.isEmpty() && !statuses.contains(string(o, "status"))) {
                continue;
            }
            if (courier && (courierId == null || courierId.isJsonNull() || courierId.getAsLong() != accountId(user))) {
                continue;
            }
            visible.add(o);
        }
        String perPage = first(query, "per_page");
        if (perPage != null && perPage.matches("\\d+") && Integer.parseInt(perPage) > 0) {
            int size = Integer.parseInt(perPage);
            String pageText = first(query, "page");
            int page = pageText != null && pageText.matches("\\d+") ? Math.max(1, Integer.parseInt(pageText)) : 1;
            int from = Math.min(visible.size(), (page - 1) * size);
            visible = visible.subList(from, Math.min(visible.size(), from + size));
        }
        JsonArray out = new JsonArray();
        visible.forEach(o -> out.add(o.deepCopy()));
        return wrap("orders", out);
    }

    private OrderApiHttp.Reply buddiesOf(JsonObject order) {
        JsonArray items = new JsonArray();
        JsonArray ids = new JsonArray();
        for (JsonElement b : buddies.get(order.get("id").getAsLong())) {
            JsonObject buddy = b.getAsJsonObject();
            JsonObject idOnly = new JsonObject();
            idOnly.add("id", buddy.get("id"));
            ids.add(idOnly);
            JsonArray buddyItems = buddy.has("items") ? buddy.getAsJsonArray("items") : new JsonArray();
            for (JsonElement item : buddyItems) {
                JsonObject copy = item.getAsJsonObject().deepCopy();
                copy.add("buddy_id", buddy.get("id"));
                items.add(copy);
            }
        }
        JsonObject root = new JsonObject();
        root.add("order_items", items);
        root.add("order_buddies", ids);
        return json(200, root);
    }

    private OrderApiHttp.Reply assignCourier(JsonObject order, byte[] body) {
        JsonObject change = object(OrderApiHttp.jsonBody(body), "order");
        if (change == null || !change.has("courier_id")) {
            return error(422, "order.courier_id is required");
        }
        JsonElement courierId = change.get("courier_id");
        if (!courierId.isJsonNull()) {
            boolean exists = false;
            for (JsonElement c : couriers) {
                exists |= c.getAsJsonObject().get("id").getAsLong() == courierId.getAsLong();
            }
            if (!exists) {
                return error(422, "Курьер не найден");
            }
        }
        if (!courierId.equals(order.get("courier_id"))) {
            order.add("courier_confirmed_at", JsonNull.INSTANCE);
        }
        order.add("courier_id", courierId);
        return wrap("order", order.deepCopy());
    }

    private OrderApiHttp.Reply changeStatus(JsonObject order, Map<String, List<String>> query) {
        String status = first(query, "status");
        if (status == null || !STATUSES.contains(status)) {
            return error(422, "Неизвестный статус: " + status);
        }
        order.addProperty("status", status);
        if (status.equals("undo")) {
            order.addProperty("cancel_reason", OrderApiHttp.valueOrNull(first(query, "cancel_reason")));
            order.addProperty("cancel_reason_comment", OrderApiHttp.valueOrNull(first(query, "cancel_reason_comment")));
        }
        return wrap("order", order.deepCopy());
    }

    private OrderApiHttp.Reply clientSign(JsonObject order, String contentType, byte[] body) {
        byte[] png = OrderApiHttp.multipartPart(contentType, body, "order[client_sign]");
        if (png == null) {
            return error(422, "order[client_sign] is required");
        }
        long id = order.get("id").getAsLong();
        clientSigns.put(id, png);
        lastClientSign = png;
        order.addProperty("client_sign", base + "/client_signs/" + id + ".png");
        return wrap("order", order.deepCopy());
    }

    private OrderApiHttp.Reply message(JsonObject user, JsonObject order, byte[] body) {
        JsonObject o = OrderApiHttp.jsonBody(body);
        String category = string(o, "category") != null ? string(o, "category") : string(object(o, "message"), "category");
        if (category == null) {
            return error(422, "category is required");
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", nextMessageId++);
        m.addProperty("category", category);
        m.addProperty("message", category.equals("courier_restaurant_arriving")
                ? "Курьер подъезжает к ресторану" : "Сообщение: " + category);
        m.add("api_user_id", user.get("id"));
        m.addProperty("created_at", now());
        if (!order.has("messages") || !order.get("messages").isJsonArray()) {
            order.add("messages", new JsonArray());
        }
        order.getAsJsonArray("messages").add(m);
        JsonObject logged = m.deepCopy();
        logged.add("order_id", order.get("id"));
        messages.add(logged);
        return wrap("order", order.deepCopy());
    }

    // ---- couriers and stats ----

    private OrderApiHttp.Reply position(JsonObject user, long courierId, byte[] body) {
        JsonObject courier = object(OrderApiHttp.jsonBody(body), "courier");
        JsonObject entry = new JsonObject();
        entry.addProperty("courier_id", courierId);
        entry.add("api_user_id", user.get("id"));
        entry.add("lat", courier != null && courier.has("lat") ? courier.get("lat") : JsonNull.INSTANCE);
        entry.add("lon", courier != null && courier.has("lon") ? courier.get("lon") : JsonNull.INSTANCE);
        positions.add(entry);
        return json(200, new JsonObject());
    }

    private OrderApiHttp.Reply stat(JsonObject user, String path, byte[] body) {
        JsonObject o = OrderApiHttp.jsonBody(body);
        JsonObject entry = new JsonObject();
        entry.addProperty("path", path);
        entry.add("api_user_id", user.get("id"));
        entry.add("stat", o != null && o.has("stat") ? o.get("stat") : JsonNull.INSTANCE);
        stats.add(entry);
        return json(200, new JsonObject());
    }
}
