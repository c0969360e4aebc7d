// Stand-in for the Dropbox servers, which cannot be had here: a small HTTP server on this machine's
// loopback that serves the endpoints the Dropbox core SDK calls for the app's jobs (sign-in
// redirect, token, upload, download, create folder). It keeps the files it receives in a folder,
// gives each file a revision and an id, and answers revisions, not-found and conflicts from what it
// holds. Sign-in is not rebuilt: the authorize page grants at once and hands back a code, which the
// token endpoint trades (PKCE-checked) for tokens it issues and later accepts. start() registers the
// Dropbox host names with LocalHosts, so the SDK's https requests come here.
package local;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public final class DropboxServer {
    /** The host names of DbxHost.DEFAULT that the app's jobs use. */
    public static final String[] HOSTS = {"api.dropboxapi.com", "content.dropboxapi.com", "www.dropbox.com"};
    private static final long TOKEN_LIFETIME_SECONDS = 4 * 60 * 60;

    private final File root;
    private final File files;
    private final File stateFile;
    private final Properties state = new Properties();
    private final Map<String, String[]> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    private DropboxServer(File root) throws IOException {
        this.root = root;
        this.files = new File(root, "files");
        this.stateFile = new File(root, "state.properties");
        files.mkdirs();
        if (stateFile.isFile()) {
            try (InputStream in = new FileInputStream(stateFile)) {
                state.load(in);
            }
        }
    }

    /** Starts a server keeping its files and state under root, and points the Dropbox hosts at it. */
    public static DropboxServer start(File root) throws IOException {
        DropboxServer dropbox = new DropboxServer(root);
        dropbox.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dropbox.server.createContext("/", dropbox::handle);
        dropbox.server.start();
        for (String host : HOSTS) {
            LocalHosts.map(host, dropbox.server.getAddress().getPort());
        }
        return dropbox;
    }

    public void stop() {
        for (String host : HOSTS) {
            LocalHosts.unmap(host);
        }
        server.stop(0);
    }

    /** The local file that holds the Dropbox file at path, e.g. "/opml/Notes.opml". */
    public File fileOf(String path) {
        return new File(files, path.toLowerCase(Locale.ROOT));
    }

    /** The revision the server holds for path, or null when it holds no such file. */
    public synchronized String revisionOf(String path) {
        return state.getProperty("rev:" + path.toLowerCase(Locale.ROOT));
    }

    /** Stores content at path as a new revision, as an upload from another device does. */
    public synchronized JsonObject store(String path, byte[] content) throws IOException {
        String lower = path.toLowerCase(Locale.ROOT);
        File file = new File(files, lower);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        if (state.getProperty("id:" + lower) == null) {
            state.setProperty("id:" + lower, "id:" + next());
        }
        state.setProperty("rev:" + lower, next());
        state.setProperty("display:" + lower, path);
        state.setProperty("modified:" + lower, Long.toString(System.currentTimeMillis()));
        save();
        return fileMetadata(lower);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/1/connect") || path.equals("/oauth2/authorize")) {
                authorize(exchange);
            } else if (path.equals("/oauth2/token")) {
                token(exchange);
            } else if (!path.startsWith("/2/")) {
                send(exchange, 404, "text/plain", "Unknown path: " + path);
            } else if (authorized(exchange)) {
                if (path.equals("/2/files/upload")) {
                    upload(exchange);
                } else if (path.equals("/2/files/download")) {
                    download(exchange);
                } else if (path.equals("/2/files/create_folder") || path.equals("/2/files/create_folder_v2")) {
                    createFolder(exchange, path.endsWith("_v2"));
                } else {
                    send(exchange, 400, "text/plain", "Unknown API function: " + path);
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", "Internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    /** The sign-in page: grants at once and redirects to the app's scheme with a one-time code. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String appKey = query.get("k") != null ? query.get("k") : query.get("client_id");
        if (appKey == null) {
            send(exchange, 400, "text/plain", "Missing app key");
            return;
        }
        Map<String, String> extra = form(query.get("extra_query_params"));
        String challenge = extra.containsKey("code_challenge") ? extra.get("code_challenge") : query.get("code_challenge");
        String code = token();
        synchronized (this) {
            codes.put(code, new String[] {appKey, challenge});
        }
        String location = "db-" + appKey + "://1/connect?oauth_token=" + enc("oauth2code:")
                + "&oauth_token_secret=" + enc(code) + "&uid=" + enc(uid())
                + "&state=" + enc(query.get("state") != null ? query.get("state") : "");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        String clientId = form.get("client_id");
        JsonObject answer = new JsonObject();
        synchronized (this) {
            if ("authorization_code".equals(grant)) {
                String[] issued = codes.remove(form.get("code"));
                if (issued == null || !issued[0].equals(clientId)) {
                    oauthError(exchange, "invalid_grant", "code doesn't exist or has expired");
                    return;
                }
                if (issued[1] != null && !issued[1].equals(challengeOf(form.get("code_verifier")))) {
                    oauthError(exchange, "invalid_grant", "invalid code verifier");
                    return;
                }
                String refresh = token();
                state.setProperty("refresh:" + refresh, clientId);
                answer.addProperty("refresh_token", refresh);
                answer.addProperty("uid", uid());
                answer.addProperty("account_id", "dbid:" + uid());
            } else if ("refresh_token".equals(grant)) {
                String owner = state.getProperty("refresh:" + form.get("refresh_token"));
                if (owner == null || !owner.equals(clientId)) {
                    oauthError(exchange, "invalid_grant", "refresh token is malformed");
                    return;
                }
            } else {
                oauthError(exchange, "unsupported_grant_type", "grant_type: " + grant);
                return;
            }
            String access = token();
            state.setProperty("access:" + access, Long.toString(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000));
            save();
            answer.addProperty("access_token", access);
            answer.addProperty("token_type", "bearer");
            answer.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String tag = "invalid_access_token";
        if (header != null && header.startsWith("Bearer ")) {
            String expiry;
            synchronized (this) {
                expiry = state.getProperty("access:" + header.substring(7));
            }
            if (expiry != null && Long.parseLong(expiry) > System.currentTimeMillis()) {
                return true;
            }
            if (expiry != null) {
                tag = "expired_access_token";
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", tag + "/");
        body.add("error", error);
        send(exchange, 401, "application/json", body.toString());
        return false;
    }

    private void upload(HttpExchange exchange) throws IOException {
        JsonObject arg = JsonParser.parseString(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
        byte[] content = exchange.getRequestBody().readAllBytes();
        String path = arg.get("path").getAsString();
        boolean autorename = arg.has("autorename") && arg.get("autorename").getAsBoolean();
        String mode = "add";
        String rev = null;
        if (arg.has("mode")) {
            JsonElement m = arg.get("mode");
            mode = m.isJsonPrimitive() ? m.getAsString() : m.getAsJsonObject().get(".tag").getAsString();
            if (mode.equals("update")) {
                rev = m.getAsJsonObject().get("update").getAsString();
            }
        }
        JsonObject metadata;
        synchronized (this) {
            String lower = path.toLowerCase(Locale.ROOT);
            File file = new File(files, lower);
            if (file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), content)) {
                // the same content: nothing changes, the held revision is answered
                send(exchange, 200, "application/json", fileMetadata(lower).toString());
                return;
            }
            boolean conflict = file.isDirectory()
                    || file.isFile() && (mode.equals("add") || mode.equals("update") && !rev.equals(state.getProperty("rev:" + lower)));
            if (conflict) {
                if (!autorename) {
                    JsonObject reason = tagged("conflict", "conflict", tagged(file.isDirectory() ? "folder" : "file", null, null));
                    JsonObject failed = tagged("path", "reason", reason);
                    failed.addProperty("upload_session_id", token());
                    sendError(exchange, "path/conflict/" + (file.isDirectory() ? "folder" : "file") + "/", failed);
                    return;
                }
                path = freeName(path);
            }
            metadata = store(path, content);
        }
        send(exchange, 200, "application/json", metadata.toString());
    }

    private void download(HttpExchange exchange) throws IOException {
        JsonObject arg = JsonParser.parseString(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
        String lower = arg.get("path").getAsString().toLowerCase(Locale.ROOT);
        byte[] content;
        JsonObject metadata;
        synchronized (this) {
            File file = new File(files, lower);
            if (!file.isFile() || state.getProperty("rev:" + lower) == null) {
                sendError(exchange, "path/not_found/", tagged("path", "path", tagged(file.isDirectory() ? "not_file" : "not_found", null, null)));
                return;
            }
            content = Files.readAllBytes(file.toPath());
            metadata = fileMetadata(lower);
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata.toString()));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("X-Dropbox-Request-Id", token());
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private void createFolder(HttpExchange exchange, boolean v2) throws IOException {
        JsonObject arg = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String path = arg.get("path").getAsString();
        String lower = path.toLowerCase(Locale.ROOT);
        JsonObject metadata = new JsonObject();
        synchronized (this) {
            File folder = new File(files, lower);
            if (folder.exists()) {
                String kind = folder.isDirectory() ? "folder" : "file";
                sendError(exchange, "path/conflict/" + kind + "/", tagged("path", "path", tagged("conflict", "conflict", tagged(kind, null, null))));
                return;
            }
            folder.mkdirs();
            state.setProperty("folder:" + lower, "id:" + next());
            save();
            metadata.addProperty("name", folder.getName().isEmpty() ? path : path.substring(path.lastIndexOf('/') + 1));
            metadata.addProperty("id", state.getProperty("folder:" + lower));
            metadata.addProperty("path_lower", lower);
            metadata.addProperty("path_display", path);
        }
        if (v2) {
            JsonObject result = new JsonObject();
            result.add("metadata", metadata);
            metadata = result;
        }
        send(exchange, 200, "application/json", metadata.toString());
    }

    private JsonObject fileMetadata(String lower) {
        String display = state.getProperty("display:" + lower, lower);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = format.format(new Date(Long.parseLong(state.getProperty("modified:" + lower))));
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", "file");
        metadata.addProperty("name", display.substring(display.lastIndexOf('/') + 1));
        metadata.addProperty("id", state.getProperty("id:" + lower));
        metadata.addProperty("client_modified", modified);
        metadata.addProperty("server_modified", modified);
        metadata.addProperty("rev", state.getProperty("rev:" + lower));
        metadata.addProperty("size", new File(files, lower).length());
        metadata.addProperty("path_lower", lower);
        metadata.addProperty("path_display", display);
        return metadata;
    }

    /** "/a/b.txt" becomes "/a/b (conflicted copy).txt", then "... (conflicted copy 2).txt" and so on. */
    private String freeName(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String base = dot > slash ? path.substring(0, dot) : path;
        String extension = dot > slash ? path.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = base + " (conflicted copy" + (n == 1 ? "" : " " + n) + ")" + extension;
            if (!new File(files, candidate.toLowerCase(Locale.ROOT)).exists()) {
                return candidate;
            }
        }
    }

    private static JsonObject tagged(String tag, String field, JsonObject value) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        if (field != null) {
            object.add(field, value);
        }
        return object;
    }

    private void sendError(HttpExchange exchange, String summary, JsonObject error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", summary);
        body.add("error", error);
        send(exchange, 409, "application/json", body.toString());
    }

    private void oauthError(HttpExchange exchange, String error, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        send(exchange, 400, "application/json", body.toString());
    }

    private void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("X-Dropbox-Request-Id", token());
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String challengeOf(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** JSON for an HTTP header: characters beyond ASCII as \\u escapes, as the real service sends them. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            out.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private String uid() {
        return "1";
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    /** The next revision number, as the at-least-nine hex digits Dropbox revisions have. */
    private String next() {
        long counter = Long.parseLong(state.getProperty("counter", "0")) + 1;
        state.setProperty("counter", Long.toString(counter));
        return String.format("%09x", counter);
    }

    private void save() throws IOException {
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "local Dropbox stand-in: revisions, ids and issued tokens");
        }
    }
}
