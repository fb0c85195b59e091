/*
 * Stand-in for the daycare's web service (the code's .../AuthService.svc/ registration calls and the
 * per-daycare REST base they hand out). On the test class path only; it listens on 127.0.0.1.
 * It answers from seed.json (next to this class, relative dates computed at load time) and from
 * its in-memory state, which the action calls change.
 *
 * Wire contract (paths relative to getBaseUrl(); JSON bodies; errors are text/plain):
 *   POST requestVerificationNumber {phoneNumber}                -> {"code":"1234"} (new code per call)
 *   POST getRegistrationEssentials {phoneNumber, verificationNumber, forceRegister} -> {"url": base, "c": guid}
 *   POST registerDevice {userId, phoneNumber, verificationNumber, forceRegister, guid?, pushToken?}
 *        -> RegisterParentResponse, response headers AuthToken, UserToken, AccountId (= guid)
 *   400 for an unknown number, a wrong code, or a number registered on another device unless forceRegister.
 *   Every other call needs request headers AccountId, AuthToken and UserToken, else 401.
 *   GET getRegistrationDetails; POST registerToken {token}; POST resetDevice (tokens become invalid).
 *   GET getFeeds, getActivities, getRequests, getTextMessages, getParentMessages, getPickups,
 *       getInvoices, getClassSchedules [?since=<ResponseTime>]: header ResponseTime (epoch ms); with
 *       since, only records whose modifyDate >= since (lists without modifyDate are always whole).
 *   GET getAttendance?year&month (month 1-12), getNutrition?year&month, getRegulations,
 *       getDailyForms?startDate=dd-MM-yyyy&childId (forms of that child for the 7 days from startDate).
 *   POST joinActivity, rateActivity, childAbsence, checkIn, addParentMessage, confirmMessageRead,
 *       editProfile -> {"id"}, requestPin -> {"value"}, removePin, uploadImage (multipart contactId,
 *       childId, file) -> {"id","img"}; the others -> {}.
 *   GET media/<name>: uploaded bytes, generated .png/.jpg images, generated .mp4 bytes (no headers needed).
 *   GET invoices/<invoiceSharingId>: the invoice as an HTML page (the invoices' viewLink).
 * Class schedule weekdays use java.util.Calendar's DAY_OF_WEEK numbering: 1 = Sunday ... 7 = Saturday.
 */
