/*
 * Runs an HTTP server bound to the loopback address that serves two APIs. The /v1 routes are
 * protected by a bearer token kept in local-token.txt and are answered by Authority. The /v2
 * routes belong to a multi-account realm whose session tokens come from RealmStore, and each turn
 * runs KingdomTurn.evaluate on the caller's stored kingdom. Requests run on a four-thread pool,
 * and a single-thread scheduler can call authority.snapshot() every second. The seen map is
 * written by /v2 turns and read when the realm map is built, across worker threads.
 */
package ua.dravotor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import ua.dravotor.net.Wire;

public final class LocalServer implements AutoCloseable {
    private final HttpServer http;
    public final Authority authority;
    private final RealmStore realm;
    private final LongSupplier clock;
    /**
     * Maps an account name to the clock time of its last completed /v2 live or command turn.
     */
    private final Map<String, Long> seen = new ConcurrentHashMap<>();
    /**
     * 43 URL-safe base64 characters; clients must send it as "Bearer <token>" on /v1 routes.
     */
    public final String token;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

    public LocalServer(File dataDirectory, int port, LongSupplier clock, boolean autonomousTick) throws IOException {
        this.authority = new Authority(dataDirectory, clock);
        this.realm = new RealmStore(dataDirectory);
        this.clock = clock;
        File tokenFile = new File(dataDirectory, "local-token.txt");
        try {
            // An existing token file is reused, with surrounding whitespace such as a trailing
            // newline trimmed away.
            if (tokenFile.isFile()) token = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.US_ASCII).trim();
            else {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                // 32 random bytes are 256 bits, which encode to 43 characters once the base64
                // padding is dropped.
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                // CREATE_NEW fails rather than overwrites if the file appeared after the isFile
                // check.
                Files.write(tokenFile.toPath(), token.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE_NEW);
            }
        } catch (IOException e) { authority.close(); realm.close(); throw e; }
        // Also validates a token read from disk; an empty or edited file fails this check.
        if (!token.matches("[A-Za-z0-9_-]{43}")) { authority.close(); realm.close(); throw new IOException("Invalid local key"); }
        try { http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 32); }
        catch (IOException e) { authority.close(); realm.close(); throw e; }
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        http.start();
        // Fixed delay means each run starts one second after the previous one ends; the exception
        // is caught because an uncaught one would cancel all later runs.
        if (autonomousTick) ticker.scheduleWithFixedDelay(() -> {
            try { authority.snapshot(); } catch (IOException e) { System.err.println("Local persistence unavailable; commands will fail closed"); }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public int port() { return http.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            // Health answers before the Origin and token checks, so a client can probe the server
            // without any credentials.
            if (path.equals("/health") && method.equals("GET")) {
                Properties health = new Properties();
                health.setProperty("api", "2");
                send(exchange, 200, Wire.properties(health), "application/x-dravotor-state");
                return;
            }
            // Any request that carries an Origin header is refused, except for /health.
            if (exchange.getRequestHeaders().containsKey("Origin")) { error(exchange, 403); return; }
            // /v2 routes skip the local token check, because each of them authenticates with its
            // own session token.
            if (path.startsWith("/v2/")) {
                if (exchange.getRequestURI().getRawQuery() != null) error(exchange, 400);
                else realm(exchange, path, method);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Bearer " + token;
            // The whole "Bearer <token>" string is compared in constant time; inputs of different
            // lengths compare unequal.
            if (authorization == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                authorization.getBytes(StandardCharsets.US_ASCII))) { error(exchange, 401); return; }
            if (exchange.getRequestURI().getRawQuery() != null) { error(exchange, 400); return; }
            if (path.equals("/v1/state") && method.equals("GET")) {
                send(exchange, 200, authority.snapshot().encode(), "application/x-dravotor-state");
                return;
            }
            if (!path.equals("/v1/command")) { error(exchange, 404); return; }
            Map<String, String> form = form(exchange);
            if (form == null) return;
            Wire.Snapshot snapshot = authority.command(form);
            // The snapshot's own status becomes the HTTP status.
            send(exchange, snapshot.status, snapshot.encode(), "application/x-dravotor-state");
        } catch (IllegalArgumentException e) { error(exchange, 400); }
        catch (IOException e) { error(exchange, 503); }
        finally { exchange.close(); }
    }

    /** A POSTed form, or null once the request has been refused. */
    private Map<String, String> form(HttpExchange exchange) throws IOException {
        // The content type must match exactly, so a value with a charset parameter gets 415; the
        // body is limited to 2048 bytes, and read or parse failures become 400 instead of 503.
        if (!exchange.getRequestMethod().equals("POST")) { error(exchange, 405); return null; }
        if (!"application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) { error(exchange, 415); return null; }
        try { return Wire.form(Wire.read(exchange.getRequestBody(), 2048)); }
        catch (IOException e) { error(exchange, 400); return null; }
    }

    /** The /v2 realm of accounts; its routes carry their own session tokens. */
    private void realm(HttpExchange exchange, String path, String method) throws IOException {
        Properties reply = new Properties();
        int status = 200;
        try {
            if (path.equals("/v2/register") || path.equals("/v2/login")) {
                Map<String, String> form = form(exchange);
                if (form == null) return;
                // Missing fields become empty strings and are passed on to RealmStore, which
                // decides whether to accept them.
                String name = form.getOrDefault("name", ""), password = form.getOrDefault("password", "");
                reply.setProperty("token", path.equals("/v2/register")
                        ? realm.register(name, password, clock.getAsLong()) : realm.login(name, password));
                reply.setProperty("account", name);
            } else if (path.equals("/v2/logout")) {
                if (!method.equals("POST")) { error(exchange, 405); return; }
                // Logout is POST-only; a token RealmStore does not recognise becomes 401.
                if (!realm.logout(bearer(exchange))) throw new RealmStore.Refusal(401, "Сесію завершено");
            } else if (path.equals("/v2/live") || path.equals("/v2/command")) {
                // bearer returns null when the header is absent or lacks the "Bearer " prefix.
                String name = realm.account(bearer(exchange));
                if (name == null) throw new RealmStore.Refusal(401, "Сесію завершено. Увійдіть знову.");
                KingdomTurn.Intent intent = null;
                if (path.equals("/v2/command")) {
                    Map<String, String> form = form(exchange);
                    if (form == null) return;
                    // The POST check for commands happens inside form; only live requests are
                    // checked for GET below.
                    intent = KingdomTurn.Intent.parse(form);
                } else if (!method.equals("GET")) { error(exchange, 405); return; }
                long now = clock.getAsLong();
                // intent is reassigned above, so the lambda needs this effectively final copy.
                KingdomTurn.Intent command = intent;
                Wire.Snapshot snapshot = realm.turn(name, kingdom -> KingdomTurn.evaluate(kingdom, now, command));
                // Only a completed turn marks an account as seen; refused requests do not.
                seen.put(name, now);
                reply = Wire.properties(snapshot.encode());
                reply.setProperty("account", name);
                reply.setProperty("map", map(now));
                // Passes through the turn's status, such as 409 for a reused command id with a
                // different signature.
                status = snapshot.status;
            } else { error(exchange, 404); return; }
        } catch (RealmStore.Refusal refusal) {
            // A refusal supplies its own HTTP status and message text.
            status = refusal.status;
            reply.setProperty("message", refusal.getMessage());
        }
        send(exchange, status, Wire.properties(reply), "application/x-dravotor-state");
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Strips the seven characters of "Bearer ".
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    /** name,slot,level,online of every kingdom; online when its account polled in the last five seconds. */
    private String map(long now) throws IOException {
        // Entries are separated by ";", as in "north,3,5,1;south,1,2,0"; an account last seen at
        // 10000 counts as online at 14999 but not at 15000.
        StringJoiner map = new StringJoiner(";");
        for (RealmStore.Kingdom kingdom : realm.kingdoms()) {
            Long last = seen.get(kingdom.name());
            map.add(kingdom.name() + "," + kingdom.slot() + "," + kingdom.level() + "," + (last != null && now - last < 5000 ? 1 : 0));
        }
        return map.toString();
    }

    private void error(HttpExchange exchange, int status) throws IOException {
        send(exchange, status, ("Local request rejected: " + status).getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The exact body length is declared up front, so the client knows where the body ends.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @Override public void close() throws IOException {
        // The listener stops first so no new requests arrive, then both executors, and only then
        // are the stores closed.
        http.stop(0);
        ticker.shutdownNow();
        workers.shutdownNow();
        authority.close();
        realm.close();
    }

    public static void main(String[] args) throws Exception {
        // Data lives under LOCALAPPDATA when that variable is set, otherwise under the user's home
        // directory.
        File data = new File(System.getenv("LOCALAPPDATA") != null ? System.getenv("LOCALAPPDATA") : System.getProperty("user.home"), "DravotorLocalServer");
        int port = 18767;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data")) data = new File(args[++i]);
            else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else throw new IllegalArgumentException("Unknown server argument");
        }
        LocalServer server = new LocalServer(data, port, System::currentTimeMillis, true);
        // Closes the server and its stores when the JVM exits; a failure at that point is ignored.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { server.close(); } catch (IOException ignored) {} }));
        System.out.println("Dravotor authority: http://127.0.0.1:" + server.port() + "; local data: " + data.getAbsolutePath());
    }
}
