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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import ua.dravotor.net.Wire;

public final class LocalServer implements AutoCloseable {
    private final HttpServer http;
    public final Authority authority;
    public final String token;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

    public LocalServer(File dataDirectory, int port, LongSupplier clock, boolean autonomousTick) throws IOException {
        this.authority = new Authority(dataDirectory, clock);
        File tokenFile = new File(dataDirectory, "local-token.txt");
        if (tokenFile.isFile()) token = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.US_ASCII).trim();
        else {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            Files.write(tokenFile.toPath(), token.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE_NEW);
        }
        if (!token.matches("[A-Za-z0-9_-]{43}")) { authority.close(); throw new IOException("Invalid local key"); }
        try { http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 32); }
        catch (IOException e) { authority.close(); throw e; }
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        http.start();
        if (autonomousTick) ticker.scheduleWithFixedDelay(() -> {
            try { authority.snapshot(); } catch (IOException e) { System.err.println("Local persistence unavailable; commands will fail closed"); }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public int port() { return http.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/health") && method.equals("GET")) {
                send(exchange, 200, "Dravotor local authority v2".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            if (exchange.getRequestHeaders().containsKey("Origin")) { error(exchange, 403); return; }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Bearer " + token;
            if (authorization == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                authorization.getBytes(StandardCharsets.US_ASCII))) { error(exchange, 401); return; }
            if (exchange.getRequestURI().getRawQuery() != null) { error(exchange, 400); return; }
            if (path.equals("/v1/state") && method.equals("GET")) {
                send(exchange, 200, authority.snapshot().encode(), "application/x-dravotor-state");
                return;
            }
            if (!path.equals("/v1/command")) { error(exchange, 404); return; }
            if (!method.equals("POST")) { error(exchange, 405); return; }
            if (!"application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) { error(exchange, 415); return; }
            Map<String, String> form;
            try { form = Wire.form(Wire.read(exchange.getRequestBody(), 2048)); }
            catch (IOException e) { error(exchange, 400); return; }
            Wire.Snapshot snapshot = authority.command(form);
            send(exchange, snapshot.status, snapshot.encode(), "application/x-dravotor-state");
        } catch (IllegalArgumentException e) { error(exchange, 400); }
        catch (IOException e) { error(exchange, 503); }
        finally { exchange.close(); }
    }

    private void error(HttpExchange exchange, int status) throws IOException {
        send(exchange, status, ("Local request rejected: " + status).getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @Override public void close() throws IOException {
        http.stop(0);
        ticker.shutdownNow();
        workers.shutdownNow();
        authority.close();
    }

    public static void main(String[] args) throws Exception {
        File data = new File(System.getenv("LOCALAPPDATA") != null ? System.getenv("LOCALAPPDATA") : System.getProperty("user.home"), "DravotorLocalServer");
        int port = 18767;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data")) data = new File(args[++i]);
            else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else throw new IllegalArgumentException("Unknown server argument");
        }
        LocalServer server = new LocalServer(data, port, System::currentTimeMillis, true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { server.close(); } catch (IOException ignored) {} }));
        System.out.println("Dravotor authority: http://127.0.0.1:" + server.port() + "; local data: " + data.getAbsolutePath());
    }
}