package com.zenvatra.daycarechannelbase.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings({"unchecked", "rawtypes"})
public class DaycareServer implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DAY = "dd-MM-yyyy";
    private static final String DATE_TIME = "dd-MM-yyyy'T'HH:mm:ss Z";
    /** Seed lists whose records carry modifyDate (epoch ms); the since filter works on these. */
    private static final String[] MODIFIED = {"activities", "requests", "dailyForms", "media", "textMessages",
            "childSubscriptions", "pickups", "invoices", "classSchedules", "parentMessages"};

    /** One registered device: the tokens it was issued and the contact it acts for. */
    private static class Device {
        String phoneKey;
        int contactId;
        String authToken = UUID.randomUUID().toString();
        String userToken = UUID.randomUUID().toString();
        String pushToken;
    }

    /** An error answer: status and a plain-text message. */
    private static class Reply extends RuntimeException {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final String baseUrl;
    private final Random random = new Random();
    private final String guid = UUID.randomUUID().toString();
    private final Map<String, Object> db;
    private final Map<String, Integer> codes = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Set<String> otherDevices = new HashSet<>();
    private final Map<Integer, String> pins = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private byte[] lastUpload;
    private String lastPushToken;
    private long profileTime;
    private int nextId = 20000;

    /** Starts the service on 127.0.0.1:port (0 = a free port). */
    public static DaycareServer start(int port) {
        try {
            return new DaycareServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private DaycareServer(int port) throws IOException {
        db = load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        resolve(db);
        server.createContext("/", this);
        server.start();
    }

    /** "http://127.0.0.1:PORT/" */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- accessors for tests (live state; the seed lists are those of seed.json plus classSchedules) ----

    /** The phone number of the seed's main user. */
    public synchronized String getUserPhoneNumber() {
        return (String) contact(intOf(db.get("userContactId"))).get("pn");
    }

    /** The last verification code issued for this number, or null. */
    public synchronized String getVerificationCode(String phoneNumber) {
        Integer code = codes.get(key(phoneNumber));
        return code == null ? null : String.valueOf(code);
    }

    /** Registers a device for a known number as registerDevice (forced) does: {AccountId, AuthToken, UserToken}. */
    public synchronized String[] registerDevice(String phoneNumber) {
        Device device = newDevice(contactByPhone(phoneNumber), key(phoneNumber));
        return new String[] {guid, device.authToken, device.userToken};
    }

    public synchronized boolean isTokenValid(String authToken) {
        return devices.containsKey(authToken);
    }

    /** The last push token stored by registerToken or registerDevice. */
    public synchronized String getPushToken() {
        return lastPushToken;
    }

    public synchronized void setRegulations(String html) {
        db.put("regulations", html);
    }

    /** A seed list by name, e.g. "pickups", "parentMessages", "childAbsences", "contacts". */
    public synchronized List<Map<String, Object>> getList(String name) {
        return list(name);
    }

    public synchronized Map<String, Object> getContact(int contactId) {
        return find("contacts", "id", contactId);
    }

    public synchronized String getActivityStatus(int activityId, int childId) {
        return (String) activityChild(need(find("activities", "activityId", activityId), "activity"), childId).get("status");
    }

    public synchronized int getRating(int activityId, int childId) {
        return intOf(activityChild(need(find("activities", "activityId", activityId), "activity"), childId).get("rating"));
    }

    /** Whether the child has an absence on that day ("dd-MM-yyyy"). */
    public synchronized boolean isAbsent(int childId, String day) {
        return absence(childId, day) != null;
    }

    public synchronized boolean isMessageRead(int childDeviceTextMessageId) {
        for (Map<String, Object> message : list("textMessages")) {
            for (Map<String, Object> child : (List<Map<String, Object>>) message.get("children")) {
                if (intOf(child.get("childDeviceTextMessageId")) == childDeviceTextMessageId) {
                    return Boolean.TRUE.equals(child.get("isRead"));
                }
            }
        }
        return false;
    }

    /** The PIN last issued for a contact, or null (none or removed). */
    public synchronized String getPin(int contactId) {
        return pins.get(contactId);
    }

    /** The bytes of the last uploaded image file, or null. */
    public synchronized byte[] getLastUpload() {
        return lastUpload;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        synchronized (this) {
            try {
                Object result = route(exchange);
                if (result instanceof byte[]) {
                    body = (byte[]) result;
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                    body = MAPPER.writeValueAsBytes(result);
                }
            } catch (Reply reply) {
                status = reply.status;
                body = reply.getMessage().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (name.startsWith("media/")) {
            get(exchange);
            return media(exchange, name);
        }
        if (name.startsWith("invoices/")) {
            get(exchange);
            return invoicePage(exchange, name.substring("invoices/".length()));
        }
        switch (name) {
            case "requestVerificationNumber":
                return requestCode(post(exchange));
            case "getRegistrationEssentials":
                return essentials(post(exchange));
            case "registerDevice":
                return registerDevice(exchange, post(exchange));
            default:
                break;
        }
        Device device = auth(exchange);
        Long since = parseLong(query.get("since"));
        switch (name) {
            case "getRegistrationDetails":
                get(exchange);
                return registration(device);
            case "registerToken":
                device.pushToken = str(post(exchange).get("token"));
                lastPushToken = device.pushToken;
                return new LinkedHashMap<>();
            case "resetDevice":
                post(exchange);
                devices.remove(device.authToken);
                return new LinkedHashMap<>();
            case "getFeeds": {
                get(exchange);
                Map<String, Object> feeds = lists(exchange, since, "activities", "activities", "requests", "requests",
                        "dailyForm", "dailyForms", "albums", "albums", "media", "media", "textMessages", "textMessages",
                        "childSubscriptions", "childSubscriptions", "pickups", "pickups", "accountingProducts", "products",
                        "accountingInvoices", "invoices");
                if (since == null || profileTime >= since) {
                    feeds.put("registrationDetails", registration(device));
                }
                return feeds;
            }
            case "getActivities":
                get(exchange);
                return lists(exchange, since, "activities", "activities");
            case "getRequests":
                get(exchange);
                return lists(exchange, since, "requests", "requests");
            case "getTextMessages":
                get(exchange);
                return lists(exchange, since, "textMessages", "textMessages");
            case "getParentMessages":
                get(exchange);
                return lists(exchange, since, "messageItems", "messageItems", "messages", "parentMessages");
            case "getPickups":
                get(exchange);
                return lists(exchange, since, "pickups", "pickups");
            case "getInvoices":
                get(exchange);
                return lists(exchange, since, "products", "products", "invoices", "invoices");
            case "getClassSchedules":
                get(exchange);
                return lists(exchange, since, "classScheduleActivities", "classScheduleActivities", "classSchedules", "classSchedules");
            case "getAttendance":
                get(exchange);
                return attendance(query);
            case "getNutrition":
                get(exchange);
                return nutrition(query);
            case "getRegulations":
                get(exchange);
                return map("regulations", db.get("regulations"));
            case "getDailyForms":
                get(exchange);
                return dailyForms(query);
            case "joinActivity":
                return joinActivity(post(exchange));
            case "rateActivity":
                return rateActivity(post(exchange));
            case "childAbsence":
                return childAbsence(post(exchange));
            case "checkIn":
                return checkIn(device, post(exchange));
            case "addParentMessage":
                return addParentMessage(device, post(exchange));
            case "confirmMessageRead":
                return confirmMessageRead(post(exchange));
            case "editProfile":
                return editProfile(post(exchange));
            case "requestPin":
                return requestPin(post(exchange));
            case "removePin":
                return removePin(post(exchange));
            case "uploadImage":
                return uploadImage(exchange);
            default:
                throw new Reply(404, "Not found: " + name);
        }
    }

    private void get(HttpExchange exchange) {
        if (!"GET".equals(exchange.getRequestMethod())) {
            throw new Reply(405, "Use GET");
        }
    }

    /** Checks POST and reads the JSON body (an empty body is an empty object). */
    private Map<String, Object> post(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new Reply(405, "Use POST");
        }
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length == 0) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, Object> body = MAPPER.readValue(bytes, LinkedHashMap.class);
            return body == null ? new LinkedHashMap<String, Object>() : body;
        } catch (IOException e) {
            throw new Reply(400, "The request body is not valid JSON.");
        }
    }

    private Device auth(HttpExchange exchange) {
        Headers headers = exchange.getRequestHeaders();
        Device device = devices.get(String.valueOf(headers.getFirst("AuthToken")));
        if (device == null || !guid.equals(headers.getFirst("AccountId")) || !device.userToken.equals(headers.getFirst("UserToken"))) {
            throw new Reply(401, "This device is not registered.");
        }
        return device;
    }

    // ---- registration ----

    private Object requestCode(Map<String, Object> body) {
        String phone = str(body.get("phoneNumber"));
        if (contactByPhone(phone) == null) {
            throw new Reply(400, "This phone number is not known to the daycare.");
        }
        int code = 1000 + random.nextInt(9000);
        codes.put(key(phone), code);
        return map("code", String.valueOf(code));
    }

    /** The contact registering, after checking the number, the code and the other-device rule. */
    private Map<String, Object> registrant(Map<String, Object> body) {
        String phone = str(body.get("phoneNumber"));
        Map<String, Object> contact = contactByPhone(phone);
        if (contact == null) {
            throw new Reply(400, "This phone number is not known to the daycare.");
        }
        Integer code = codes.get(key(phone));
        if (code == null || !String.valueOf(code).equals(String.valueOf(body.get("verificationNumber")).trim())) {
            throw new Reply(400, "The verification code is not valid.");
        }
        if (!Boolean.TRUE.equals(body.get("forceRegister")) && registeredElsewhere(key(phone))) {
            throw new Reply(400, "This phone number is already registered on another device.");
        }
        return contact;
    }

    private Object essentials(Map<String, Object> body) {
        registrant(body);
        return map("url", baseUrl, "c", guid);
    }

    private Object registerDevice(HttpExchange exchange, Map<String, Object> body) {
        Map<String, Object> contact = registrant(body);
        if (body.get("guid") != null && !guid.equals(body.get("guid"))) {
            throw new Reply(400, "Unknown account.");
        }
        String phoneKey = key(str(body.get("phoneNumber")));
        codes.remove(phoneKey);
        Device device = newDevice(contact, phoneKey);
        if (body.get("pushToken") != null) {
            device.pushToken = str(body.get("pushToken"));
            lastPushToken = device.pushToken;
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("AuthToken", device.authToken);
        headers.set("UserToken", device.userToken);
        headers.set("AccountId", guid);
        return registration(device);
    }

    /** A new device for the contact; earlier devices of that number lose their tokens. */
    private Device newDevice(Map<String, Object> contact, String phoneKey) {
        if (contact == null) {
            throw new Reply(400, "This phone number is not known to the daycare.");
        }
        otherDevices.remove(phoneKey);
        for (Iterator<Device> it = devices.values().iterator(); it.hasNext(); ) {
            if (it.next().phoneKey.equals(phoneKey)) {
                it.remove();
            }
        }
        Device device = new Device();
        device.phoneKey = phoneKey;
        device.contactId = intOf(contact.get("id"));
        devices.put(device.authToken, device);
        return device;
    }

    private boolean registeredElsewhere(String phoneKey) {
        for (Device device : devices.values()) {
            if (device.phoneKey.equals(phoneKey)) {
                return true;
            }
        }
        return otherDevices.contains(phoneKey);
    }

    /** RegisterParentResponse: account flags, user, the other contacts, children, guid. */
    private Map<String, Object> registration(Device device) {
        Map<String, Object> response = new LinkedHashMap<>((Map<String, Object>) db.get("account"));
        response.put("guid", guid);
        response.put("user", contact(device.contactId));
        List<Map<String, Object>> others = new ArrayList<>();
        for (Map<String, Object> contact : list("contacts")) {
            if (intOf(contact.get("id")) != device.contactId) {
                others.add(contact);
            }
        }
        response.put("contacts", others);
        response.put("children", list("children"));
        return response;
    }

    // ---- lists ----

    /** Wire key / seed list pairs, filtered by since; sets the ResponseTime header. */
    private Map<String, Object> lists(HttpExchange exchange, Long since, String... pairs) {
        Map<String, Object> response = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            List<Map<String, Object>> records = new ArrayList<>();
            for (Map<String, Object> record : list(pairs[i + 1])) {
                Object modified = record.get("modifyDate");
                if (since == null || !(modified instanceof Number) || ((Number) modified).longValue() >= since) {
                    records.add(record);
                }
            }
            response.put(pairs[i], records);
        }
        exchange.getResponseHeaders().set("ResponseTime", String.valueOf(System.currentTimeMillis()));
        return response;
    }

    private Object attendance(Map<String, String> query) {
        Calendar from = month(query);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MONTH, 1);
        List<Map<String, Object>> subscriptions = new ArrayList<>();
        for (Map<String, Object> subscription : list("childSubscriptions")) {
            Date start = parseDay(subscription.get("startDate"));
            Date end = parseDay(subscription.get("endDate"));
            if ((start == null || start.before(to.getTime())) && (end == null || !end.before(from.getTime()))) {
                subscriptions.add(subscription);
            }
        }
        return map("childSubscriptions", subscriptions,
                "childAbsences", inMonth("childAbsences", "childAbsenceDate", from, to),
                "vacations", inMonth("vacations", "vacationDate", from, to));
    }

    private List<Map<String, Object>> inMonth(String name, String dateKey, Calendar from, Calendar to) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> record : list(name)) {
            Date date = parseDay(record.get(dateKey));
            if (date != null && !date.before(from.getTime()) && date.before(to.getTime())) {
                records.add(record);
            }
        }
        return records;
    }

    /** Meals on each weekday (Monday to Friday) of the month that is no vacation, from the menu rotation. */
    private Object nutrition(Map<String, String> query) {
        Calendar day = month(query);
        int month = day.get(Calendar.MONTH);
        List<List<String>> menus = (List<List<String>>) db.get("menus");
        Set<String> vacations = new HashSet<>();
        for (Map<String, Object> vacation : list("vacations")) {
            vacations.add(String.valueOf(vacation.get("vacationDate")));
        }
        List<Map<String, Object>> dailyMeals = new ArrayList<>();
        for (; day.get(Calendar.MONTH) == month; day.add(Calendar.DAY_OF_MONTH, 1)) {
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            String date = format(DAY, day.getTime());
            if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY && !vacations.contains(date)) {
                dailyMeals.add(map("date", date, "meals", menus.get(day.get(Calendar.DAY_OF_YEAR) % menus.size())));
            }
        }
        return map("dailyMeals", dailyMeals);
    }

    private Object dailyForms(Map<String, String> query) {
        Date start = parseDay(query.get("startDate"));
        if (start == null) {
            throw new Reply(400, "startDate must be dd-MM-yyyy.");
        }
        long end = start.getTime() + 7L * 24 * 3600 * 1000;
        int childId = intOf(query.get("childId"));
        List<Map<String, Object>> forms = new ArrayList<>();
        for (Map<String, Object> form : list("dailyForms")) {
            Date date = parseDay(form.get("date"));
            if (intOf(form.get("childId")) == childId && date != null && !date.before(start) && date.getTime() < end) {
                forms.add(form);
            }
        }
        return map("dailyForms", forms);
    }

    // ---- actions ----

    private Object joinActivity(Map<String, Object> body) {
        Map<String, Object> activity = need(find("activities", "activityId", intOf(body.get("activityId"))), "activity");
        Map<String, Object> child = activityChild(activity, intOf(body.get("childId")));
        if (Boolean.TRUE.equals(activity.get("isCanceled"))) {
            throw new Reply(400, "This activity has been canceled.");
        }
        Object registration = activity.get("registrationDate");
        if (registration instanceof Number && System.currentTimeMillis() > ((Number) registration).longValue()) {
            throw new Reply(400, "Registration for this activity is closed.");
        }
        String status = Boolean.TRUE.equals(body.get("isJoining")) ? "ISATTENDING" : "ISNOTATTENDING";
        if (!status.equals(child.get("status"))) {
            int attending = intOf(activity.get("childrenAttending"));
            if ("ISATTENDING".equals(status)) {
                attending++;
            } else if ("ISATTENDING".equals(child.get("status"))) {
                attending--;
            }
            activity.put("childrenAttending", attending);
            child.put("status", status);
        }
        activity.put("modifyDate", System.currentTimeMillis());
        return new LinkedHashMap<>();
    }

    private Object rateActivity(Map<String, Object> body) {
        Map<String, Object> activity = need(find("activities", "activityId", intOf(body.get("activityId"))), "activity");
        Object rating = body.get("rating");
        activityChild(activity, intOf(body.get("childId"))).put("rating",
                Math.round(rating instanceof Number ? ((Number) rating).floatValue() : 0f));
        activity.put("modifyDate", System.currentTimeMillis());
        return new LinkedHashMap<>();
    }

    /** isGoing false adds an absence for the day, true removes it. */
    private Object childAbsence(Map<String, Object> body) {
        Date date = parseDay(body.get("childAbsenceDate"));
        if (date == null) {
            throw new Reply(400, "childAbsenceDate must be dd-MM-yyyy.");
        }
        int childId = intOf(need(find("children", "id", intOf(body.get("childId"))), "child").get("id"));
        Map<String, Object> absence = absence(childId, format(DAY, date));
        if (Boolean.TRUE.equals(body.get("isGoing"))) {
            list("childAbsences").remove(absence);
        } else if (absence == null) {
            list("childAbsences").add(map("childAbsenceId", nextId++, "childId", childId, "childAbsenceDate", format(DAY, date),
                    "reason", body.get("reason"), "deleted", false));
        }
        return new LinkedHashMap<>();
    }

    private Object checkIn(Device device, Map<String, Object> body) {
        List<Integer> childIds = ints(body.get("childIds"));
        if (childIds.isEmpty()) {
            throw new Reply(400, "No child given.");
        }
        for (int childId : childIds) {
            need(find("children", "id", childId), "child");
        }
        long now = System.currentTimeMillis();
        for (int childId : childIds) {
            list("pickups").add(map("childTrackingId", nextId++, "childId", childId, "contactId", device.contactId,
                    "date", format(DATE_TIME, new Date(now)), "action", Boolean.TRUE.equals(body.get("dropping")) ? "Dropping" : "Picking",
                    "link", contact(device.contactId).get("img"), "modifyDate", now, "isRead", true, "deleted", false));
        }
        return new LinkedHashMap<>();
    }

    private Object addParentMessage(Device device, Map<String, Object> body) {
        need(find("messageItems", "parentMessageItemId", intOf(body.get("parentMessageItemId"))), "message item");
        List<Integer> childIds = ints(body.get("childIds"));
        if (childIds.isEmpty()) {
            throw new Reply(400, "No child given.");
        }
        for (int childId : childIds) {
            need(find("children", "id", childId), "child");
        }
        long now = System.currentTimeMillis();
        list("parentMessages").add(map("parentMessageId", nextId++, "parentMessageItemId", intOf(body.get("parentMessageItemId")),
                "contactId", device.contactId, "childIds", childIds, "comments", body.get("comments"),
                "messageDate", format(DATE_TIME, new Date(now)), "readDate", null, "isRead", false, "isReadByUser", true,
                "deleted", false, "modifyDate", now));
        return new LinkedHashMap<>();
    }

    /** Marks the given child-device messages read; a message is read when all its children's are. */
    private Object confirmMessageRead(Map<String, Object> body) {
        List<Integer> ids = ints(body.get("ids"));
        for (Map<String, Object> message : list("textMessages")) {
            boolean changed = false;
            boolean allRead = true;
            for (Map<String, Object> child : (List<Map<String, Object>>) message.get("children")) {
                if (ids.contains(intOf(child.get("childDeviceTextMessageId")))) {
                    child.put("isRead", true);
                    changed = true;
                }
                allRead &= Boolean.TRUE.equals(child.get("isRead"));
            }
            if (changed) {
                message.put("isRead", allRead);
                message.put("modifyDate", System.currentTimeMillis());
            }
        }
        return new LinkedHashMap<>();
    }

    /** contactId 0 adds a contact; removeLink drops its image. */
    private Object editProfile(Map<String, Object> body) {
        int contactId = intOf(body.get("contactId"));
        Map<String, Object> contact;
        if (contactId == 0) {
            contact = map("id", nextId++, "f", null, "l", null, "r", null, "pn", null, "email", null, "img", null, "g", null,
                    "bd", 0, "bm", 0, "by", 0, "edit", true, "req", false, "rem", false);
            list("contacts").add(contact);
        } else {
            contact = need(find("contacts", "id", contactId), "contact");
            if (!Boolean.TRUE.equals(contact.get("edit"))) {
                throw new Reply(400, "This contact cannot be edited.");
            }
        }
        contact.put("f", body.get("firstName"));
        contact.put("l", body.get("lastName"));
        contact.put("bd", intOf(body.get("birthDay")));
        contact.put("bm", intOf(body.get("birthMonth")));
        contact.put("by", intOf(body.get("birthYear")));
        contact.put("email", body.get("email"));
        contact.put("pn", body.get("cellPhone"));
        if (Boolean.TRUE.equals(body.get("removeLink"))) {
            contact.put("img", null);
        }
        profileTime = System.currentTimeMillis();
        return map("id", contact.get("id"));
    }

    private Object requestPin(Map<String, Object> body) {
        Map<String, Object> contact = need(find("contacts", "id", intOf(body.get("contactId"))), "contact");
        if (!Boolean.TRUE.equals(contact.get("req"))) {
            throw new Reply(400, "A PIN cannot be requested for this contact.");
        }
        String pin = String.valueOf(1000 + random.nextInt(9000));
        pins.put(intOf(contact.get("id")), pin);
        return map("value", pin);
    }

    private Object removePin(Map<String, Object> body) {
        Map<String, Object> contact = need(find("contacts", "id", intOf(body.get("contactId"))), "contact");
        if (!Boolean.TRUE.equals(contact.get("rem"))) {
            throw new Reply(400, "The PIN of this contact cannot be removed.");
        }
        pins.remove(intOf(contact.get("id")));
        return new LinkedHashMap<>();
    }

    /** Multipart contactId, childId, file: stores the file as a media link, set on the child (childId > 0) or contact. */
    private Object uploadImage(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new Reply(405, "Use POST");
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            throw new Reply(400, "Expected multipart/form-data.");
        }
        String boundary = type.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            String partName = attribute(head, "name");
            if (attribute(head, "filename") != null || "file".equals(partName)) {
                fileName = attribute(head, "filename");
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (partName != null) {
                fields.put(partName, value.trim());
            }
        }
        if (file == null || file.length == 0) {
            throw new Reply(400, "No file was uploaded.");
        }
        int childId = intOf(fields.get("childId"));
        Map<String, Object> owner = childId > 0 ? need(find("children", "id", childId), "child")
                : need(find("contacts", "id", intOf(fields.get("contactId"))), "contact");
        String extension = file.length > 4 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G' ? "png" : "jpg";
        String link = "media/upload-" + (nextId++) + "." + extension;
        uploads.put(link, file);
        lastUpload = file;
        owner.put("img", link);
        profileTime = System.currentTimeMillis();
        return map("id", owner.get("id"), "img", link);
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    // ---- media and pages ----

    private byte[] media(HttpExchange exchange, String name) throws IOException {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = "mp4".equals(extension) ? "video/mp4" : "png".equals(extension) ? "image/png" : "image/jpeg";
        byte[] bytes = uploads.get(name);
        if (bytes == null && "mp4".equals(extension)) {
            bytes = video(name);
        } else if (bytes == null && (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg"))) {
            bytes = image(name, extension.equals("png") ? "png" : "jpg");
        } else if (bytes == null) {
            throw new Reply(404, "Not found: " + name);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        return bytes;
    }

    /** A plain picture whose colours follow from the name. */
    private static byte[] image(String name, String format) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int hash = name.hashCode();
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color color = new Color(64 + (hash & 127), 64 + ((hash >> 8) & 127), 64 + ((hash >> 16) & 127));
        graphics.setColor(color);
        graphics.fillRect(0, 0, 160, 120);
        graphics.setColor(color.brighter());
        graphics.fillOval(40, 20, 80, 80);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** An MP4 file type box followed by a media data box of bytes that follow from the name. */
    private static byte[] video(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(32);
        out.writeBytes("ftypisom");
        out.writeInt(512);
        out.writeBytes("isomiso2avc1mp41");
        byte[] data = new byte[32 * 1024];
        new Random(name.hashCode()).nextBytes(data);
        out.writeInt(8 + data.length);
        out.writeBytes("mdat");
        out.write(data);
        return bytes.toByteArray();
    }

    private byte[] invoicePage(HttpExchange exchange, String id) {
        Map<String, Object> invoice = need(find("invoices", "invoiceSharingId", intOf(id)), "invoice");
        Map<String, Object> account = (Map<String, Object>) db.get("account");
        String html = "<html><body><h1>" + account.get("name") + "</h1><h2>Invoice " + invoice.get("invoiceNumber") + "</h2>"
                + "<p>Date: " + invoice.get("invoiceDate") + "<br>Due: " + invoice.get("dueDate") + "</p>"
                + "<p>Amount: " + invoice.get("amount") + " " + account.get("currency") + "<br>Balance: " + invoice.get("balance")
                + " " + account.get("currency") + "</p><p>Products: " + invoice.get("productIds") + "</p></body></html>";
        exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        return html.getBytes(StandardCharsets.UTF_8);
    }

    // ---- seed ----

    private static Map<String, Object> load() throws IOException {
        InputStream in = DaycareServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IOException("seed.json is not on the class path");
        }
        try {
            return MAPPER.readValue(in, LinkedHashMap.class);
        } finally {
            in.close();
        }
    }

    /** Computes the relative dates and the base URL, expands classDays into classSchedules, sets modifyDate. */
    private void resolve(Map<String, Object> seed) {
        resolveValue(seed);
        List<Map<String, Object>> schedules = new ArrayList<>();
        int id = 1501;
        for (Map<String, Object> day : (List<Map<String, Object>>) seed.remove("classDays")) {
            for (Object weekday : (List<?>) day.get("weekdays")) {
                for (List<?> slot : (List<List<?>>) day.get("slots")) {
                    schedules.add(map("classScheduleId", id++, "classId", day.get("classId"), "weekday", weekday,
                            "startTime", slot.get(0), "endTime", slot.get(1), "classScheduleActivityId", slot.get(2), "deleted", false));
                }
            }
        }
        seed.put("classSchedules", schedules);
        long now = System.currentTimeMillis();
        for (String name : MODIFIED) {
            for (Map<String, Object> record : list(name)) {
                if (record.get("modifyDate") == null) {
                    record.put("modifyDate", now);
                }
            }
        }
        for (Object phone : (List<?>) seed.get("otherDevices")) {
            otherDevices.add(key(String.valueOf(phone)));
        }
    }

    private Object resolveValue(Object value) {
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                entry.setValue(resolveValue(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<Object> items = (List<Object>) value;
            for (int i = 0; i < items.size(); i++) {
                items.set(i, resolveValue(items.get(i)));
            }
        } else if (value instanceof String && ((String) value).matches("@(ms|day|dt):.*")) {
            String text = (String) value;
            String kind = text.substring(1, text.indexOf(':'));
            String[] parts = text.substring(text.indexOf(':') + 1).trim().split(" ");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
            if (parts.length > 1) {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[1].split(":")[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1].split(":")[1]));
            }
            return kind.equals("ms") ? (Object) calendar.getTimeInMillis() : format(kind.equals("day") ? DAY : DATE_TIME, calendar.getTime());
        } else if (value instanceof String) {
            return ((String) value).replace("{base}", baseUrl);
        }
        return value;
    }

    // ---- helpers ----

    private List<Map<String, Object>> list(String name) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) db.get(name);
        if (list == null) {
            throw new IllegalArgumentException("No list " + name);
        }
        return list;
    }

    private Map<String, Object> find(String name, String idKey, int id) {
        for (Map<String, Object> record : list(name)) {
            if (intOf(record.get(idKey)) == id) {
                return record;
            }
        }
        return null;
    }

    private static Map<String, Object> need(Map<String, Object> record, String what) {
        if (record == null) {
            throw new Reply(400, "Unknown " + what + ".");
        }
        return record;
    }

    private Map<String, Object> contact(int contactId) {
        return need(find("contacts", "id", contactId), "contact");
    }

    /** The activity's entry for a known child, added as PENDING when the activity has none yet. */
    private Map<String, Object> activityChild(Map<String, Object> activity, int childId) {
        need(find("children", "id", childId), "child");
        List<Map<String, Object>> children = (List<Map<String, Object>>) activity.get("children");
        for (Map<String, Object> child : children) {
            if (intOf(child.get("childId")) == childId) {
                return child;
            }
        }
        Map<String, Object> child = map("childId", childId, "status", "PENDING", "deleted", false, "hasPaid", false, "rating", -1);
        children.add(child);
        return child;
    }

    private Map<String, Object> absence(int childId, String day) {
        for (Map<String, Object> absence : list("childAbsences")) {
            if (intOf(absence.get("childId")) == childId && String.valueOf(absence.get("childAbsenceDate")).equals(day)) {
                return absence;
            }
        }
        return null;
    }

    private Map<String, Object> contactByPhone(String phone) {
        String key = key(phone);
        for (Map<String, Object> contact : list("contacts")) {
            if (!key.isEmpty() && key.equals(key((String) contact.get("pn")))) {
                return contact;
            }
        }
        return null;
    }

    /** A phone number's last nine digits, so that "+33 6 12 34 56 78" and "0612345678" match. */
    private static String key(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    private static Calendar month(Map<String, String> query) {
        int year = intOf(query.get("year"));
        int month = intOf(query.get("month"));
        if (year < 1 || month < 1 || month > 12) {
            throw new Reply(400, "year and month (1-12) are required.");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static int intOf(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new Reply(400, "Not a number: " + value);
        }
    }

    private static List<Integer> ints(Object value) {
        List<Integer> ints = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                ints.add(intOf(item));
            }
        }
        return ints;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    private static Long parseLong(String value) {
        try {
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Date parseDay(Object value) {
        if (value == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(DAY, Locale.US);
            format.setLenient(false);
            return format.parse(value.toString());
        } catch (ParseException e) {
            return null;
        }
    }
}
