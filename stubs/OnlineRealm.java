/*
 * OnlineRealm: a stand-in for Dravotor's online game service (https://api.realm.example), which is
 * the maker's server and cannot be reached from here. It is not that service. It runs the
 * project's own LocalServer in-process on a free loopback port and hands every request but /v3
 * to it unchanged; it answers the /v3 sign-up and sign-in itself, and "sends" each e-mail code
 * by printing the address and the code on its standard output. Verified addresses are kept in
 * online-addresses.properties in the data folder.
 *
 *   java -cp artifacts/Dravotor-local-server.jar stubs/OnlineRealm.java --data DIR --port 18790
 *   java -Ddravotor.online=http://127.0.0.1:18790 -jar artifacts/Dravotor.jar
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import ua.dravotor.net.Wire;
import ua.dravotor.server.LocalServer;

public class OnlineRealm {
    private static final String STATE = "application/x-dravotor-state";

    private record Registration(String name, String email, String password, String code) {}

    private final String realm;
    private final File addressFile;
    private final Properties addresses = new Properties();
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .proxy(HttpClient.Builder.NO_PROXY).build();

    private OnlineRealm(String realm, File data) throws IOException {
        this.realm = realm;
        this.addressFile = new File(data, "online-addresses.properties");
        if (addressFile.isFile()) try (InputStream in = new FileInputStream(addressFile)) { addresses.load(in); }
    }

    public static void main(String[] args) throws Exception {
        File data = new File("online-realm");
        int port = 18790;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data")) data = new File(args[++i]);
            else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else throw new IllegalArgumentException("Unknown argument " + args[i]);
        }
        LocalServer server = new LocalServer(data, 0, System::currentTimeMillis, true);
        OnlineRealm online = new OnlineRealm("http://127.0.0.1:" + server.port(), data);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 32);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", online::handle);
        http.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            try { server.close(); } catch (IOException ignored) {}
        }));
        System.out.println("Online service stand-in: http://127.0.0.1:" + port + "; realm " + online.realm
                + "; data " + data.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!path.startsWith("/v3/")) {
                relay(exchange, call(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body));
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) { answer(exchange, 405, "message", "Лише POST"); return; }
            Map<String, String> form;
            try { form = Wire.form(body); }
            catch (IOException e) { answer(exchange, 400, "message", "Некоректний запит"); return; }
            switch (path) {
                case "/v3/register" -> register(exchange, form);
                case "/v3/resend" -> resend(exchange, form.getOrDefault("ticket", ""));
                case "/v3/verify" -> verify(exchange, form.getOrDefault("ticket", ""), form.getOrDefault("code", ""));
                case "/v3/login" -> {
                    // The login is a name, or an address verified here.
                    String login = form.getOrDefault("login", "");
                    relay(exchange, signIn("/v2/login", addresses.getProperty(login, login), form.getOrDefault("password", "")));
                }
                default -> answer(exchange, 404, "message", "Невідомий запит");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            answer(exchange, 503, "message", "Сервер недоступний");
        } catch (IOException e) {
            answer(exchange, 503, "message", "Сервер недоступний");
        } finally {
            exchange.close();
        }
    }

    private void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        String name = form.getOrDefault("name", ""), email = form.getOrDefault("email", ""),
                password = form.getOrDefault("password", "");
        // The realm's own rules, asked before a code is sent; a taken name is refused at /v3/verify.
        if (!name.matches("[a-z][a-z0-9_]{2,23}"))
            answer(exchange, 400, "message", "Ім’я: від 3 до 24 малих латинських літер, цифр або _, спершу літера");
        else if (password.length() < 10) answer(exchange, 400, "message", "Пароль має бути від 10 символів");
        else if (!email.contains("@")) answer(exchange, 400, "message", "Вкажіть адресу електронної пошти");
        else {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            registrations.put(ticket, new Registration(name, email, password, ""));
            resend(exchange, ticket);
        }
    }

    private void resend(HttpExchange exchange, String ticket) throws IOException {
        Registration pending = registrations.computeIfPresent(ticket, (key, old) ->
                new Registration(old.name(), old.email(), old.password(), String.format("%06d", random.nextInt(1_000_000))));
        if (pending == null) { answer(exchange, 404, "message", "Реєстрацію не знайдено, почніть знову"); return; }
        System.out.println("Лист для " + pending.email() + ": код Dravotor " + pending.code());
        answer(exchange, 202, "ticket", ticket);
    }

    private void verify(HttpExchange exchange, String ticket, String code) throws IOException, InterruptedException {
        Registration pending = registrations.get(ticket);
        if (pending == null) { answer(exchange, 404, "message", "Реєстрацію не знайдено, почніть знову"); return; }
        if (!pending.code().equals(code)) { answer(exchange, 400, "message", "Невірний код"); return; }
        HttpResponse<byte[]> response = signIn("/v2/register", pending.name(), pending.password());
        if (response.statusCode() == 200) {
            registrations.remove(ticket);
            synchronized (addresses) {
                addresses.setProperty(pending.email(), pending.name());
                try (OutputStream out = new FileOutputStream(addressFile)) { addresses.store(out, "Verified addresses"); }
            }
        }
        relay(exchange, response);
    }

    private HttpResponse<byte[]> signIn(String path, String name, String password) throws IOException, InterruptedException {
        String form = "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&invite=";
        return call("POST", path, null, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    private HttpResponse<byte[]> call(String method, String target, String authorization, String type, byte[] body)
            throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(realm + target))
                .method(method, body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (authorization != null) request.header("Authorization", authorization);
        if (type != null) request.header("Content-Type", type);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static void relay(HttpExchange exchange, HttpResponse<byte[]> response) throws IOException {
        send(exchange, response.statusCode(), response.headers().firstValue("Content-Type").orElse("text/plain"), response.body());
    }

    private static void answer(HttpExchange exchange, int status, String key, String value) throws IOException {
        Properties reply = new Properties();
        reply.setProperty(key, value);
        send(exchange, status, STATE + "; charset=utf-8", Wire.properties(reply));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
