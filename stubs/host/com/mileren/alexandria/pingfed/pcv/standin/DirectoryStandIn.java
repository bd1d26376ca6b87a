// Stand-in for the PingOne directory's REST API, which can't be had here: a small HTTP server on
// loopback that answers the plug-in's calls for the users of a JSON file. Not part of the plug-in.
package com.mileren.alexandria.pingfed.pcv.standin;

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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Serves the directory under /api: authentication by subject, the SCIM user search by username and
 * the password reset. Every call must carry the Basic authorization of the client id and secret
 * that the users file holds. Passwords changed here are kept in memory only.
 *
 * Usage: DirectoryStandIn PORT USERS_FILE
 */
public class DirectoryStandIn {

    public static final String BASE_PATH = "/api";

    private static final String PINGONE_SCHEMA = "urn:scim:schemas:com_pingone:1.0";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_EXPIRED = "passwordExpired";
    private static final Pattern USERNAME_FILTER = Pattern.compile("username eq \"((?:[^\"\\\\]|\\\\.)*)\"",
            Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    private final String authorization;
    private final List<JSONObject> users;

    @SuppressWarnings("unchecked")
    public DirectoryStandIn(int port, String usersFile) throws IOException, ParseException {
        JSONObject file = parse(new String(Files.readAllBytes(Paths.get(usersFile)), StandardCharsets.UTF_8));
        String credentials = file.get("clientId") + ":" + file.get("clientSecret");
        authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        users = (List<JSONObject>) file.get("users");
        // Binds to the loopback address only and speaks plain HTTP, so unlike the directory's
        // public service it can be reached only from this machine and without TLS; a port of 0
        // takes any free port, which getPort then reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: DirectoryStandIn PORT USERS_FILE");
            System.exit(2);
        }
        DirectoryStandIn directory = new DirectoryStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Directory stand-in serving http://127.0.0.1:" + directory.getPort() + BASE_PATH);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, errors("descriptionKey", "not.found"));
            } else if ("POST".equals(method) && path.equals(BASE_PATH + "/directory/users/authenticate")
                    && "subject".equals(query.get("by"))) {
                authenticate(exchange, parse(readBody(exchange)));
            } else if ("GET".equals(method) && path.equals(BASE_PATH + "/directory/user")) {
                search(exchange, query.get("filter"));
            } else if ("POST".equals(method) && path.equals(BASE_PATH + "/directory/users/password-reset")) {
                resetPassword(exchange, parse(readBody(exchange)));
            } else {
                reply(exchange, 404, errors("description", "No resource at " + path));
            }
        } catch (ParseException | ClassCastException e) {
            reply(exchange, 400, errors("description", "Request body is not a JSON object"));
        } finally {
            exchange.close();
        }
    }

    private void authenticate(HttpExchange exchange, JSONObject request) throws IOException {
        JSONObject user = findUser("userName", request.get("subject"));
        if (user == null || !user.get(PASSWORD).equals(request.get("password"))) {
            reply(exchange, 401, errors("description", "Invalid credentials"));
            return;
        }
        String state = String.valueOf(((Map) user.get(PINGONE_SCHEMA)).get("state"));
        if ("LOCKED".equals(state)) {
            reply(exchange, 401, errors("descriptionKey", "authentication.fail.locked"));
        } else if (!"ACTIVE".equals(state)) {
            reply(exchange, 401, errors("descriptionKey", "authentication.fail.notactive"));
        } else if (Boolean.TRUE.equals(user.get(PASSWORD_EXPIRED))) {
            reply(exchange, 401, errors("descriptionKey", "authentication.fail.expired"));
        } else {
            reply(exchange, 200, record(user));
        }
    }

    @SuppressWarnings("unchecked")
    private void search(HttpExchange exchange, String filter) throws IOException {
        Matcher matcher = USERNAME_FILTER.matcher(filter == null ? "" : filter);
        if (!matcher.matches()) {
            reply(exchange, 400, errors("description", "Unsupported filter: " + filter));
            return;
        }
        // undo the escaping of backslashes and quotes inside the filter's string literal
        JSONObject user = findUser("userName", matcher.group(1).replaceAll("\\\\(.)", "$1"));
        JSONArray resources = new JSONArray();
        if (user != null) {
            resources.add(record(user));
        }
        JSONObject response = new JSONObject();
        response.put("resources", resources);
        reply(exchange, 200, response);
    }

    @SuppressWarnings("unchecked")
    private void resetPassword(HttpExchange exchange, JSONObject request) throws IOException {
        JSONObject user = findUser("id", request.get("id"));
        if (user == null) {
            reply(exchange, 400, errors("description", "No user with id " + request.get("id")));
            return;
        }
        if (!user.get(PASSWORD).equals(request.get("oldPassword"))) {
            reply(exchange, 401, errors("description", "Old password is wrong"));
            return;
        }
        String newPassword = String.valueOf(request.get("newPassword"));
        List<String> broken = new ArrayList<>();
        if (newPassword.length() < 8) {
            broken.add("Password must be at least 8 characters long");
        }
        if (!newPassword.matches(".*\\d.*")) {
            broken.add("Password must contain at least one digit");
        }
        if (!broken.isEmpty()) {
            reply(exchange, 400, errors("description", broken.toArray(new String[0])));
            return;
        }
        user.put(PASSWORD, newPassword);
        user.remove(PASSWORD_EXPIRED);
        reply(exchange, 200, new JSONObject());
    }

    private JSONObject findUser(String key, Object value) {
        for (JSONObject user : users) {
            if (user.get(key).equals(value)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The user as the directory returns it: every field of the file but the password and its expiry.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject record(JSONObject user) {
        JSONObject record = new JSONObject();
        record.putAll(user);
        record.remove(PASSWORD);
        record.remove(PASSWORD_EXPIRED);
        return record;
    }

    /**
     * An error body as the directory gives it: {"Errors":[{key: value}, ...]}, one error a value.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject errors(String key, String... values) {
        JSONArray errors = new JSONArray();
        for (String value : values) {
            JSONObject error = new JSONObject();
            error.put(key, value);
            errors.add(error);
        }
        JSONObject response = new JSONObject();
        response.put("Errors", errors);
        return response;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, read);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject parse(String json) throws ParseException {
        return (JSONObject) new JSONParser().parse(json);
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
