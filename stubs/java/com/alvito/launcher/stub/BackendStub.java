/*
 * Serves the launcher's HTTP routes from one handler that switches on method and path, with prefix
 * matches for news items, patch files and images, and any other route gets 404. Sign-in, refresh
 * and device approval each mint a random hex access and refresh token pair kept in two concurrent
 * maps: refresh removes the old pair before issuing a new one, logout drops both, and routes that
 * need a user look up the bearer token. A device code with a deadline is approved through the HTML
 * form; the next poll then hands out a session once, and later polls report EXPIRED. Patch
 * requests list the files under patches/{folder} with their hashes and zipped sizes, or send one
 * file zipped. Errors are JSON with code and message, and any thrown exception becomes a 500
 * SERVER_ERROR before the exchange is closed.
 */
package com.alvito.launcher.stub;

import com.alvito.launcher.service.game.HashService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for the launcher's backend, its patch servers and its status URL (see ../shared/API.md):
 * a small HTTP server on 127.0.0.1 that answers from the plain files in stubs/data. It is not the
 * real service: tokens live in memory only and the data is read once at start.
 *
 * <p>Start: {@code mvn -q test-compile exec:java} (port 8080, or -Dstub.port=N), or
 * {@code BackendStub <port> [dataDir]}; port 0 takes any free port.
 */
public class BackendStub {

    /** A launcher user with its game accounts; twoFactorCode is null when 2FA is off. */
    public record User(String email, String password, String username, boolean verified,
                       String twoFactorCode, List<GameAccount> accounts) {}

    public record GameAccount(String login, String password) {}

    /** A launcher config; its patch files lie in data/patches/{folder}. */
    public record Project(long id, String name, int maxGameInstances, String folder) {}

    public record News(long id, String title, LocalDateTime createdAt, String content) {}

    private record Session(String accessToken, String refreshToken, User user) {}

    private static final class DeviceCode {
        final Instant expiresAt;
        volatile User approvedBy;
        volatile boolean delivered;

