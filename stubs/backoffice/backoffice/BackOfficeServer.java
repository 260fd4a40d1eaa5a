/*
 * A stand-in for the app's back office server, because the real one can't be had. It serves the
 * app's API on 127.0.0.1 from its data file (stubs/backoffice/data.json) and keeps what the app
 * sends in memory:
 * - POST session/open {"login","password"}: signs in a user of the data file; answers
 *   {"data":{"sessionKey","userId","companyId","companies":[..]}}. Every other request carries the
 *   key in the "SessionKey" header (or a sessionId/sessionKey parameter), else it gets 401.
 * - POST session/company {"companyId"}: the session works in that location from then on;
 *   POST session/switch {"employeeId"}; POST common/device/validate: the company's time zone.
 * - GET <path>?version=N&page=P: the entities kept under the path that changed after version N,
 *   {"data":{"page","numberOfPages","version","inserted":[..],"updated":[..]}}, pageSize a page.
 * - POST/PUT <path> {"inserted":[..],"updated":[..]}: stores them (new ids for inserted ones);
 *   answers {"data":{"map":[{"key":mobileId,"value":id}]}}; a later GET returns them.
 * - The data file's "routes" name the collection a path reads or writes, "list" paths (searches,
 *   ".../get") that answer {"data":[..]} filtered by their parameters, and the parameter filters;
 *   "exact" paths (v1/customer/search/exact) answer {"data":{"data":[..]}}, the entities (at most
 *   maxResults) of which some filtered field equals its parameter, as a duplicate check asks.
 * Entities are kept per location, except the data file's shared collections.
 * - GET/HEAD updates/<config>.json: the data file's "updates" (an entry per app config:
 *   versionCode, versionName, fileName), when it has the config; updates/<fileName>: that file of
 *   the updates folder beside the data file. No session is needed for either.
 * - POST files/upload (multipart): keeps the file part under its file name; answers {"isSuccess"}.
 * - POST v1/order/shipping {"orders":[ids],"shippingStatusId","deliveryEmployeeId",..}: sets the
 *   given shipping fields on the orders; answers {"data":[orders with their externalMappings]}, an
 *   order that isn't there as {"id","error"}.
 * - POST common/messages {"customerId","startDt","endDt","lastN"}: {"data":{"conversation":[..],
 *   "messages":[..]}}, the last N messages changed in the time span; POST common/sendmessage
 *   {"customerId","text","media"}: keeps the message in the customer's conversation;
 *   answers {"data":{"isMessageSent"}} ("error" when the customer has no conversation).
 * - POST reports/shiftreport {"shiftStartDate","shiftEndDate"}: {"data":[{"employeeId",
 *   "transactionsNumber","productsTotal",..,"workingMinutes","workingPay"}]}, each employee's
 *   figures for the span, computed from the orders, payments, tips and time clocks kept;
 *   POST reports/tipoff {"employeeId","tips","shiftStartDate","shiftEndDate"}: keeps the tip-off,
 *   which the shift report's tipOffAmount counts.
 * - POST v1/pos/delivery/calculate/time {order}: the pickup (or delivery) times that the
 *   location's hours allow for a preparable order type, every 15 minutes from a quarter hour
 *   after now, for the next 7 days: {"data":{"dates":[{"date","times":[{"pickupTime",
 *   "processingStartTime","processingEndTime"}]}]}}; POST pos/delivery/validate {order}:
 *   {"data":{"time"}}, the order's shippingDate while it is still one of those times.
 *
 * Start: java -cp <test classes>:<gson jar> backoffice.BackOfficeServer [port] [data file]; the
 * app's END_POINT_DOMAIN_KEY setting then names http://127.0.0.1:<port>/.
 */
