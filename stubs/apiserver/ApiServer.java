/*
 * Stand-in for the app's API server, which can't be had here: a small working replacement that
 * answers the app's POSTs to /api/index.php/user/... with the JSON the screens read. It keeps
 * users, sessions and SOS alerts in memory. Tests and the start example run it in-process on a
 * free loopback port; `main` runs it alone on a given port. The app reaches it through the
 * system property "panicapp.server".
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ApiServer {

    private static final String PREFIX = "/api/index.php/user/";

    /** The emergency centres' numbers: the server's own settings. */
    public static final String SMS_PHONE_BRAZIL = "+55 (61) 90000-0190";
    public static final String SMS_PHONE_COLOMBIA = "+57 (60) 10000-0123";
    public static final String CENTRAL_PHONE_BRAZIL = "190";
    public static final String CENTRAL_PHONE_COLOMBIA = "123";

    private final HttpServer server;
    private final Map<String, Map<String, String>> usersByEmail = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> usersByToken = new HashMap<>();
    private final Map<String, Map<String, String>> alerts = new HashMap<>();
    private int lastId;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** The scheme, host and port that "panicapp.server" takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The alert kept for a guid (latitude, longitude, active), or null. */
    public synchronized Map<String, String> alert(String guid) {
        return alerts.get(guid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = null;
        if (exchange.getRequestMethod().equals("POST")) {
            answer = answer(exchange.getRequestURI().getPath().substring(PREFIX.length()),
                    form(exchange.getRequestBody()));
        }
        byte[] body = (answer == null ? "Not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The answer to a call such as "login" with its form parameters; null for an unknown call. */
    public synchronized JsonObject answer(String call, Map<String, String> form) {
        String email = form.getOrDefault("email", "");
        switch (call) {
            case "user_register": {
                if (usersByEmail.containsKey(email)) {
                    return status("0", "This email is already registered");
                }
                Map<String, String> user = new HashMap<>();
                user.put("id", String.valueOf(++lastId));
                for (String key : new String[]{"language", "fullname", "email", "password", "mobile",
                        "emergency_contact1", "emergency_contact2", "country"}) {
                    user.put(key, form.getOrDefault(key, ""));
                }
                usersByEmail.put(email, user);
                return withInfo(status("1", "Registration complete: sign in with your email and password"), user);
            }
            case "login": {
                Map<String, String> user = usersByEmail.get(email);
                if (user == null || !user.get("password").equals(form.get("password"))) {
                    return status("0", "Wrong email or password");
                }
                String token = UUID.randomUUID().toString();
                usersByToken.put(token, user);
                JsonObject answer = withInfo(status("1", "Welcome"), user);
                answer.addProperty("access_token", token);
                return answer;
            }
            case "forgetpassword":
                for (Map<String, String> user : usersByEmail.values()) {
                    if (user.get("mobile").equals(form.get("mobile"))) {
                        return status("1", "Instructions to reset your password were sent to " + user.get("mobile"));
                    }
                }
                return status("0", "No account has this mobile");
            case "check_status": {
                Map<String, String> user = usersByToken.get(form.get("token"));
                return user == null ? status("0", "Your session has ended") : withInfo(status("1", ""), user);
            }
            case "update_userdata": {
                Map<String, String> user = usersByToken.get(form.get("token"));
                if (user == null) {
                    return status("0", "Your session has ended");
                }
                for (String key : new String[]{"fullname", "email", "password", "country",
                        "emergency_contact1", "emergency_contact2", "language"}) {
                    if (!key.equals("password") || !form.getOrDefault(key, "").isEmpty()) {
                        user.put(key, form.getOrDefault(key, ""));
                    }
                }
                usersByEmail.values().remove(user);
                usersByEmail.put(user.get("email"), user);
                return withInfo(status("1", "Your data was updated"), user);
            }
            case "send_sos_alert": {
                Map<String, String> alert = new HashMap<>();
                alert.put("token", form.getOrDefault("token", ""));
                alert.put("latitude", form.getOrDefault("latitude", ""));
                alert.put("longitude", form.getOrDefault("longitude", ""));
                alert.put("active", "true");
                alerts.put(form.getOrDefault("guid", ""), alert);
                return status("1", "Alert received");
            }
            case "disable_sos_alert": {
                Map<String, String> alert = alerts.get(form.getOrDefault("guid", ""));
                if (alert == null) {
                    return status("0", "Unknown alert");
                }
                alert.put("active", "false");
                return status("1", "Alert disabled");
            }
            default:
                return null;
        }
    }

    private static JsonObject status(String status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject withInfo(JsonObject answer, Map<String, String> user) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"id", "fullname", "email", "mobile", "language", "country"}) {
            info.addProperty(key, user.get(key));
        }
        info.addProperty("company_id", "");
        info.addProperty("company_name", "");
        info.addProperty("smsPhoneBrazil", SMS_PHONE_BRAZIL);
        info.addProperty("smsPhoneColombia", SMS_PHONE_COLOMBIA);
        info.addProperty("centralPhoneBrazil", CENTRAL_PHONE_BRAZIL);
        info.addProperty("centralPhoneColombia", CENTRAL_PHONE_COLOMBIA);
        JsonArray contacts = new JsonArray();
        for (String key : new String[]{"emergency_contact1", "emergency_contact2"}) {
            if (!user.get(key).isEmpty()) {
                contacts.add(user.get(key));
            }
        }
        info.add("emergency_contact", contacts);
        answer.add("info", info);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening on " + server.url());
    }
}
