// Stand-in for the check-in web service (the real one cannot be reached from here): a small HTTP server on
// 127.0.0.1 answering every call of the app's ServerClient from its own state, seeded with the stores of
// stores.json. Check-ins join the store's queue, waits and free appointment times are computed from the
// queue and the store's hours, and reminders (customer alerts) are kept by id.
package checkinserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckInServer {
    /** QueueEntry.QueueStatus ordinals. */
    private static final int WAITING = 0;
    private static final int NEARBY = 1;
    private static final String[][] RANGES = {{"openTime", "closeTime"}, {"secondOpenTime", "secondCloseTime"}};

    private final JSONObject info;
    private final Map<Long, JSONObject> stores = new LinkedHashMap<>();
    private final Map<Long, List<JSONObject>> queues = new HashMap<>();
    private final Map<Long, JSONObject> parties = new HashMap<>();
    private final Map<Long, JSONObject> alerts = new HashMap<>();
    private final Map<String, Integer> usage = new HashMap<>();
    /** The app's server date format (ConfigUtils.parseDate / formatDate). */
    private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private long nextId = 1000;
    private HttpServer server;

    public CheckInServer() throws IOException, JSONException {
        try (InputStream in = CheckInServer.class.getResourceAsStream("stores.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            info = seed.getJSONObject("info");
            JSONArray list = seed.getJSONArray("stores");
            for (int i = 0; i < list.length(); i++) {
                stores.put(id(list.getJSONObject(i)), list.getJSONObject(i));
                queues.put(id(list.getJSONObject(i)), new ArrayList<>());
            }
        }
    }

    /** Listens on an ephemeral port of 127.0.0.1. */
    public void start() throws IOException {
        start(null);
    }

    /** Listens as start() does; with a TLS context, over https. */
    public void start(SSLContext tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        server = tls == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (tls != null) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            URI uri = exchange.getRequestURI();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(exchange.getRequestMethod(), uri.getPath().split("/"), query(uri.getRawQuery()),
                    body.isEmpty() ? new JSONObject() : new JSONObject(body)).toString();
        } catch (Failure e) {
            status = e.status;
            answer = "{\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"message\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, String[] path, Map<String, String> query, JSONObject body) throws Failure, JSONException {
        long id = path.length > 2 ? Long.parseLong(path[2]) : 0;
        String call = method + " /" + (path.length > 1 ? path[1] : "") + (path.length > 2 ? "/id" : "") + (path.length > 3 ? "/" + path[3] : "");
        switch (call) {
            case "GET /stores":
                return searchStores(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")), query.getOrDefault("filter", ""));
            case "GET /info":
                JSONObject categories = new JSONObject();
                for (String category : query.getOrDefault("categories", "").split(",")) {
                    categories.putOpt(category, info.optJSONObject(category));
                }
                return categories;
            case "POST /usage":
                return new JSONObject().put("count", usage.merge(query.get("accountId"), 1, Integer::sum));
            case "GET /stores/id/products":
                return store(id).getJSONArray("products");
            case "GET /stores/id/employees":
                return store(id).getJSONArray("employees");
            case "GET /stores/id/waitTimes":
                return employeeWaitTimes(store(id));
            case "GET /stores/id/status":
                JSONObject current = withState(store(id));
                return new JSONObject().put("wait", current.getInt("waitTime")).putOpt("appt", current.opt("date"));
            case "POST /stores/id/availableTimes":
                return new JSONArray(freeTimes(store(id), body.optLong("employee")));
            case "PUT /stores/id/checkIns":
                return checkIn(store(id), body);
            case "GET /checkIns/id":
                return guestStatus(party(id, query));
            case "POST /checkIns/id/nearby":
                JSONObject party = party(id, query);
                if (party.getInt("status") == WAITING) {
                    party.put("status", NEARBY);
                }
                return guestStatus(party);
            case "POST /customerAlerts":
                return saveAlert(nextId++, body);
            case "POST /customerAlerts/id":
                return saveAlert(alert(id), body);
            case "POST /customerAlerts/id/find":
                return alerts.get(alert(id));
            default:
                throw new Failure(404, "No such call: " + method + " " + String.join("/", path));
        }
    }

    /** The stores offering the filter's service (all when none), nearest first, with their distance. */
    private JSONArray searchStores(double lat, double lng, String filter) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject store : stores.values()) {
            JSONArray products = store.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                if (filter.isEmpty() || products.getJSONObject(i).getString("name").equalsIgnoreCase(filter)) {
                    found.add(store);
                    break;
                }
            }
        }
        found.sort(Comparator.comparingDouble(store -> miles(store, lat, lng)));
        JSONArray answer = new JSONArray();
        for (JSONObject store : found) {
            answer.put(withState(store).put("proximity", String.format(Locale.US, "%.1f mi", miles(store, lat, lng))));
        }
        return answer;
    }

    private static double miles(JSONObject store, double lat, double lng) {
        JSONObject at = store.optJSONObject("location");
        double dLat = Math.toRadians(at.optDouble("latitude") - lat);
        double dLng = Math.toRadians(at.optDouble("longitude") - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(at.optDouble("latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * A copy of the store with its queue, its wait, its employees' waits, by appointment its next free time,
     * and, while its hours say it is closed, the closed status (-2) as its wait level.
     */
    private JSONObject withState(JSONObject store) throws JSONException {
        JSONObject copy = new JSONObject(store.toString());
        if (!openNow(store)) {
            copy.put("waitLevel", -2);
        }
        int waiting = queues.get(id(store)).size();
        copy.put("queueLength", waiting).put("waitTime", waiting * store.getInt("minutesPerGuest"));
        copy.put("employeeWaitTimes", employeeWaitTimes(store));
        List<String> times = freeTimes(store, 0);
        if (store.getBoolean("hasDate") && !times.isEmpty()) {
            copy.put("date", times.get(0));
        }
        return copy;
    }

    /** Each employee's wait in minutes, keyed by employee id: the parties waiting for that employee. */
    private JSONObject employeeWaitTimes(JSONObject store) throws JSONException {
        JSONObject times = new JSONObject();
        JSONArray employees = store.getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            long employee = id(employees.getJSONObject(i));
            int waiting = 0;
            for (JSONObject party : queues.get(id(store))) {
                waiting += party.getLong("employee") == employee ? 1 : 0;
            }
            times.put(String.valueOf(employee), waiting * store.getInt("minutesPerGuest"));
        }
        return times;
    }

    /** The slots of the store's hours today and tomorrow that are still ahead and not booked for the employee. */
    private List<String> freeTimes(JSONObject store, long employee) throws JSONException {
        List<String> times = new ArrayList<>();
        int step = store.getInt("minutesPerGuest");
        Calendar slot = Calendar.getInstance();
        long now = slot.getTimeInMillis();
        for (int day = 0; day < 2; day++, slot.add(Calendar.DATE, 1)) {
            JSONObject hours = hoursOn(store, slot);
            for (String[] range : RANGES) {
                int close = minutes(hours.optString(range[1]));
                for (int m = minutes(hours.optString(range[0])); m >= 0 && m + step <= close; m += step) {
                    slot.set(Calendar.HOUR_OF_DAY, m / 60);
                    slot.set(Calendar.MINUTE, m % 60);
                    slot.set(Calendar.SECOND, 0);
                    slot.set(Calendar.MILLISECOND, 0);
                    String time = dates.format(slot.getTime());
                    if (slot.getTimeInMillis() > now && !booked(store, time, Math.max(0, employee))) {
                        times.add(time);
                    }
                }
            }
        }
        return times;
    }

    /** The store's hours on the day of the calendar; none (closed) when it has none. */
    private static JSONObject hoursOn(JSONObject store, Calendar day) throws JSONException {
        JSONArray week = store.getJSONArray("hours");
        for (int i = 0; i < week.length(); i++) {
            // ISO weekday: Monday = 1, Sunday = 7
            if (week.getJSONObject(i).getInt("weekday") == (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1) {
                return week.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private static boolean openNow(JSONObject store) throws JSONException {
        Calendar now = Calendar.getInstance();
        JSONObject hours = hoursOn(store, now);
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (String[] range : RANGES) {
            if (minutes(hours.optString(range[0])) <= minute && minute < minutes(hours.optString(range[1]))) {
                return true;
            }
        }
        return false;
    }

    /** Minutes of the day of an "HH:mm:ss.SSS" time; -1 for none. */
    private static int minutes(String time) {
        return time.isEmpty() ? -1 : Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }

    private boolean booked(JSONObject store, String time, long employee) throws JSONException {
        for (JSONObject party : queues.get(id(store))) {
            if (time.equals(party.getString("appointmentTime")) && party.getLong("employee") == employee) {
                return true;
            }
        }
        return false;
    }

    /** Adds a party to the store's queue; answers its id, its wait, its appointment and its requested employee. */
    private JSONObject checkIn(JSONObject store, JSONObject request) throws JSONException, Failure {
        List<JSONObject> queue = queues.get(id(store));
        long employee = request.optLong("requestedEmployee");
        String appointment = request.optString("appointmentTime");
        if (!appointment.isEmpty() && !freeTimes(store, employee).contains(appointment)) {
            throw new Failure(409, "That appointment time is no longer available");
        }
        long partyId = nextId++;
        JSONObject answer = new JSONObject().put("objectId", objectId("CheckIn", partyId))
                .put("estimatedWaitMinutes", queue.size() * store.getInt("minutesPerGuest"));
        if (!appointment.isEmpty()) {
            answer.put("appointmentTime", appointment);
        }
        JSONArray employees = store.getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            if (id(employees.getJSONObject(i)) == employee) {
                answer.put("requestedEmployee", employees.getJSONObject(i));
            }
        }
        JSONObject party = new JSONObject().put("id", partyId).put("store", id(store)).put("status", WAITING)
                .put("canMessage", !request.isNull("androidDeviceToken"))
                .put("employee", employee).put("appointmentTime", appointment);
        queue.add(party);
        parties.put(partyId, party);
        return answer;
    }

    /** The guest's wait (the parties ahead of it), its status and whether the store can message it. */
    private JSONObject guestStatus(JSONObject party) throws JSONException {
        JSONObject store = stores.get(party.getLong("store"));
        int ahead = queues.get(party.getLong("store")).indexOf(party);
        return new JSONObject().put("wait", ahead * store.getInt("minutesPerGuest"))
                .put("status", party.getInt("status")).put("canMessage", party.getBoolean("canMessage"));
    }

    /** The check-in of the id, when the guest's "store" is the store it was made at. */
    private JSONObject party(long id, Map<String, String> guest) throws Failure, JSONException {
        JSONObject party = parties.get(id);
        if (party == null || !String.valueOf(party.getLong("store")).equals(guest.get("store"))) {
            throw new Failure(404, "No such check-in");
        }
        return party;
    }

    private JSONObject store(long id) throws Failure {
        if (!stores.containsKey(id)) {
            throw new Failure(404, "No such store");
        }
        return stores.get(id);
    }

    private long alert(long id) throws Failure {
        if (!alerts.containsKey(id)) {
            throw new Failure(404, "No such reminder");
        }
        return id;
    }

    /** Creates or updates the alert of the id from the values received; its "name" is its "namePlain". */
    private JSONObject saveAlert(long id, JSONObject values) throws JSONException {
        JSONObject alert = alerts.containsKey(id) ? alerts.get(id) : new JSONObject().put("objectId", objectId("CustomerAlert", id));
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            alert.put(key, values.get(key));
        }
        alerts.put(id, alert.put("name", alert.optString("namePlain")));
        return alert;
    }

    private static JSONObject objectId(String entityName, long id) throws JSONException {
        return new JSONObject().put("entityName", entityName).put("idSnapshot", new JSONObject().put("id", id));
    }

    private static long id(JSONObject entity) throws JSONException {
        return entity.getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** An error answer: its HTTP status and message. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
