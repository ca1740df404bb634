// Stand-in for the app's web API (every path of ServiceUrls) and for Google's geocoding API
// (/maps/api/geocode/json): a small HTTP server on loopback answering from data.json beside it,
// loaded afresh for each instance, with the changes made through it kept in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers Google geocoding requests only from the project units in data.json, not from a real
 * address database, so no other address can be found or returned, unlike Google.
 */
public class ApiServer implements HttpHandler {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final Pattern RELATIVE_DATE = Pattern.compile("today([+-]\\d+)? (\\d\\d:\\d\\d:\\d\\d)");
    private static final Pattern TOKEN_PATH = Pattern.compile("/api/(v1|v2)/token/([^/]+)(/.*)");
    private static final Pattern PROJECT_PATH = Pattern.compile("(v1|v2/access/vendors)/projects/(\\d+)(/tasks/(\\d+))?(.*)");
    private static final List<String> STATUSES = Arrays.asList("Pending", "Scheduled", "Confirmed", "Started", "Completed", "Declined");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<Long, byte[]> files = new HashMap<>();
    /** Emails that asked for a password reset, in order. */
    public final List<String> passwordResets = new ArrayList<>();

    /** Starts a server on loopback; port 0 picks a free one. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubserver/data.json")) {
            data = resolveDates(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))).getAsJsonObject();
        }
        for (JsonElement r : data.getAsJsonArray("resources")) {
            JsonObject o = r.getAsJsonObject();
            files.put(o.get("id").getAsLong(), Base64.getDecoder().decode(o.remove("data_base64").getAsString()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        InetAddress a = server.getAddress().getAddress();
        String host = a instanceof Inet6Address ? "[" + a.getHostAddress() + "]" : a.getHostAddress();
        return "http://" + host + ":" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, error(e.toString()));
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        if (method.equals("GET") && path.equals("/maps/api/geocode/json")) {
            send(ex, 200, geocode(query));
            return;
        }
        if (method.equals("GET") && path.startsWith("/media/")) {
            serveFile(ex, path);
            return;
        }
        if (method.equals("POST") && path.equals("/api/v1/tokens.json")) {
            Map<String, Part> parts = multipart(ex);
            JsonObject vendor = null;
            for (JsonElement v : data.getAsJsonArray("vendors")) {
                if (v.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(text(parts, "email"))
                        && v.getAsJsonObject().get("password").getAsString().equals(text(parts, "password")))
                    vendor = v.getAsJsonObject();
            }
            if (vendor == null) {
                send(ex, 200, error("Invalid email or password."));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, vendor);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            send(ex, 200, answer);
            return;
        }
        if (method.equals("POST") && path.equals("/users/password.json")) {
            String email = text(multipart(ex), "user[email]");
            for (JsonElement v : data.getAsJsonArray("vendors")) {
                if (v.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                    passwordResets.add(email);
                    send(ex, 201, new JsonObject());
                    return;
                }
            }
            JsonObject errors = new JsonObject();
            errors.add("email", new JsonArray());
            errors.getAsJsonArray("email").add("not found");
            JsonObject answer = new JsonObject();
            answer.add("errors", errors);
            send(ex, 422, answer);
            return;
        }
        Matcher m = TOKEN_PATH.matcher(path);
        if (!m.matches()) {
            send(ex, 404, error("No route for " + method + " " + path));
            return;
        }
        JsonObject vendor = tokens.get(m.group(2));
        if (vendor == null) {
            send(ex, 401, error("Invalid token"));
            return;
        }
        String rest = m.group(1) + m.group(3);
        switch (method + " " + rest) {
            case "GET v1/users/info.json": {
                JsonObject answer = new JsonObject();
                answer.add("user", profile(vendor));
                send(ex, 200, answer);
                return;
            }
            case "GET v2/current_user.json":
                send(ex, 200, profile(vendor));
                return;
            case "GET v1/sync.json":
                send(ex, 200, "settings".equals(query.get("table")) ? vendor.get("settings") : new JsonObject());
                return;
            case "POST v2/sync.json":
                send(ex, 200, sync(vendor, JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject()));
                return;
            case "POST v1/users/on_off_push_notification.json": {
                int flag = Integer.parseInt(text(multipart(ex), "notification"));
                vendor.addProperty("push_notification_flag", flag);
                send(ex, 200, success(flag));
                return;
            }
            case "GET v1/projects.json": {
                JsonArray list = new JsonArray();
                for (JsonObject p : projects(vendor))
                    list.add(project(p));
                send(ex, 200, list);
                return;
            }
        }
        Matcher pm = PROJECT_PATH.matcher(rest);
        if (!pm.matches()) {
            send(ex, 404, error("No route for " + method + " " + path));
            return;
        }
        JsonObject project = null;
        for (JsonObject p : projects(vendor)) {
            if (p.get("id").getAsLong() == Long.parseLong(pm.group(2)))
                project = p;
        }
        if (project == null) {
            send(ex, 404, error("Project not found"));
            return;
        }
        long projectId = project.get("id").getAsLong();
        String tail = pm.group(5);
        if (pm.group(4) == null) {
            switch (method + " " + pm.group(1) + tail) {
                case "GET v1.json":
                    send(ex, 200, project(project));
                    return;
                case "GET v1/summary.json":
                    send(ex, 200, project.get("summary"));
                    return;
                case "GET v2/access/vendors/custom_fields.json":
                    send(ex, 200, project.get("custom_fields"));
                    return;
                case "GET v1/tasks.json": {
                    JsonArray list = new JsonArray();
                    for (JsonObject t : records("tasks", "project_id", projectId)) {
                        if (t.get("vendor_id").equals(vendor.get("id")))
                            list.add(t);
                    }
                    send(ex, 200, list);
                    return;
                }
                case "POST v1/tasks/update_status.json": {
                    Map<String, Part> parts = multipart(ex);
                    JsonObject task = find("tasks", Long.parseLong(text(parts, "id")));
                    String status = text(parts, "status");
                    if (task == null || task.get("project_id").getAsLong() != projectId || !task.get("vendor_id").equals(vendor.get("id"))) {
                        send(ex, 200, failure("Task not found"));
                    } else if (!STATUSES.contains(status)) {
                        send(ex, 200, failure("Unknown status " + status));
                    } else {
                        task.addProperty("status", status);
                        task.addProperty("updated_at", now());
                        send(ex, 200, success(0));
                    }
                    return;
                }
            }
            send(ex, 404, error("No route for " + method + " " + path));
            return;
        }
        JsonObject task = find("tasks", Long.parseLong(pm.group(4)));
        if (task == null || task.get("project_id").getAsLong() != projectId) {
            send(ex, 404, error("Task not found"));
            return;
        }
        long taskId = task.get("id").getAsLong();
        if (!task.get("vendor_id").equals(vendor.get("id"))) {
            // The app reads this answer of a segment post as "task not invited".
            boolean segmentPost = method.equals("POST") && tail.equals("/time_segments.json");
            send(ex, segmentPost ? 200 : 403, error("You are not invited to this task"));
            return;
        }
        switch (method + " " + pm.group(1) + tail) {
            case "GET v1.json":
                send(ex, 200, task);
                return;
            case "POST v1/add_vendor_comment.json":
                task.addProperty("vendor_comments", text(multipart(ex), "vendor_comments"));
                task.addProperty("updated_at", now());
                send(ex, 200, success(0));
                return;
            case "GET v1/time_segments.json": {
                JsonArray list = new JsonArray();
                for (JsonObject s : records("time_segments", "project_task_id", taskId)) {
                    JsonObject copy = s.deepCopy();
                    copy.add("task_desc", task.get("description"));
                    list.add(copy);
                }
                send(ex, 200, list);
                return;
            }
            case "POST v1/time_segments.json": {
                Map<String, Part> parts = multipart(ex);
                JsonObject s = new JsonObject();
                s.addProperty("id", nextId("time_segments"));
                s.addProperty("project_id", projectId);
                s.addProperty("project_task_id", taskId);
                for (String key : new String[]{"started_datetime", "started_location", "completed_datetime", "completed_location"})
                    s.addProperty(key, text(parts, "time_segment[" + key + "]"));
                for (String key : new String[]{"started_latitude", "started_longitude", "completed_latitude", "completed_longitude"})
                    s.addProperty(key, Double.parseDouble(text(parts, "time_segment[" + key + "]")));
                s.addProperty("created_at", now());
                s.addProperty("updated_at", now());
                data.getAsJsonArray("time_segments").add(s);
                send(ex, 200, success(s.get("id").getAsLong()));
                return;
            }
            case "GET v1/resources.json": {
                JsonArray list = new JsonArray();
                for (JsonObject r : records("resources", "project_task_id", taskId))
                    list.add(resource(r));
                send(ex, 200, list);
                return;
            }
            case "POST v1/resources.json": {
                Map<String, Part> parts = multipart(ex);
                Part file = parts.get("resource[vendor_file]");
                if (file == null || file.fileName == null) {
                    send(ex, 200, failure("resource[vendor_file] is missing"));
                    return;
                }
                String type = text(parts, "resource[type_field]");
                JsonObject r = new JsonObject();
                r.addProperty("id", nextId("resources"));
                r.addProperty("project_id", projectId);
                r.addProperty("project_task_id", taskId);
                r.addProperty("type", type == null ? "image" : type);
                r.addProperty("file_name", file.fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
                r.addProperty("content_type", file.contentType == null ? "application/octet-stream" : file.contentType);
                r.addProperty("created_at", now());
                r.addProperty("updated_at", now());
                data.getAsJsonArray("resources").add(r);
                files.put(r.get("id").getAsLong(), file.data);
                send(ex, 200, success(0));
                return;
            }
        }
        Matcher dm = Pattern.compile("/resources/(\\d+)\\.json").matcher(tail);
        if (method.equals("POST") && dm.matches() && "DELETE".equals(text(multipart(ex), "_method"))) {
            JsonObject r = find("resources", Long.parseLong(dm.group(1)));
            if (r == null || r.get("project_task_id").getAsLong() != taskId) {
                send(ex, 200, failure("Resource not found"));
                return;
            }
            data.getAsJsonArray("resources").remove(r);
            files.remove(r.get("id").getAsLong());
            send(ex, 200, success(0));
            return;
        }
        send(ex, 404, error("No route for " + method + " " + path));
    }

    // Projects with at least one task of this vendor.
    private List<JsonObject> projects(JsonObject vendor) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement p : data.getAsJsonArray("projects")) {
            for (JsonObject t : records("tasks", "project_id", p.getAsJsonObject().get("id").getAsLong())) {
                if (t.get("vendor_id").equals(vendor.get("id"))) {
                    list.add(p.getAsJsonObject());
                    break;
                }
            }
        }
        return list;
    }

    private JsonObject project(JsonObject p) {
        JsonObject copy = p.deepCopy();
        copy.remove("summary");
        copy.remove("custom_fields");
        return copy;
    }

    private JsonObject profile(JsonObject vendor) {
        JsonObject copy = vendor.deepCopy();
        copy.remove("password");
        copy.remove("settings");
        return copy;
    }

    private JsonObject resource(JsonObject r) {
        JsonObject copy = r.deepCopy();
        String file = "/media/" + r.get("id").getAsLong() + "/" + r.get("file_name").getAsString();
        copy.addProperty("file_url", url() + file);
        copy.addProperty("thumb_url", url() + file.replaceFirst("/([^/]+)$", "/thumb/$1"));
        return copy;
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/media/(\\d+)/(thumb/)?([^/]+)").matcher(path);
        JsonObject r = m.matches() ? find("resources", Long.parseLong(m.group(1))) : null;
        if (r == null || !r.get("file_name").getAsString().equals(m.group(3))) {
            send(ex, 404, error("No such file"));
            return;
        }
        byte[] bytes = files.get(r.get("id").getAsLong());
        ex.getResponseHeaders().set("Content-Type", r.get("content_type").getAsString());
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The v2 sync: takes {start_at_timestamp (UTC), include_server_activities, data: [...]} and
    // answers the server's changes to this vendor's tasks, segments and media since that time.
    private JsonObject sync(JsonObject vendor, JsonObject body) {
        LocalDateTime since = LocalDateTime.parse(body.get("start_at_timestamp").getAsString(), DATE)
                .atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        JsonArray activities = new JsonArray();
        if ("1".equals(body.get("include_server_activities").getAsString())) {
            for (String table : new String[]{"tasks", "time_segments", "resources"}) {
                for (JsonElement e : data.getAsJsonArray(table)) {
                    JsonObject o = e.getAsJsonObject();
                    JsonObject task = table.equals("tasks") ? o : find("tasks", o.get("project_task_id").getAsLong());
                    if (!task.get("vendor_id").equals(vendor.get("id"))
                            || LocalDateTime.parse(o.get("updated_at").getAsString(), DATE).isBefore(since))
                        continue;
                    JsonObject activity = new JsonObject();
                    activity.addProperty("table", table);
                    activity.add("record", table.equals("resources") ? resource(o) : o);
                    activities.add(activity);
                }
            }
        }
        JsonObject answer = success(0);
        answer.addProperty("timestamp", LocalDateTime.now(ZoneOffset.UTC).format(DATE));
        answer.addProperty("received", body.getAsJsonArray("data").size());
        answer.add("activities", activities);
        return answer;
    }

    // Google's answer shape: forward by the words of the address, reverse by the nearest unit.
    private JsonObject geocode(Map<String, String> query) {
        // This stub never reads or checks a key parameter, so requests without a valid key are
        // answered normally, unlike Google's geocoding API, which refuses them with
        // REQUEST_DENIED.
        JsonArray results = new JsonArray();
        String address = query.get("address");
        String latlng = query.get("latlng");
        if (address != null) {
            List<String> words = words(address);
            for (JsonElement p : data.getAsJsonArray("projects")) {
                // Forward lookup matches only a project whose formatted address contains every
                // word of the query, so any extra, misspelt or reordered-but-missing word gives
                // ZERO_RESULTS here, unlike Google, which matches free text loosely; an address
                // with no letters or digits also gives ZERO_RESULTS.
                if (!words.isEmpty() && words(formatted(p.getAsJsonObject())).containsAll(words))
                    results.add(place(p.getAsJsonObject()));
            }
        } else if (latlng != null) {
            String[] ll = latlng.split(",");
            double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
            // Reverse lookup returns at most one result, the nearest project unit within
            // geocode_max_km, and nothing beyond that distance, unlike Google, which usually
            // returns several results of different kinds for any point on land.
            JsonObject nearest = null;
            double best = data.get("geocode_max_km").getAsDouble();
            for (JsonElement p : data.getAsJsonArray("projects")) {
                JsonObject o = p.getAsJsonObject();
                double km = distanceKm(lat, lng, o.get("unitlatitude").getAsDouble(), o.get("unitlongitude").getAsDouble());
                if (km <= best) {
                    best = km;
                    nearest = o;
                }
            }
            if (nearest != null)
                results.add(place(nearest));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", address == null && latlng == null ? "INVALID_REQUEST" : results.size() == 0 ? "ZERO_RESULTS" : "OK");
        answer.add("results", results);
        return answer;
    }

    private static String formatted(JsonObject p) {
        return p.get("unitaddress").getAsString() + ", " + p.get("unitcity").getAsString() + ", "
                + p.get("unitstate").getAsString() + " " + p.get("unitzipcode").getAsString() + ", USA";
    }

    /**
     * Each result carries only formatted_address and geometry.location, unlike Google's results,
     * which also hold address_components, place_id, types and a geometry with location_type and
     * viewport.
     */
    private static JsonObject place(JsonObject p) {
        JsonObject location = new JsonObject();
        location.add("lat", p.get("unitlatitude"));
        location.add("lng", p.get("unitlongitude"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", formatted(p));
        result.add("geometry", geometry);
        return result;
    }

    private static List<String> words(String s) {
        List<String> list = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.US).split("[^a-z0-9]+")) {
            if (!w.isEmpty())
                list.add(w);
        }
        return list;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<JsonObject> records(String table, String key, long id) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(table)) {
            if (e.getAsJsonObject().get(key).getAsLong() == id)
                list.add(e.getAsJsonObject());
        }
        return list;
    }

    private JsonObject find(String table, long id) {
        List<JsonObject> list = records(table, "id", id);
        return list.isEmpty() ? null : list.get(0);
    }

    private long nextId(String table) {
        long max = 0;
        for (JsonElement e : data.getAsJsonArray(table))
            max = Math.max(max, e.getAsJsonObject().get("id").getAsLong());
        return max + 1;
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }

    // 'today[+-N] HH:mm:ss' strings become dates N days from today.
    private static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (String key : new ArrayList<>(e.getAsJsonObject().keySet()))
                e.getAsJsonObject().add(key, resolveDates(e.getAsJsonObject().get(key)));
        } else if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++)
                e.getAsJsonArray().set(i, resolveDates(e.getAsJsonArray().get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_DATE.matcher(e.getAsString());
            if (m.matches()) {
                LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                return new JsonPrimitive(day.atTime(LocalTime.parse(m.group(2))).format(DATE));
            }
        }
        return e;
    }

    private static JsonObject success(long value) {
        JsonObject o = new JsonObject();
        o.addProperty("success", value);
        return o;
    }

    private static JsonObject failure(String message) {
        JsonObject o = success(1);
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static class Part {
        String fileName, contentType;
        byte[] data;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : new String(p.data, StandardCharsets.UTF_8);
    }

    // multipart/form-data as Retrofit sends it: parts split on "--boundary", headers, blank line, bytes.
    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/form-data") || !bm.find())
            return parts;
        byte[] body = body(ex);
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-') {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            Matcher ct = Pattern.compile("(?im)^content-type:\\s*([^;\\s]+)").matcher(head);
            part.fileName = file.find() ? file.group(1) : null;
            part.contentType = ct.find() ? ct.group(1) : null;
            if (name.find())
                parts.put(name.group(1), part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }
}