package backoffice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackOfficeServer {
    public static final String DEFAULT_DATA_FILE = "stubs/backoffice/data.json";
    public static final int DEFAULT_PORT = 8765;

    private static final String SHARED_SCOPE = "shared";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** The order fields that v1/order/shipping sets. */
    private static final String[] SHIPPING_FIELDS = {"shippingStatusId", "shippingDate", "deliveryProviderId", "deliveryEmployeeId"};
    private static final int ENTITY_TYPE_ORDERS = 14;
    /** Pickup times: a slot's minutes (also the kitchen's time before it) and the days offered. */
    private static final int SLOT_MINUTES = 15;
    private static final int DELIVERY_DAYS = 7;
    private static final String[] WEEK_DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    /** One stored entity: its JSON and the versions at which it was inserted and last changed. */
    static class Entity {
        JsonObject json;
        long insertedVersion;
        long version;

        Entity(JsonObject json, long version) {
            this.json = json;
            this.insertedVersion = version;
            this.version = version;
        }
    }

    static class Session {
        int userId;
        int companyId;
    }

    private final JsonObject mData;
    private final JsonObject mRoutes;
    private final List<String> mSharedCollections = new ArrayList<>();
    private final int mPageSize;
    private final Map<String, Map<String, List<Entity>>> mStore = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final File mUpdatesDir;
    /** Uploaded files ("uploads/<companyId>/<name>") and messages' media ("media/<messageId>/<name>"). */
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private long mVersion = 0;
    private int mLastId = 1000;
    private HttpServer mServer;

    public BackOfficeServer(File dataFile) throws IOException {
        mData = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        mRoutes = mData.has("routes") ? mData.getAsJsonObject("routes") : new JsonObject();
        mPageSize = mData.has("pageSize") ? mData.get("pageSize").getAsInt() : 100;
        mUpdatesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "updates");
        for (JsonElement name : mData.getAsJsonArray("sharedCollections")) {
            mSharedCollections.add(name.getAsString());
        }
        loadEntities(SHARED_SCOPE, mData.getAsJsonObject("shared"));
        JsonObject locations = mData.getAsJsonObject("locations");
        for (String companyId : locations.keySet()) {
            loadEntities(companyId, locations.getAsJsonObject(companyId));
        }
    }

    private void loadEntities(String scope, JsonObject collections) {
        for (String collection : collections.keySet()) {
            List<Entity> list = getCollection(scope, collection);
            for (JsonElement element : collections.getAsJsonArray(collection)) {
                JsonObject json = element.getAsJsonObject().deepCopy();
                if (!json.has("id")) {
                    json.addProperty("id", ++mLastId);
                }
                mLastId = Math.max(mLastId, json.get("id").getAsInt());
                list.add(new Entity(json, ++mVersion));
            }
        }
    }

    public synchronized void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** A file that the app uploaded for the location, or null. */
    public synchronized byte[] getUploadedFile(int companyId, String name) {
        return mFiles.get("uploads/" + companyId + "/" + name);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackOfficeServer server = new BackOfficeServer(new File(args.length > 1 ? args[1] : DEFAULT_DATA_FILE));
        server.start(port);
        System.out.println("Back office listening on " + server.getBaseUrl());
    }

    // Request handling

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").replaceAll("/+", "/");
            byte[] file = readFile(path);
            if (file != null) {
                send(exchange, 200, "application/octet-stream", file);
                return;
            }
            byte[] body = readBody(exchange);
            JsonObject params = readParams(exchange, body);
            synchronized (this) {
                answer = route(exchange, path, params, body);
            }
            if (answer == null) {
                status = 404;
                answer = message("Not found: " + path);
            }
        } catch (HttpError e) {
            status = e.mStatus;
            answer = message(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = message(String.valueOf(e));
        }
        send(exchange, status, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The answer; a HEAD request gets its headers only. */
    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    /**
     * The files that go out as they are, to anyone: an update package of the updates folder and
     * the media of a message; null for any other path.
     */
    private byte[] readFile(String path) throws IOException {
        String name = path.startsWith("updates/") ? path.substring("updates/".length()) : null;
        if (name != null && !name.endsWith(".json") && !name.contains("/") && !name.startsWith(".")
                && new File(mUpdatesDir, name).isFile()) {
            return Files.readAllBytes(new File(mUpdatesDir, name).toPath());
        }
        synchronized (this) {
            return path.startsWith("files/media/") ? mFiles.get(path.substring("files/".length())) : null;
        }
    }

    static class HttpError extends RuntimeException {
        final int mStatus;

        HttpError(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    private static JsonObject message(String text) {
        JsonObject result = new JsonObject();
        result.addProperty("message", text);
        return result;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject result = new JsonObject();
        result.add("data", data);
        return result;
    }

    /**
     * The query parameters and the fields of a JSON object body, together; a JSON array body
     * (a list of ids) is the "ids" parameter.
     */
    private static JsonObject readParams(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject params = new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int index = pair.indexOf('=');
                String name = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
                String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                params.addProperty(name, value);
            }
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            for (String name : json.keySet()) {
                params.add(name, json.get(name));
            }
        } else if (text.startsWith("[")) {
            params.add("ids", JsonParser.parseString(text));
        }
        return params;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int read; (read = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, read);
            }
        }
        return buffer.toByteArray();
    }

    private JsonObject route(HttpExchange exchange, String path, JsonObject params, byte[] body) {
        switch (path) {
            case "session/open":
                return openSession(params);
            case "ping":
                return data(new JsonObject());
            default:
                break;
        }
        if (path.startsWith("updates/")) {
            return updateInfo(path.substring("updates/".length()));
        }

        Session session = authenticate(exchange, params);
        switch (path) {
            case "session/company":
                return selectCompany(session, exchange, params);
            case "session/switch":
                session.userId = intParam(params, "employeeId", session.userId);
                return data(new JsonObject());
            case "common/device/validate":
                return validateDevice(session);
            case "files/upload":
                return upload(session, exchange, body);
            case "v1/order/shipping":
                return updateShipping(session, params);
            case "common/messages":
                return messages(session, params);
            case "common/sendmessage":
                return sendMessage(session, params);
            case "reports/shiftreport":
                return shiftReport(session, params);
            case "reports/tipoff":
                getCollection(scopeOf(session, path), path).add(new Entity(params, ++mVersion));
                return data(new JsonObject());
            case "v1/pos/delivery/calculate/time":
                return deliveryDates(session, params);
            case "pos/delivery/validate":
                return validateDelivery(session, params);
            default:
                break;
        }

        JsonObject route = mRoutes.has(path) ? mRoutes.getAsJsonObject(path) : new JsonObject();
        String collection = route.has("collection") ? route.get("collection").getAsString() : path;
        String kind = params.has("inserted") || params.has("updated") ? "store"
                : route.has("kind") ? route.get("kind").getAsString() : "standard";
        JsonObject filters = route.has("filters") ? route.getAsJsonObject("filters") : new JsonObject();
        // A filter on the signed-in employee that the request leaves out takes the session's one
        if (filters.has("employeeId") && !params.has("employeeId")) {
            params.addProperty("employeeId", session.userId);
        }
        List<Entity> entities = getCollection(scopeOf(session, collection), collection);

        switch (kind) {
            case "store":
                return store(entities, params);
            case "list":
                return data(toArray(filter(entities, params, filters, false)));
            case "exact":
                return exactSearch(entities, params, filters);
            case "standard":
                return changesAfterVersion(filter(entities, params, filters, true), params);
            default:
                return null;
        }
    }

    // Sessions

    private JsonObject openSession(JsonObject params) {
        String login = stringParam(params, "login", stringParam(params, "email", stringParam(params, "username", null)));
        String password = stringParam(params, "password", null);
        for (JsonElement element : mData.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("login").getAsString().equalsIgnoreCase(String.valueOf(login))
                    && user.get("password").getAsString().equals(password)) {
                Session session = new Session();
                session.userId = user.get("employeeId").getAsInt();
                JsonArray companyIds = user.getAsJsonArray("companyIds");
                session.companyId = companyIds.get(0).getAsInt();
                String key = UUID.randomUUID().toString().replace("-", "");
                mSessions.put(key, session);

                JsonObject result = sessionJson(key, session);
                JsonArray companies = new JsonArray();
                for (JsonElement companyId : companyIds) {
                    companies.add(findCompany(companyId.getAsInt()));
                }
                result.add("companies", companies);
                return data(result);
            }
        }
        throw new HttpError(401, "Wrong login or password");
    }

    private Session authenticate(HttpExchange exchange, JsonObject params) {
        String key = exchange.getRequestHeaders().getFirst("SessionKey");
        if (key == null) {
            key = stringParam(params, "sessionKey", stringParam(params, "sessionId", null));
        }
        Session session = key != null ? mSessions.get(key) : null;
        if (session == null) {
            throw new HttpError(401, "Session is not valid");
        }
        return session;
    }

    private JsonObject selectCompany(Session session, HttpExchange exchange, JsonObject params) {
        int companyId = intParam(params, "companyId", session.companyId);
        if (findCompany(companyId) == null) {
            throw new HttpError(400, "Unknown company " + companyId);
        }
        session.companyId = companyId;
        String key = exchange.getRequestHeaders().getFirst("SessionKey");
        return data(sessionJson(key != null ? key : stringParam(params, "sessionKey", null), session));
    }

    private static JsonObject sessionJson(String key, Session session) {
        JsonObject result = new JsonObject();
        result.addProperty("sessionKey", key);
        result.addProperty("userId", session.userId);
        result.addProperty("companyId", session.companyId);
        return result;
    }

    private JsonObject findCompany(int companyId) {
        for (Entity entity : getCollection(SHARED_SCOPE, "locations")) {
            if (entity.json.get("id").getAsInt() == companyId) {
                return entity.json;
            }
        }
        return null;
    }

    private JsonObject validateDevice(Session session) {
        JsonObject company = findCompany(session.companyId);
        JsonObject result = new JsonObject();
        result.addProperty("companyTimeZone", company != null && company.has("timeZone") ? company.get("timeZone").getAsString() : "UTC");
        result.addProperty("companyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return data(result);
    }

    // Entities

    private String scopeOf(Session session, String collection) {
        return mSharedCollections.contains(collection) ? SHARED_SCOPE : String.valueOf(session.companyId);
    }

    private List<Entity> getCollection(String scope, String collection) {
        return mStore.computeIfAbsent(scope, s -> new LinkedHashMap<>()).computeIfAbsent(collection, c -> new ArrayList<>());
    }

    /**
     * The entities that match the request: a filter maps a parameter to a field (a list parameter
     * matches any of its values; the field "*" searches all text fields); in a list or search, other parameters that name a field of an
     * entity must equal it too (not for the standard GETs, whose parameters are paging and
     * options).
     */
    private static List<Entity> filter(List<Entity> entities, JsonObject params, JsonObject filters, boolean standard) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            boolean matches = true;
            for (String name : params.keySet()) {
                if (name.equals("page") || name.equals("version")) {
                    continue;
                }
                String field = filters.has(name) ? filters.get(name).getAsString() : standard ? null : name;
                if (field == null || !field.equals("*") && !entity.json.has(field)) {
                    continue;
                }
                matches &= field.equals("*") ? textMatches(params.get(name), entity.json)
                        : valueMatches(params.get(name), entity.json.get(field));
            }
            if (matches) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * An exact search: the entities (at most maxResults) of which some field that a filter names
     * equals its parameter, as {"data":{"data":[..]}}.
     */
    private static JsonObject exactSearch(List<Entity> entities, JsonObject params, JsonObject filters) {
        JsonArray found = new JsonArray();
        int maxResults = intParam(params, "maxResults", entities.size());
        for (Entity entity : entities) {
            for (String name : filters.keySet()) {
                JsonElement value = entity.json.get(filters.get(name).getAsString());
                if (found.size() < maxResults && params.has(name) && !params.get(name).isJsonNull() && value != null
                        && valueMatches(params.get(name), value)) {
                    found.add(entity.json);
                    break;
                }
            }
        }
        return data(data(found));
    }

    /**
     * A text search ("*" filter): some text field of the entity contains the text.
     */
    private static boolean textMatches(JsonElement text, JsonObject entity) {
        if (text == null || text.isJsonNull() || !text.isJsonPrimitive()) {
            return true;
        }
        String wanted = text.getAsString().toLowerCase(Locale.ROOT);
        for (String field : entity.keySet()) {
            JsonElement value = entity.get(field);
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    && value.getAsString().toLowerCase(Locale.ROOT).contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    private static boolean valueMatches(JsonElement wanted, JsonElement value) {
        if (wanted == null || wanted.isJsonNull()) {
            return true;
        }
        if (wanted.isJsonArray()) {
            for (JsonElement item : wanted.getAsJsonArray()) {
                if (valueMatches(item, value)) {
                    return true;
                }
            }
            return false;
        }
        if (value.isJsonNull() || !wanted.isJsonPrimitive() || !value.isJsonPrimitive()) {
            return false;
        }
        try {
            return wanted.getAsDouble() == value.getAsDouble();
        } catch (NumberFormatException e) {
            return wanted.getAsString().equalsIgnoreCase(value.getAsString());
        }
    }

    /**
     * The entities changed after the asked version, a page at a time: those inserted after it in
     * "inserted", the others in "updated".
     */
    private JsonObject changesAfterVersion(List<Entity> entities, JsonObject params) {
        long version = longParam(params, "version", 0);
        int page = intParam(params, "page", 0);
        List<Entity> changed = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.version > version) {
                changed.add(entity);
            }
        }
        changed.sort((a, b) -> Long.compare(a.version, b.version));
        int numberOfPages = Math.max(1, (changed.size() + mPageSize - 1) / mPageSize);
        JsonArray inserted = new JsonArray();
        JsonArray updated = new JsonArray();
        for (Entity entity : changed.subList(Math.min(changed.size(), page * mPageSize), Math.min(changed.size(), (page + 1) * mPageSize))) {
            (entity.insertedVersion > version ? inserted : updated).add(entity.json);
        }
        JsonObject result = new JsonObject();
        result.addProperty("page", page);
        result.addProperty("numberOfPages", numberOfPages);
        result.addProperty("version", mVersion);
        result.add("inserted", inserted);
        result.add("updated", updated);
        return data(result);
    }

    /**
     * Stores the inserted entities under new ids and the fields of the updated ones over the
     * stored copies;
     * answers the new ids by mobile id.
     */
    private JsonObject store(List<Entity> entities, JsonObject params) {
        JsonArray map = new JsonArray();
        for (String node : new String[]{"inserted", "updated"}) {
            if (!params.has(node) || !params.get(node).isJsonArray()) {
                continue;
            }
            for (JsonElement element : params.getAsJsonArray(node)) {
                JsonObject json = element.getAsJsonObject();
                // The device's own sync state isn't part of the entity
                json.remove("isInserted");
                json.remove("isUpdated");
                json.remove("inMemoryIdentifier");
                Entity stored = findStored(entities, json);
                if (stored == null) {
                    if (!json.has("id") || json.get("id").isJsonNull() || json.get("id").getAsInt() <= 0 || node.equals("inserted")) {
                        json.addProperty("id", ++mLastId);
                    }
                    entities.add(new Entity(json, ++mVersion));
                } else {
                    for (String field : json.keySet()) {
                        if (!field.equals("id")) {
                            stored.json.add(field, json.get(field));
                        }
                    }
                    json = stored.json;
                    stored.version = ++mVersion;
                }
                if (json.has("mobileId") && !json.get("mobileId").isJsonNull()) {
                    JsonObject pair = new JsonObject();
                    pair.add("key", json.get("mobileId"));
                    pair.add("value", json.get("id"));
                    map.add(pair);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("map", map);
        return data(result);
    }

    private static Entity findStored(List<Entity> entities, JsonObject json) {
        boolean hasId = json.has("id") && !json.get("id").isJsonNull() && json.get("id").getAsInt() > 0;
        for (Entity entity : entities) {
            if (hasId ? sameValue(json, entity.json, "id") : sameValue(json, entity.json, "mobileId")) {
                return entity;
            }
        }
        return null;
    }

    private static boolean sameValue(JsonObject a, JsonObject b, String field) {
        JsonElement x = a.get(field);
        JsonElement y = b.get(field);
        return x != null && y != null && !x.isJsonNull() && !y.isJsonNull() && x.getAsString().equals(y.getAsString());
    }

    private static JsonArray toArray(List<Entity> entities) {
        JsonArray array = new JsonArray();
        for (Entity entity : entities) {
            array.add(entity.json);
        }
        return array;
    }

    // Updates, files, shipping and messages

    /** updates/<config>.json: the update info of every config, when the data file has the config. */
    private JsonObject updateInfo(String name) {
        JsonObject updates = mData.has("updates") ? mData.getAsJsonObject("updates") : new JsonObject();
        return name.endsWith(".json") && updates.has(name.substring(0, name.length() - ".json".length())) ? updates : null;
    }

    /**
     * Keeps the file part of a multipart body (the part header names it: "filename=") as the
     * location's uploaded file.
     */
    private JsonObject upload(Session session, HttpExchange exchange, byte[] body) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int index = type.indexOf("boundary=");
        String boundary = "--" + (index < 0 ? "" : type.substring(index + "boundary=".length()).replace("\"", "").trim());
        // One char a byte, so that positions in the text are positions in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = index < 0 ? -1 : text.indexOf(boundary);
        int content = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        int end = content < 0 ? -1 : text.indexOf("\r\n" + boundary, content + 4);
        Matcher name = Pattern.compile("filename=\"?([^\";\r\n]+)").matcher(end < 0 ? "" : text.substring(start, content));
        JsonObject result = new JsonObject();
        result.addProperty("isSuccess", name.find());
        if (!result.get("isSuccess").getAsBoolean()) {
            result.addProperty("message", "No file in the request");
            return result;
        }
        mFiles.put("uploads/" + session.companyId + "/" + name.group(1), Arrays.copyOfRange(body, content + 4, end));
        return result;
    }

    private JsonObject updateShipping(Session session, JsonObject params) {
        if (!params.has("orders") || !params.get("orders").isJsonArray()) {
            throw new HttpError(400, "No orders");
        }
        List<Entity> orders = getCollection(scopeOf(session, "orders"), "orders");
        List<Entity> mappings = getCollection(scopeOf(session, "common/externalMappings"), "common/externalMappings");
        JsonArray result = new JsonArray();
        for (JsonElement id : params.getAsJsonArray("orders")) {
            JsonObject answer = null;
            for (Entity order : orders) {
                if (!valueMatches(id, order.json.get("id"))) {
                    continue;
                }
                for (String field : SHIPPING_FIELDS) {
                    if (params.has(field)) {
                        order.json.add(field, params.get(field));
                    }
                }
                order.version = ++mVersion;
                answer = order.json.deepCopy();
                JsonArray orderMappings = new JsonArray();
                for (Entity mapping : mappings) {
                    if (mapping.json.has("entityId") && valueMatches(id, mapping.json.get("entityId"))
                            && mapping.json.has("entityType") && mapping.json.get("entityType").getAsInt() == ENTITY_TYPE_ORDERS) {
                        orderMappings.add(mapping.json);
                    }
                }
                answer.add("externalMappings", orderMappings);
            }
            if (answer == null) {
                answer = new JsonObject();
                answer.add("id", id);
                answer.addProperty("error", "Order " + id + " not found");
            }
            result.add(answer);
        }
        return data(result);
    }

    /**
     * The times that the location's hours ("location/hours": <day>Open and <day>Close, of which
     * the time of day counts) allow for the order: none unless its shipping option is prepared
     * (1 pickup, 2 ship, 3 deliver). Like the other times that it sends, in this process's time
     * zone: the app reads them as times of its own zone, as a register at the location runs on
     * the location's zone.
     */
    private List<LocalDateTime> pickupTimes(Session session, JsonObject order) {
        List<LocalDateTime> times = new ArrayList<>();
        int shippingOption = intParam(order, "shippingOptionId", 0);
        List<Entity> hours = getCollection(scopeOf(session, "location/hours"), "location/hours");
        if (shippingOption < 1 || shippingOption > 3 || hours.isEmpty()) {
            return times;
        }
        JsonObject week = hours.get(0).json;
        LocalDateTime earliest = LocalDateTime.now().plusMinutes(SLOT_MINUTES);
        DateTimeFormatter format = DateTimeFormatter.ofPattern(DATE_FORMAT);
        for (int day = 0; day < DELIVERY_DAYS; day++) {
            LocalDate date = earliest.toLocalDate().plusDays(day);
            String name = WEEK_DAYS[date.getDayOfWeek().getValue() - 1];
            if (!week.has(name + "Open") || !week.has(name + "Close")) {
                continue;
            }
            LocalTime open = LocalDateTime.parse(week.get(name + "Open").getAsString(), format).toLocalTime();
            LocalTime close = LocalDateTime.parse(week.get(name + "Close").getAsString(), format).toLocalTime();
            for (LocalDateTime time = date.atTime(open); !time.toLocalTime().isAfter(close) && time.toLocalDate().equals(date); time = time.plusMinutes(SLOT_MINUTES)) {
                if (!time.isBefore(earliest)) {
                    times.add(time);
                }
            }
        }
        return times;
    }

    private JsonObject deliveryDates(Session session, JsonObject params) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern(DATE_FORMAT);
        Map<LocalDate, JsonArray> days = new LinkedHashMap<>();
        for (LocalDateTime time : pickupTimes(session, params)) {
            JsonObject slot = new JsonObject();
            slot.addProperty("pickupTime", time.format(format));
            slot.addProperty("processingStartTime", time.minusMinutes(SLOT_MINUTES).format(format));
            slot.addProperty("processingEndTime", time.format(format));
            days.computeIfAbsent(time.toLocalDate(), date -> new JsonArray()).add(slot);
        }
        JsonArray dates = new JsonArray();
        for (Map.Entry<LocalDate, JsonArray> day : days.entrySet()) {
            JsonObject date = new JsonObject();
            date.addProperty("date", day.getKey().atStartOfDay().format(format));
            date.add("times", day.getValue());
            dates.add(date);
        }
        JsonObject result = new JsonObject();
        result.add("dates", dates);
        return data(result);
    }

    /** The order's pickup time while the location still offers it; no fee for a pickup. */
    private JsonObject validateDelivery(Session session, JsonObject params) {
        String shippingDate = stringParam(params, "shippingDate", null);
        JsonObject result = new JsonObject();
        for (LocalDateTime time : pickupTimes(session, params)) {
            if (time.format(DateTimeFormatter.ofPattern(DATE_FORMAT)).equals(shippingDate)) {
                result.addProperty("time", shippingDate);
            }
        }
        return data(result);
    }

    /** The location's conversation with the customer, or null. */
    private Entity findConversation(Session session, JsonElement customerId) {
        for (Entity conversation : getCollection(scopeOf(session, "common/conversations"), "common/conversations")) {
            if (customerId != null && !customerId.isJsonNull() && valueMatches(customerId, conversation.json.get("customerId"))) {
                return conversation;
            }
        }
        return null;
    }

    private JsonObject messages(Session session, JsonObject params) {
        JsonElement customerId = params.get("customerId");
        Entity conversation = findConversation(session, customerId);
        JsonObject customer = new JsonObject();
        customer.add("id", customerId);
        if (conversation == null && findStored(getCollection(scopeOf(session, "v1/customers"), "v1/customers"), customer) == null) {
            throw new HttpError(404, "Customer " + customerId + " not found");
        }
        Date start = parseDate(stringParam(params, "startDt", null));
        Date end = parseDate(stringParam(params, "endDt", null));
        List<JsonObject> found = new ArrayList<>();
        for (Entity message : getCollection(scopeOf(session, "common/messages"), "common/messages")) {
            Date modified = parseDate(message.json.get("modifiedTime").getAsString());
            if (valueMatches(customerId, message.json.get("customerId"))
                    && (start == null || !modified.before(start)) && (end == null || !modified.after(end))) {
                found.add(message.json);
            }
        }
        int lastN = intParam(params, "lastN", found.size());
        JsonArray messages = new JsonArray();
        for (JsonObject message : found.subList(Math.max(0, found.size() - lastN), found.size())) {
            messages.add(message);
        }
        JsonArray conversations = new JsonArray();
        if (conversation != null) {
            conversations.add(conversation.json);
        }
        JsonObject result = new JsonObject();
        result.add("conversation", conversations);
        result.add("messages", messages);
        return data(result);
    }

    private JsonObject sendMessage(Session session, JsonObject params) {
        Entity conversation = findConversation(session, params.get("customerId"));
        JsonObject result = new JsonObject();
        result.addProperty("isMessageSent", conversation != null);
        if (conversation == null) {
            result.addProperty("error", "No conversation with customer " + params.get("customerId"));
            return data(result);
        }
        String now = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
        String messageId = UUID.randomUUID().toString();
        JsonObject message = new JsonObject();
        message.addProperty("id", ++mLastId);
        message.addProperty("messageId", messageId);
        message.add("customerId", conversation.json.get("customerId"));
        message.addProperty("isReceived", false);
        message.addProperty("isMediaReady", true);
        message.addProperty("text", stringParam(params, "text", ""));
        message.addProperty("statusText", "Sent");
        message.addProperty("date", now);
        message.addProperty("createdTime", now);
        message.addProperty("modifiedTime", now);
        JsonArray media = new JsonArray();
        JsonObject images = params.has("media") && params.get("media").isJsonObject() ? params.getAsJsonObject("media") : new JsonObject();
        for (String name : images.keySet()) {
            mFiles.put("media/" + messageId + "/" + name, Base64.getMimeDecoder().decode(images.get(name).getAsString()));
            JsonObject image = new JsonObject();
            image.addProperty("name", name);
            image.addProperty("url", getBaseUrl() + "files/media/" + messageId + "/" + name);
            image.addProperty("isImage", true);
            media.add(image);
        }
        message.add("media", media);
        getCollection(scopeOf(session, "common/messages"), "common/messages").add(new Entity(message, ++mVersion));
        conversation.json.addProperty("lastActivityDt", now);
        conversation.version = ++mVersion;
        return data(result);
    }

    // Shift report

    /**
     * reports/shiftreport {"shiftStartDate","shiftEndDate"}: each employee's figures for the span,
     * from the location's orders finalized in it (not held or deleted; their items, payments and
     * tips, nested as the app sends them or kept apart by orderId), time clocks and tip-offs. An
     * order is an employee's transaction when one of its items is theirs (the item's stylistId,
     * else the order's salesPersonId); their items' totals make the product and service sales,
     * the payments that they took (the payment's salesPersonId, else the order's) the cash (method
     * 1) and credit card (4, 5) totals, as the drawer counts them. Worked minutes are the clocked
     * time (not breaks) in the span; pay and commissions follow the employee's hourlyRate and
     * commissionRate (percent of sales) where the data gives them.
     */
    private JsonObject shiftReport(Session session, JsonObject params) {
        Date start = parseDate(stringParam(params, "shiftStartDate", null));
        Date end = parseDate(stringParam(params, "shiftEndDate", null));
        if (start == null || end == null) {
            throw new HttpError(400, "shiftStartDate and shiftEndDate are required");
        }
        String scope = String.valueOf(session.companyId);
        List<JsonObject> orders = new ArrayList<>();
        for (Entity order : getCollection(scope, "orders")) {
            JsonElement date = field(order.json, "finalizedDate", order.json.get("createdOn"));
            Date when = date == null || date.isJsonNull() ? null : parseDate(date.getAsString());
            if (when != null && !when.before(start) && !when.after(end) && !flag(order.json, "isOnHold") && !flag(order.json, "isDeleted")) {
                orders.add(order.json);
            }
        }
        JsonArray result = new JsonArray();
        for (Entity employee : getCollection(scope, "employees")) {
            JsonElement id = employee.json.get("id");
            int transactions = 0;
            double products = 0, services = 0, cash = 0, creditCard = 0, tips = 0, tipOff = 0;
            for (JsonObject order : orders) {
                boolean own = false;
                for (JsonObject item : children(scope, order, "items", "orderItems")) {
                    if (!flag(item, "isDeleted") && same(id, field(item, "stylistId", order.get("salesPersonId")))) {
                        own = true;
                        double total = number(item, "total");
                        products += flag(item, "isService") ? 0 : total;
                        services += flag(item, "isService") ? total : 0;
                    }
                }
                transactions += own ? 1 : 0;
                for (JsonObject payment : children(scope, order, "payments", "payments")) {
                    if (!flag(payment, "isDeleted") && !flag(payment, "isVoid") && same(id, field(payment, "salesPersonId", order.get("salesPersonId")))) {
                        int method = (int) number(payment, "paymentMethodId");
                        double amount = number(payment, "paymentStatusId") == 20 ? -Math.abs(number(payment, "paymentAmount")) : number(payment, "paymentAmount");
                        cash += method == 1 ? amount : 0;
                        creditCard += method == 4 || method == 5 ? amount : 0;
                    }
                }
                for (JsonObject tip : children(scope, order, "orderTips", "tips")) {
                    tips += !flag(tip, "isDeleted") && same(id, tip.get("employeeId")) ? number(tip, "amount") : 0;
                }
            }
            for (Entity tipOffEntity : getCollection(scope, "reports/tipoff")) {
                Date shiftStart = parseDate(stringParam(tipOffEntity.json, "shiftStartDate", null));
                if (same(id, tipOffEntity.json.get("employeeId")) && shiftStart != null && !shiftStart.before(start) && !shiftStart.after(end)) {
                    tipOff += number(tipOffEntity.json, "tips");
                }
            }
            long workedMillis = 0;
            for (Entity clock : getCollection(scope, "employee/timeclocks")) {
                Date timeIn = parseDate(stringParam(clock.json, "timeIn", null));
                String out = stringParam(clock.json, "timeOut", null);
                Date timeOut = out == null ? new Date() : parseDate(out);
                if (same(id, clock.json.get("employeeId")) && !flag(clock.json, "isDeleted") && timeIn != null && timeOut != null && !isBreak(scope, clock.json)) {
                    workedMillis += Math.max(0, Math.min(timeOut.getTime(), end.getTime()) - Math.max(timeIn.getTime(), start.getTime()));
                }
            }
            int minutes = (int) (workedMillis / 60000);
            JsonObject figures = new JsonObject();
            figures.add("employeeId", id);
            figures.addProperty("transactionsNumber", transactions);
            figures.addProperty("productsTotal", round(products));
            figures.addProperty("servicesTotal", round(services));
            figures.addProperty("cashTotal", round(cash));
            figures.addProperty("creditCardTotal", round(creditCard));
            figures.addProperty("totalSales", round(products + services));
            figures.addProperty("tips", round(tips));
            figures.addProperty("tipOffAmount", round(tipOff));
            figures.addProperty("commissions", round((products + services) * number(employee.json, "commissionRate") / 100));
            figures.addProperty("workingMinutes", minutes);
            figures.addProperty("workingPay", round(minutes * number(employee.json, "hourlyRate") / 60));
            result.add(figures);
        }
        return data(result);
    }

    /**
     * An order's children: those nested in it, as the full order sync sends them, and those of the
     * collection that name its id (the order sync sends them apart) that aren't nested too.
     */
    private List<JsonObject> children(String scope, JsonObject order, String nested, String collection) {
        List<JsonObject> result = new ArrayList<>();
        List<String> mobileIds = new ArrayList<>();
        for (JsonElement child : order.has(nested) && order.get(nested).isJsonArray() ? order.getAsJsonArray(nested) : new JsonArray()) {
            result.add(child.getAsJsonObject());
            mobileIds.add(String.valueOf(child.getAsJsonObject().get("mobileId")));
        }
        for (Entity child : getCollection(scope, collection)) {
            if (same(order.get("id"), child.json.get("orderId")) && !mobileIds.contains(String.valueOf(child.json.get("mobileId")))) {
                result.add(child.json);
            }
        }
        return result;
    }

    /** Whether the clock's type is a break (type 2 of the location's time clock types). */
    private boolean isBreak(String scope, JsonObject clock) {
        for (Entity type : getCollection(scope, "employee/timeclocktypes")) {
            if (same(clock.get("timeClockTypeId"), type.json.get("id")) && number(type.json, "type") == 2) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(JsonElement wanted, JsonElement value) {
        return wanted != null && !wanted.isJsonNull() && value != null && valueMatches(wanted, value);
    }

    /** The field's value, or the fallback where it has none. */
    private static JsonElement field(JsonObject json, String name, JsonElement fallback) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name) : fallback;
    }

    private static boolean flag(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value != null && value.isJsonPrimitive() && (value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : value.getAsString().equals("1"));
    }

    private static double number(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || !value.isJsonPrimitive() ? 0 : value.getAsDouble();
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /**
     * A date as the data file holds it, or as the app shows it (the messages' time span, e.g.
     * "12/14/2026, 3:20 PM"); null for none.
     */
    private static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String plain = text.replaceAll("[\\u00a0\\u202f]", " ").trim();
        for (String format : new String[]{DATE_FORMAT, "M/d/yyyy, h:mm a", "M/d/yyyy h:mm a"}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(plain);
            } catch (java.text.ParseException e) {
                // the next form
            }
        }
        return null;
    }

    // Parameters

    private static String stringParam(JsonObject params, String name, String def) {
        JsonElement value = params.get(name);
        return value == null || value.isJsonNull() ? def : value.getAsString();
    }

    private static long longParam(JsonObject params, String name, long def) {
        String value = stringParam(params, name, null);
        return value == null || value.isEmpty() || value.equals("null") ? def : (long) Double.parseDouble(value);
    }

    private static int intParam(JsonObject params, String name, int def) {
        return (int) longParam(params, name, def);
    }
}
