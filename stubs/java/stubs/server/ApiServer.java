// A small working replacement for the company's mobile API, written for this app's tests and start:
// runs on 127.0.0.1, keeps its state in memory, reads seed data from /stubs/data/*.json and computes
// every answer from what the app sends.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {

    private static final List<String> LEAVE_TYPES = Arrays.asList("casual", "sick", "annual", "paternity", "maternity", "lieu");
    private static final String[] LEAVE_LABELS = {"Casual Leave", "Sick Leave", "Annual Leave/PTO", "Paternity Leave", "Maternity Leave", "Lieu Leave"};
    private static final List<String> PERIODS = Arrays.asList("one", "half", "multiple");
    private static final DateTimeFormatter FEED_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.ofHoursMinutes(5, 30));
    private static final DateTimeFormatter FLIGHT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx");
    private static final DateTimeFormatter LEAVE_CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** An error answer: status and message. */
    private static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A feed item; to == null means every user receives it. */
    private static class Item {
        int id;
        JSONObject fields;
        long created;
        String sender;
        Set<String> to;
        Set<String> readBy = new HashSet<>();
    }

    private final HttpServer server;
    private final GatewayServer gateway;
    private final JSONArray users;
    private final JSONObject settings;
    private final JSONObject meals;
    private final Map<String, String> sessions = new HashMap<>();          // session token -> email
    private final Map<String, Set<String>> deviceTokens = new HashMap<>(); // email -> push tokens
    private final List<Item> feed = new ArrayList<>();
    private final List<JSONObject> leaves = new ArrayList<>();
    private final List<JSONObject> claims = new ArrayList<>();
    private final List<JSONObject> trips = new ArrayList<>();              // each keeps "landed" (epoch ms)
    private final List<JSONObject> dinners = new ArrayList<>();
    private final Map<String, String> wifi = new LinkedHashMap<>();        // guest username -> password
    private int nextId = 1;

    private ApiServer(GatewayServer gateway) throws Exception {
        this.gateway = gateway;
        users = new JSONArray(GatewayServer.seed("users.json"));
        settings = new JSONObject(GatewayServer.seed("settings.json"));
        meals = new JSONObject(GatewayServer.seed("meals.json"));
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now();

        JSONArray seed = new JSONArray(GatewayServer.seed("feed.json"));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.getJSONObject(i);
            Item item = newItem(s.getString("title"), s.getString("message"), s.getString("type"),
                    s.optString("display_group", "-"), now - s.getLong("hoursAgo") * 3600_000L);
            item.fields.put("image", s.optString("image")).put("misc_2", s.optString("misc_2"));
            if (s.has("recipients")) item.to = strings(s.getJSONArray("recipients"));
        }

        seed = new JSONArray(GatewayServer.seed("leaves.json"));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.getJSONObject(i);
            LocalDate start = workday(today, s.getInt("startWorkdays"));
            LocalDate end = workday(start, s.optInt("workdays", 1) - 1);
            String period = s.getString("leave_period_type");
            leaves.add(new JSONObject().put("id", nextId++).put("email", s.getString("email"))
                    .put("leave_type", s.getString("leave_type")).put("leave_period_type", period)
                    .put("start_date", start.toString()).put("end_date", end.toString())
                    .put("num_days", days(period, start, end)).put("copy_emails", s.optString("copy_emails"))
                    .put("created_date", LocalDateTime.now().minusDays(s.getInt("createdDaysAgo")).format(LEAVE_CREATED))
                    .put("cancelled", false));
        }

        seed = new JSONArray(GatewayServer.seed("opd.json"));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.getJSONObject(i);
            int year = today.getYear() - s.getInt("yearsAgo");
            LocalDate bill = today.minusYears(s.getInt("yearsAgo")).minusDays(s.getInt("daysAgo"));
            if (bill.getYear() < year) bill = LocalDate.of(year, 1, 1);
            LocalDate claimed = bill.plusDays(2).isAfter(today) ? today : bill.plusDays(2);
            JSONObject c = new JSONObject().put("recordId", nextId++).put("claimedDate", claimed.toString())
                    .put("billDate", bill.toString()).put("description", s.getString("description"))
                    .put("category", s.getString("category")).put("billRef", s.getString("billRef"))
                    .put("amount", s.getDouble("amount")).put("status", s.getString("status"));
            if (s.has("email")) c.put("email", s.getString("email"));
            claims.add(c);
        }

        seed = new JSONArray(GatewayServer.seed("trips.json"));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.getJSONObject(i);
            JSONArray flights = new JSONArray();
            long landed = 0;
            for (int j = 0; j < s.getJSONArray("flights").length(); j++) {
                JSONObject f = s.getJSONArray("flights").getJSONObject(j);
                Instant dep = Instant.ofEpochMilli(now + f.getLong("departureHours") * 3600_000L);
                Instant arr = dep.plusSeconds(f.getLong("minutes") * 60);
                landed = Math.max(landed, arr.toEpochMilli());
                flights.put(new JSONObject().put("flight_number", f.getString("flight_number"))
                        .put("departure_location", f.getString("departure_location"))
                        .put("arrival_location", f.getString("arrival_location"))
                        .put("departure_date", FLIGHT_DATE.format(dep.atOffset(ZoneOffset.of(f.getString("departure_offset")))))
                        .put("arrival_date", FLIGHT_DATE.format(arr.atOffset(ZoneOffset.of(f.getString("arrival_offset")))))
                        .put("city", f.getString("city")));
            }
            JSONObject trip = new JSONObject().put("travel_id", s.getString("travel_id")).put("flights", flights).put("landed", landed);
            if (s.has("email")) trip.put("email", s.getString("email"));
            trips.add(trip);
        }

        JSONArray accounts = settings.getJSONArray("guest_wifi");
        for (int i = 0; i < accounts.length(); i++) {
            wifi.put(accounts.getJSONObject(i).getString("username"), accounts.getJSONObject(i).getString("password"));
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", ex -> {
            int status = 200;
            String out;
            try {
                synchronized (this) {
                    out = handle(ex).toString();
                }
            } catch (Fail f) {
                status = f.status;
                out = "{\"success\":false,\"message\":" + JSONObject.quote(f.getMessage()) + "}";
            } catch (Exception e) {
                status = 500;
                out = "{\"success\":false,\"message\":\"Server error\"}";
            }
            GatewayServer.send(ex, status, out);
            ex.close();
        });
    }

    public static ApiServer start(GatewayServer gateway) {
        try {
            ApiServer a = new ApiServer(gateway);
            a.server.start();
            return a;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Turns an entry of the "more" menu (a key of settings.json's more_menu) on or off for app-config. */
    public synchronized void setMoreMenu(String entry, boolean enabled) throws Exception {
        settings.getJSONObject("more_menu").put(entry, enabled);
    }

    private JSONObject handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        String method = ex.getRequestMethod();
        Map<String, String> q = GatewayServer.form(ex.getRequestURI().getRawQuery());
        String raw = GatewayServer.body(ex);
        JSONObject b;
        try {
            b = raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Exception e) {
            throw new Fail(400, "Invalid JSON body");
        }
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token != null && token.startsWith("Bearer ")) token = token.substring(7).trim();

        if (path.equals("auth/token") && method.equals("POST")) {
            if (!gateway.isIssued(token)) throw new Fail(401, "Unauthorized");
            String session = GatewayServer.newToken();
            sessions.put(session, gateway.userOf(token));
            return ok().put("data", new JSONObject().put("access_token", session));
        }
        String me = token == null ? null : sessions.get(token);
        if (me == null) throw new Fail(401, "Unauthorized");
        LocalDate today = LocalDate.now();

        switch (method + " " + path) {
            case "POST auth/revoke-token":
                sessions.remove(token);
                return ok().put("message", "Token revoked");
            case "GET auth/app-config":
                return ok().put("data", new JSONObject().put("more_menu", settings.getJSONObject("more_menu")));
            case "POST notification/register":
                deviceTokens.computeIfAbsent(me, k -> new HashSet<>()).add(text(b, "device_token"));
                return ok().put("message", "Registered");
            case "POST notification/unregister":
                deviceTokens.getOrDefault(me, new HashSet<>()).remove(text(b, "device_token"));
                return ok().put("message", "Unregistered");

            case "GET feed/feed": {
                int start = number(q, "start", 0), size = number(q, "size", 1), days = number(q, "days", 1);
                String unread = q.getOrDefault("unreadOnly", "false");
                if (!unread.equals("true") && !unread.equals("false")) throw new Fail(400, "Invalid unreadOnly");
                long from = System.currentTimeMillis() - days * 86400_000L;
                List<Item> found = new ArrayList<>();
                for (Item i : newestFirst()) {
                    if ((i.to == null || i.to.contains(me)) && i.created >= from && !(unread.equals("true") && i.readBy.contains(me))) {
                        found.add(i);
                    }
                }
                return feedAnswer(found.subList(Math.min(start, found.size()), Math.min(start + size, found.size())), me);
            }
            case "GET feed/listFeed": {
                List<Item> sent = new ArrayList<>();
                for (Item i : newestFirst()) {
                    if (me.equals(i.sender)) sent.add(i);
                }
                return feedAnswer(sent, me);
            }
            case "POST feed/markRead": {
                Item i = item(b);
                if (i.to != null && !i.to.contains(me)) throw new Fail(404, "Feed not found");
                i.readBy.add(me);
                return ok().put("message", "Marked as read");
            }
            case "POST feed/createFeed": {
                String title = text(b, "title"), message = text(b, "message");
                if (!(b.opt("push") instanceof Boolean)) throw new Fail(400, "Missing push");
                JSONArray recipients = b.optJSONArray("recipients");
                if (recipients == null || recipients.length() == 0) throw new Fail(400, "No recipients");
                Set<String> to = strings(recipients);
                for (String r : to) {
                    if (user(r) == null) throw new Fail(400, "Unknown recipient " + r);
                }
                Item i = newItem(title, message, "General", "-", System.currentTimeMillis());
                i.sender = me;
                i.to = to;
                return ok().put("message", "Feed created").put("data", new JSONObject().put("id", i.id));
            }
            case "GET feed/teamMembers": {
                JSONArray data = new JSONArray();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    if (!u.getString("work_email").equals(me)) data.put(u);
                }
                return ok().put("data", data);
            }
            case "POST feed/deleteFeed": {
                Item i = item(b);
                if (!me.equals(i.sender)) throw new Fail(403, "Only the sender can delete this feed");
                feed.remove(i);
                return ok().put("message", "Feed deleted");
            }

            case "GET leaves/list": {
                JSONArray list = new JSONArray();
                double[] sums = new double[LEAVE_TYPES.size()];
                List<JSONObject> mine = leavesOf(me, false);
                mine.sort(Comparator.comparing((JSONObject l) -> l.optString("start_date")).reversed());
                for (JSONObject l : mine) {
                    list.put(new JSONObject().put("id", l.getInt("id")).put("leave_type", l.getString("leave_type"))
                            .put("leave_period_type", l.getString("leave_period_type"))
                            .put("start_date", l.getString("start_date")).put("end_date", l.getString("end_date"))
                            .put("num_days", l.getDouble("num_days")).put("created_date", l.getString("created_date"))
                            .put("server_tz", settings.getString("server_tz"))
                            .put("allow_cancel", !LocalDate.parse(l.getString("end_date")).isBefore(today)));
                    if (LocalDate.parse(l.getString("start_date")).getYear() == today.getYear()) {
                        sums[LEAVE_TYPES.indexOf(l.getString("leave_type"))] += l.getDouble("num_days");
                    }
                }
                JSONArray stats = new JSONArray();
                double total = 0;
                for (int i = 0; i < sums.length; i++) {
                    stats.put(new JSONObject().put("label", LEAVE_LABELS[i]).put("value", sums[i]).put("type", LEAVE_TYPES.get(i)));
                    total += sums[i];
                }
                stats.put(new JSONObject().put("label", "Total").put("value", total).put("type", "total"));
                return ok().put("data", new JSONObject().put("leaves", list).put("stats", stats));
            }
            case "POST leaves/calc-days": {
                String period = period(b);
                LocalDate[] r = range(b, period);
                boolean overlap = false;
                for (JSONObject l : leavesOf(me, false)) {
                    overlap |= !LocalDate.parse(l.getString("end_date")).isBefore(r[0])
                            && !LocalDate.parse(l.getString("start_date")).isAfter(r[1]);
                }
                return ok().put("data", new JSONObject().put("num_of_leaves", days(period, r[0], r[1])).put("has_overlap", overlap));
            }
            case "POST leaves/submit": {
                String type = text(b, "type");
                if (!LEAVE_TYPES.contains(type)) throw new Fail(400, "Invalid leave type");
                String period = period(b);
                LocalDate[] r = range(b, period);
                double days = days(period, r[0], r[1]);
                if (days == 0) throw new Fail(400, "The leave has no working days");
                int id = nextId++;
                leaves.add(new JSONObject().put("id", id).put("email", me).put("leave_type", type)
                        .put("leave_period_type", period).put("start_date", r[0].toString()).put("end_date", r[1].toString())
                        .put("num_days", days).put("copy_emails", b.optString("copy_mail_ist").trim())
                        .put("start_half", b.optInt("start_half")).put("end_half", b.optInt("end_half"))
                        .put("comment", b.optString("comment")).put("public_comment", b.optBoolean("public_comment"))
                        .put("created_date", LocalDateTime.now().format(LEAVE_CREATED)).put("cancelled", false));
                return ok().put("message", "Leave submitted").put("data", new JSONObject().put("id", id).put("num_days", days));
            }
            case "POST leaves/cancel": {
                int id = whole(b, "id");
                for (JSONObject l : leavesOf(me, false)) {
                    if (l.getInt("id") == id) {
                        if (LocalDate.parse(l.getString("end_date")).isBefore(today)) throw new Fail(400, "A past leave can't be cancelled");
                        l.put("cancelled", true);
                        return ok().put("message", "Leave cancelled");
                    }
                }
                throw new Fail(404, "Leave not found");
            }
            case "GET leaves/foram-params": {
                String last = "";
                List<JSONObject> all = leavesOf(me, true);
                all.sort(Comparator.comparing((JSONObject l) -> l.optString("created_date")).thenComparing(l -> l.optInt("id")));
                if (!all.isEmpty()) last = all.get(all.size() - 1).getString("copy_emails");
                return ok().put("data", new JSONObject().put("last_copy_emails", last));
            }

            case "POST infra/listwifi":
                return ok().put("data", new JSONObject().put("guest_acc", new JSONArray(wifi.keySet())));
            case "POST infra/createwifi": {
                String username = text(b, "username"), password = text(b, "password");
                if (wifi.containsKey(username)) throw new Fail(409, "Username already exists");
                wifi.put(username, password);
                return ok().put("message", "Guest account created")
                        .put("data", new JSONObject().put("guest_acc", "Username: " + username + "\nPassword: " + password));
            }
            case "POST infra/deletewifi": {
                if (wifi.remove(text(b, "username")) == null) throw new Fail(404, "No such guest account");
                return ok().put("message", "Guest account deleted");
            }

            case "GET travel/flights": {
                String current = q.getOrDefault("currentFlights", "false");
                if (!current.equals("true") && !current.equals("false")) throw new Fail(400, "Invalid currentFlights");
                JSONArray data = new JSONArray();
                for (JSONObject t : trips) {
                    if ((!t.has("email") || t.getString("email").equals(me))
                            && (current.equals("false") || t.getLong("landed") > System.currentTimeMillis())) {
                        data.put(new JSONObject().put("travel_id", t.getString("travel_id")).put("flights", t.getJSONArray("flights")));
                    }
                }
                return ok().put("data", data);
            }

            case "POST opd/submit": {
                JSONArray items = b.optJSONArray("items");
                if (items == null || items.length() == 0) throw new Fail(400, "No bills");
                int recordId = nextId++;
                List<JSONObject> added = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject bill = items.optJSONObject(i);
                    if (bill == null) throw new Fail(400, "Invalid bill");
                    String category = text(bill, "category");
                    if (!category.equals("General") && !category.equals("Spectacles")) throw new Fail(400, "Invalid category");
                    LocalDate date = date(bill, "billDate");
                    if (date.isAfter(today) || date.getYear() < today.getYear() - 1) throw new Fail(400, "Bill date out of range");
                    double amount;
                    try {
                        amount = Double.parseDouble(text(bill, "amount"));
                    } catch (NumberFormatException e) {
                        throw new Fail(400, "Invalid amount");
                    }
                    if (!(amount > 0)) throw new Fail(400, "Invalid amount");
                    added.add(new JSONObject().put("recordId", recordId).put("email", me).put("claimedDate", today.toString())
                            .put("billDate", date.toString()).put("description", text(bill, "description"))
                            .put("category", category).put("billRef", text(bill, "billRef"))
                            .put("amount", amount).put("status", "Pending"));
                }
                JSONObject limits = settings.getJSONObject("opd_limits");
                for (int year = today.getYear() - 1; year <= today.getYear(); year++) {
                    List<JSONObject> all = claimsOf(me, year);
                    for (JSONObject c : added) {
                        if (LocalDate.parse(c.getString("billDate")).getYear() == year) all.add(c);
                    }
                    double[] t = totals(all);
                    if (t[0] + t[1] > limits.getDouble("total") || t[1] > limits.getDouble("spectacles")) {
                        throw new Fail(400, "Insufficient OPD claim balance");
                    }
                }
                claims.addAll(added);
                return ok().put("message", "Claim submitted").put("data", new JSONObject().put("recordId", recordId));
            }
            case "GET opd/history": {
                JSONObject data = new JSONObject();
                for (int year = today.getYear() - 1; year <= today.getYear(); year++) {
                    List<JSONObject> mine = claimsOf(me, year);
                    mine.sort(Comparator.comparing((JSONObject c) -> c.optString("claimedDate")).thenComparing(c -> c.optInt("recordId")));
                    JSONArray list = new JSONArray();
                    for (JSONObject c : mine) {
                        list.put(new JSONObject().put("recordId", c.getInt("recordId")).put("claimedDate", c.getString("claimedDate"))
                                .put("billDate", c.getString("billDate")).put("description", c.getString("description"))
                                .put("category", c.getString("category")).put("billRef", c.getString("billRef"))
                                .put("amount", c.getDouble("amount")).put("status", c.getString("status")));
                    }
                    double[] t = totals(mine);
                    data.put(year == today.getYear() ? "currentClaims" : "previousClaims", new JSONObject()
                            .put("claimedGeneralTotal", t[0]).put("claimedSpecTotal", t[1]).put("claims", list));
                }
                return ok().put("data", data);
            }

            case "GET stat/quarter":
                return ok().put("data", settings.getJSONObject("quarter"));
            case "GET misc/getfoodform": {
                JSONArray data = new JSONArray();
                LocalDate monday = today.with(DayOfWeek.MONDAY);
                for (int d = 0; d < 7; d++) {
                    LocalDate day = monday.plusDays(d);
                    JSONArray menu = meals.optJSONArray(day.getDayOfWeek().name());
                    if (menu == null) continue;
                    JSONArray dayMeals = new JSONArray();
                    for (int i = 0; i < menu.length(); i++) {
                        JSONObject m = menu.getJSONObject(i);
                        dayMeals.put(new JSONObject().put("date", day.toString()).put("supplier", m.getString("supplier"))
                                .put("meal", m.getString("meal")).put("food", m.getString("food")));
                    }
                    data.put(dayMeals);
                }
                return ok().put("data", data);
            }
            case "POST misc/submitdod": {
                JSONObject dinner = settings.getJSONObject("dinner");
                String office = text(b, "office"), option = text(b, "option"), reason = text(b, "reason");
                if (!strings(dinner.getJSONArray("offices")).contains(office)) throw new Fail(400, "Unknown office");
                if (!strings(dinner.getJSONArray("options")).contains(option)) throw new Fail(400, "Unknown dinner option");
                dinners.add(new JSONObject().put("email", me).put("date", today.toString()).put("office", office)
                        .put("option", option).put("reason", reason));
                return ok().put("message", "Your dinner request (" + option + ", " + office + ") for " + today + " has been placed.");
            }
            default:
                throw new Fail(404, "Not found");
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private Item newItem(String title, String message, String type, String group, long created) throws Exception {
        Item i = new Item();
        i.id = nextId++;
        i.created = created;
        i.fields = new JSONObject().put("title", title).put("message", message).put("type", type)
                .put("display_group", group).put("image", "").put("misc_2", "");
        feed.add(i);
        return i;
    }

    private List<Item> newestFirst() {
        List<Item> list = new ArrayList<>(feed);
        list.sort(Comparator.comparingLong((Item i) -> i.created).thenComparingInt(i -> i.id).reversed());
        return list;
    }

    /** {success, data: [feed items]} and, when there are none, the message the app looks for. */
    private static JSONObject feedAnswer(List<Item> items, String me) throws Exception {
        JSONArray data = new JSONArray();
        for (Item i : items) {
            String date = FEED_DATE.format(Instant.ofEpochMilli(i.created));
            data.put(new JSONObject(i.fields.toString()).put("id", i.id).put("created", date).put("updated", date)
                    .put("has_read", i.readBy.contains(me) ? 1 : 0));
        }
        JSONObject answer = ok().put("data", data);
        return data.length() == 0 ? answer.put("message", "No feed found") : answer;
    }

    private Item item(JSONObject b) throws Fail {
        int id = whole(b, "feedId");
        for (Item i : feed) {
            if (i.id == id) return i;
        }
        throw new Fail(404, "Feed not found");
    }

    private JSONObject user(String email) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("work_email").equals(email)) return users.getJSONObject(i);
        }
        return null;
    }

    private List<JSONObject> leavesOf(String me, boolean withCancelled) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject l : leaves) {
            if (l.optString("email").equals(me) && (withCancelled || !l.optBoolean("cancelled"))) list.add(l);
        }
        return list;
    }

    /** The user's claims (seed claims without an e-mail belong to everyone) whose bill is of that year. */
    private List<JSONObject> claimsOf(String me, int year) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : claims) {
            if ((!c.has("email") || c.optString("email").equals(me))
                    && LocalDate.parse(c.optString("billDate")).getYear() == year) list.add(c);
        }
        return list;
    }

    /** {general, spectacles} claimed, leaving out rejected claims. */
    private static double[] totals(List<JSONObject> list) {
        double[] t = new double[2];
        for (JSONObject c : list) {
            if (!c.optString("status").equals("Rejected")) t[c.optString("category").equals("General") ? 0 : 1] += c.optDouble("amount");
        }
        return t;
    }

    private static String period(JSONObject b) throws Fail {
        String period = text(b, "period_type");
        if (!PERIODS.contains(period)) throw new Fail(400, "Invalid period_type");
        return period;
    }

    /** start_date and, for "multiple", end_date; one day and half day use the start date alone. */
    private static LocalDate[] range(JSONObject b, String period) throws Fail {
        LocalDate start = date(b, "start_date");
        LocalDate end = period.equals("multiple") ? date(b, "end_date") : start;
        if (end.isBefore(start)) throw new Fail(400, "end_date is before start_date");
        return new LocalDate[]{start, end};
    }

    /** Working days (Monday to Friday) from start to end inclusive; a half day counts 0.5. */
    private static double days(String period, LocalDate start, LocalDate end) {
        int count = 0;
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            if (!weekend(d)) count++;
        }
        return period.equals("half") ? count * 0.5 : count;
    }

    private static boolean weekend(LocalDate d) {
        return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    /** The working day n working days after (n < 0: before) d; n == 0 gives d or the next working day. */
    private static LocalDate workday(LocalDate d, int n) {
        int step = n < 0 ? -1 : 1;
        for (int left = Math.abs(n); left > 0 || weekend(d); ) {
            d = d.plusDays(step);
            if (left > 0 && !weekend(d)) left--;
        }
        return d;
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) set.add(array.optString(i));
        return set;
    }

    /** A non-blank string value. */
    private static String text(JSONObject b, String key) throws Fail {
        Object v = b.opt(key);
        if (!(v instanceof String || v instanceof Number) || v.toString().trim().isEmpty()) throw new Fail(400, "Missing " + key);
        return v.toString().trim();
    }

    /** A whole number given as a JSON number or a decimal string. */
    private static int whole(JSONObject b, String key) throws Fail {
        try {
            return Integer.parseInt(text(b, key));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid " + key);
        }
    }

    private static LocalDate date(JSONObject b, String key) throws Fail {
        try {
            return LocalDate.parse(text(b, key));
        } catch (java.time.format.DateTimeParseException e) {
            throw new Fail(400, "Invalid " + key);
        }
    }

    /** A required whole-number query parameter, at least min. */
    private static int number(Map<String, String> q, String key, int min) throws Fail {
        try {
            int v = Integer.parseInt(q.get(key));
            if (v < min) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid " + key);
        }
    }
}