        DeviceCode(Instant expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

    private static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private static final SecureRandom random = new SecureRandom();

    private final Path dataDir;
    private final List<User> users;
    private final List<Project> projects;
    private final List<News> news;
    private final HttpServer server;
    private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();
    private final Map<String, DeviceCode> deviceCodes = new ConcurrentHashMap<>();
    private final List<String> receivedLogs = new CopyOnWriteArrayList<>();
    private volatile Duration deviceCodeLifetime = Duration.ofMinutes(5);

    public BackendStub(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.users = List.of(mapper.readValue(dataDir.resolve("users.json").toFile(), User[].class));
        this.projects = List.of(mapper.readValue(dataDir.resolve("projects.json").toFile(), Project[].class));
        this.news = List.of(mapper.readValue(dataDir.resolve("news.json").toFile(), News[].class));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendStub stub = new BackendStub(port, Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        String base = stub.baseUrl();
        System.out.println("Backend stand-in listening on " + base);
        System.out.println("Start the launcher with: -Dlauncher.apiBaseUrl=" + base + " -Dlauncher.webBaseUrl=" + base
                + " -Dlauncher.serverStatusUrl=" + base + "/status");
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Bodies of the log entries POSTed to /launcher/logs, in arrival order. */
    public List<String> receivedLogs() {
        return receivedLogs;
    }

    public void setDeviceCodeLifetime(Duration lifetime) {
        this.deviceCodeLifetime = lifetime;
    }

    // ── Routing ──

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String route = ex.getRequestMethod() + " " + path;
            switch (route) {
                case "POST /auth/login" -> login(ex);
                case "POST /auth/refresh" -> refresh(ex);
                case "GET /auth/me" -> {
                    User user = requireUser(ex);
                    if (user != null) json(ex, 200, Map.of("email", user.email(), "username", user.username()));
                }
                case "POST /auth/logout" -> logout(ex);
                case "POST /auth/device/code" -> deviceCode(ex);
                case "POST /auth/device/token" -> deviceToken(ex);
                case "GET /device" -> devicePage(ex, query(ex).get("code"), null);
                case "POST /device" -> deviceApprove(ex);
                case "GET /accounts" -> accounts(ex);
                case "POST /accounts/verify" -> verify(ex);
                case "GET /launcher/configs" -> configs(ex);
                case "POST /launcher/logs" -> {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    receivedLogs.add(body);
                    System.out.println("[launcher log] " + body);
                    send(ex, 204, null, null);
                }
                case "GET /news" -> newsPage(ex);
                case "GET /status" -> json(ex, 200, Map.of("online", true,
                        "onlineCount", byAccess.size(),
                        "maxOnline", 1000, "serverName", "ODIUM WORLD (stand-in)"));
                default -> {
                    if (ex.getRequestMethod().equals("GET") && path.startsWith("/news/")) {
                        newsById(ex, path.substring("/news/".length()));
                    } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/patches/")) {
                        patch(ex, path.substring("/patches/".length()));
                    } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/images/")) {
                        image(ex, path.substring("/images/".length()));
                    } else {
                        error(ex, 404, "NOT_FOUND", "No route " + route);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "SERVER_ERROR", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    // ── Sign-in ──

    private void login(HttpExchange ex) throws IOException {
        JsonNode body = readJson(ex);
        String email = body.path("email").asText("");
        String code = body.path("twoFactorCode").asText("");
        User user = users.stream()
                .filter(u -> u.email().equalsIgnoreCase(email) && u.password().equals(body.path("password").asText()))
                .findFirst().orElse(null);
        if (user == null) {
            error(ex, 401, "UNAUTHORIZED", "Wrong email or password");
        } else if (!user.verified()) {
            error(ex, 403, "FORBIDDEN", "Email is not verified");
        } else if (user.twoFactorCode() != null && code.isEmpty()) {
            error(ex, 401, "2FA_REQUIRED", "Two-factor code required");
        } else if (user.twoFactorCode() != null && !user.twoFactorCode().equals(code)) {
            error(ex, 401, "2FA_INVALID", "Wrong two-factor code");
        } else {
            json(ex, 200, newSession(user));
        }
    }

    private void refresh(HttpExchange ex) throws IOException {
        Session old = byRefresh.remove(readJson(ex).path("refreshToken").asText(""));
        if (old == null) {
            error(ex, 401, "UNAUTHORIZED", "Unknown refresh token");
            return;
        }
        byAccess.remove(old.accessToken());
        json(ex, 200, newSession(old.user()));
    }

    private void logout(HttpExchange ex) throws IOException {
        Session session = byAccess.remove(bearer(ex));
        if (session != null) {
            byRefresh.remove(session.refreshToken());
        }
        send(ex, 204, null, null);
    }

    private Map<String, String> newSession(User user) {
        Session session = new Session(token(), token(), user);
        byAccess.put(session.accessToken(), session);
        byRefresh.put(session.refreshToken(), session);
        return Map.of("accessToken", session.accessToken(), "refreshToken", session.refreshToken(),
                "email", user.email(), "username", user.username());
    }

    private void deviceCode(HttpExchange ex) throws IOException {
        String code = token().substring(0, 8).toUpperCase();
        Duration lifetime = deviceCodeLifetime;
        deviceCodes.put(code, new DeviceCode(Instant.now().plus(lifetime)));
        System.out.println("[device sign-in] open " + baseUrl() + "/device?code=" + code);
        json(ex, 200, Map.of("deviceCode", code, "expiresIn", lifetime.toSeconds()));
    }

    private void deviceToken(HttpExchange ex) throws IOException {
        String code = readJson(ex).path("deviceCode").asText("");
        DeviceCode device = deviceCodes.get(code);
        if (device == null) {
            error(ex, 404, "NOT_FOUND", "Unknown device code");
        } else if (device.approvedBy != null && !device.delivered) {
            device.delivered = true;
            json(ex, 200, Map.of("status", "COMPLETED", "session", newSession(device.approvedBy)));
        } else if (Instant.now().isAfter(device.expiresAt) || device.delivered) {
            json(ex, 200, Map.of("status", "EXPIRED"));
        } else {
            json(ex, 200, Map.of("status", "PENDING"));
        }
    }

    private void devicePage(HttpExchange ex, String code, String message) throws IOException {
        String safeCode = code == null ? "" : code.replaceAll("[^A-Za-z0-9]", "");
        String html = "<!DOCTYPE html><html><body><h2>Launcher sign-in</h2><p>Code: <b>" + safeCode + "</b></p>"
                + (message == null ? "" : "<p>" + message + "</p>")
                + "<form method='post' action='/device'><input type='hidden' name='code' value='" + safeCode + "'>"
                + "<p><input name='email' placeholder='E-mail'></p>"
                + "<p><input name='password' type='password' placeholder='Password'></p>"
                + "<p><input name='twoFactorCode' placeholder='2FA code (if enabled)'></p>"
                + "<p><button type='submit'>Approve</button></p></form></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void deviceApprove(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = form.getOrDefault("code", "");
        DeviceCode device = deviceCodes.get(code);
        User user = users.stream()
                .filter(u -> u.email().equalsIgnoreCase(form.getOrDefault("email", ""))
                        && u.password().equals(form.get("password")) && u.verified()
                        && (u.twoFactorCode() == null || u.twoFactorCode().equals(form.get("twoFactorCode"))))
                .findFirst().orElse(null);
        if (device == null || Instant.now().isAfter(device.expiresAt)) {
            devicePage(ex, code, "This code is unknown or expired.");
        } else if (user == null) {
            devicePage(ex, code, "Wrong e-mail, password or code, or the e-mail is not verified.");
        } else {
            device.approvedBy = user;
            send(ex, 200, "text/html; charset=utf-8",
                    "<html><body><p>Approved. Return to the launcher.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ── Game accounts, configs, news ──

    private void accounts(HttpExchange ex) throws IOException {
        User user = requireUser(ex);
        if (user == null) return;
        Map<String, String> q = query(ex);
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        int size = Integer.parseInt(q.getOrDefault("size", "20"));
        List<Map<String, String>> content = user.accounts().stream().skip((long) page * size).limit(size)
                .map(a -> Map.of("login", a.login())).collect(Collectors.toList());
        json(ex, 200, Map.of("content", content, "totalElements", user.accounts().size()));
    }

    private void verify(HttpExchange ex) throws IOException {
        if (requireUser(ex) == null) return;
        JsonNode body = readJson(ex);
        boolean valid = users.stream().flatMap(u -> u.accounts().stream())
                .anyMatch(a -> a.login().equals(body.path("login").asText())
                && a.password().equals(body.path("password").asText()));
        json(ex, 200, Map.of("valid", valid));
    }

    private void configs(HttpExchange ex) throws IOException {
        if (requireUser(ex) == null) return;
        json(ex, 200, projects.stream().map(p -> Map.of("id", p.id(), "name", p.name(),
                "patchServerUrl", baseUrl() + "/patches/" + p.folder() + "/",
                "maxGameInstances", p.maxGameInstances())).collect(Collectors.toList()));
    }

    private void newsPage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("size", "20")));
        List<Map<String, Object>> content = news.stream()
                .sorted(Comparator.comparing(News::createdAt).reversed())
                .skip((long) page * size).limit(size)
                .map(n -> Map.<String, Object>of("id", n.id(), "title", n.title(), "createdAt", n.createdAt()))
                .collect(Collectors.toList());
        json(ex, 200, Map.of("content", content, "page", page, "totalPages", (news.size() + size - 1) / size));
    }

    private void newsById(HttpExchange ex, String id) throws IOException {
        News item = news.stream().filter(n -> String.valueOf(n.id()).equals(id)).findFirst().orElse(null);
        if (item == null) {
            error(ex, 404, "NOT_FOUND", "No news " + id);
        } else {
            json(ex, 200, item);
        }
    }

    // ── Patch server ──

    /** {folder}/manifest.xml, built now from the folder's files, or {folder}/{path}.zip. */
    private void patch(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        Project project = slash < 0 ? null : projects.stream()
                .filter(p -> p.folder().equals(rest.substring(0, slash))).findFirst().orElse(null);
        if (project == null) {
            error(ex, 404, "NOT_FOUND", "No project folder");
            return;
        }
        Path root = dataDir.resolve("patches").resolve(project.folder()).toAbsolutePath().normalize();
        String file = rest.substring(slash + 1);
        if (file.equals("manifest.xml")) {
            StringBuilder xml = new StringBuilder("<manifest version=\"" + Instant.now().getEpochSecond()
                    + "\" hashAlgo=\"xxh3\">\n");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path f : files) {
                String rel = root.relativize(f).toString().replace('\\', '/');
                xml.append("  <file path=\"").append(rel).append(".zip\" hash=\"").append(HashService.hashFile(f))
                        .append("\" size=\"").append(zip(f).length).append("\"/>\n");
            }
            send(ex, 200, "application/xml", xml.append("</manifest>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (file.endsWith(".zip")) {
            Path target = root.resolve(file.substring(0, file.length() - 4)).normalize();
            if (!target.startsWith(root) || !Files.isRegularFile(target)) {
                error(ex, 404, "NOT_FOUND", "No patch file " + file);
                return;
            }
            send(ex, 200, "application/zip", zip(target));
        } else {
            error(ex, 404, "NOT_FOUND", "No patch file " + file);
        }
    }

    private static byte[] zip(Path file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(file.getFileName().toString());
            entry.setTime(0);
            zip.putNextEntry(entry);
            Files.copy(file, zip);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private void image(HttpExchange ex, String name) throws IOException {
        Path dir = dataDir.resolve("images");
        Path target = dir.resolve(name).normalize();
        if (!target.startsWith(dir) || !Files.isRegularFile(target)) {
            error(ex, 404, "NOT_FOUND", "No file " + name);
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(target));
    }

    // ── Helpers ──

    /** The token's user, or null after answering 401. */
    private User requireUser(HttpExchange ex) throws IOException {
        Session session = byAccess.get(bearer(ex));
        if (session == null) {
            error(ex, 401, "UNAUTHORIZED", "Unknown or expired access token");
            return null;
        }
        return session.user();
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static JsonNode readJson(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        return body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
    }

    private static Map<String, String> query(HttpExchange ex) {
        String raw = ex.getRequestURI().getRawQuery();
        return raw == null ? Map.of() : parseForm(raw);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", mapper.writeValueAsBytes(body));
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        json(ex, status, Map.of("code", code, "message", message));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
