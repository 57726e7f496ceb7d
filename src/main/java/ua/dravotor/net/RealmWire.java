/*
 * Talks to the game server with form-encoded POST bodies and replies in Java properties format,
 * accepting a reply only when its content type matches the custom state type. Every call goes
 * through request, which checks the base address with endpoint, sends the optional bearer token
 * and body, and parses the reply with Wire. The public methods then check the status code and turn
 * the reply into a Session, a registration ticket or a Live view. A Session comes from
 * authentication, can be saved to and loaded from disk, and is needed by logout and sync. sync
 * also parses the compact map text into Marker objects on a 16-wide grid.
 */
package ua.dravotor.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** Client for the HTTPS game API and for a local game server on the loopback address. */
public final class RealmWire {
  /**
   * Remote base for the HTTPS service; endpoint accepts any host over https.
   */
  public static final String PRODUCTION = "https://api.game-service.example";
  public static final String LOCAL = "http://127.0.0.1:18767";

  /**
   * The constructor rejects any value that fails its format checks, so every Session holds a
   * normalized base and validated name and token.
   */
  public static final class Session {
    public final String base;
    public final String name;
    public final String token;

    public Session(String rawBase, String name, String token) throws IOException {
      this.base = endpoint(rawBase, "/health").toString().replaceFirst("/health$", "");
      // Name must be 3 to 24 characters starting with a lowercase letter; token must be exactly 43
      // letters, digits, '_' or '-'.
      if (name == null || token == null || !name.matches("[a-z][a-z0-9_]{2,23}")
          || !token.matches("[A-Za-z0-9_-]{43}"))
        throw new IOException("Некоректна сесія");
      this.name = name;
      this.token = token;
    }

    public static Session load(File file) throws IOException {
      // A missing file or a directory yields null rather than an exception, so callers must treat
      // null as no saved session.
      if (!file.isFile()) return null;
      try (InputStream input = new FileInputStream(file)) {
        // Wire.read throws if the file exceeds 4096 bytes.
        return from(Wire.properties(Wire.read(input, 4096)));
      }
    }

    public static Session from(Properties values) throws IOException {
      // A missing key gives null, which the constructor rejects with an IOException.
      return new Session(values.getProperty("base"), values.getProperty("account"),
          values.getProperty("token"));
    }

    public Properties properties() {
      Properties result = new Properties();
      result.setProperty("base", base);
      result.setProperty("account", name);
      result.setProperty("token", token);
      return result;
    }

    public void save(File file) throws IOException {
      Path target = file.toPath().toAbsolutePath();
      Files.createDirectories(target.getParent());
      // The temporary file is created in the target's directory so the following move stays on one
      // filesystem.
      Path temporary = Files.createTempFile(target.getParent(), ".session-", ".tmp");
      try {
        Files.write(temporary, Wire.properties(properties()));
        // With ATOMIC_MOVE, readers see either the old file or the complete new one; if the
        // filesystem cannot move atomically this throws and the old file is left in place.
        Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
      } finally {
        // After a successful move the temporary path no longer exists, so this only removes a
        // leftover after a failed write or move.
        Files.deleteIfExists(temporary);
      }
    }
  }

  public static final class Marker {
    public final String name;
    public final int slot;
    public final int level;
    public final boolean online;

    Marker(String name, int slot, int level, boolean online) {
      this.name = name;
      this.slot = slot;
      this.level = level;
      this.online = online;
    }

    /**
     * Slots 0 to 255 map onto a 16x16 grid: slot 37 gives x 5 and y 2.
     */
    public int x() {
      return slot % 16;
    }

    public int y() {
      return slot / 16;
    }
  }

  public static final class Live {
    public final Wire.Snapshot snapshot;
    public final List<Marker> markers;

    Live(Wire.Snapshot snapshot, List<Marker> markers) {
      this.snapshot = snapshot;
      // Read-only view of the list; sync builds a fresh list for each reply, so no other code
      // holds it.
      this.markers = Collections.unmodifiableList(markers);
    }
  }

  /**
   * Carries the HTTP status so callers can tell a 401 apart from other server errors.
   */
  public static final class Failure extends IOException {
    public final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private static final class Response {
    final int status;
    final Properties data;

    Response(int status, Properties data) {
      this.status = status;
      this.data = data;
    }
  }

  private RealmWire() {}

  public static boolean localServerReady(String rawBase) {
    try {
      Response response = request(rawBase, "/health", null, null);
      // Any IOException, including a rejected address, gives false; a reply without the state
      // content type has empty properties and also gives false.
      return response.status == 200 && "2".equals(response.data.getProperty("api"));
    } catch (IOException failure) {
      return false;
    }
  }

  public static Session authenticate(String rawBase, String name, String password, String invite,
                                     boolean registration) throws IOException {
    String body = "name=" + encode(name) + "&password=" + encode(password);
    if (registration) body += "&invite=" + encode(invite);
    // Both v2 endpoints must answer 200 with account and token, which the Session constructor then
    // validates.
    Response response = request(rawBase, registration ? "/v2/register" : "/v2/login", null, body);
    if (response.status != 200) throw failure(response);
    return new Session(rawBase, response.data.getProperty("account"),
        response.data.getProperty("token"));
  }

  public static Session login(String rawBase, String login, String password) throws IOException {
    // The login value is sent as given; the server decides whether it is a name or an e-mail.
    return authResult(rawBase, request(rawBase, "/v3/login", null,
        "login=" + encode(login) + "&password=" + encode(password)));
  }

  /** @return registration ticket used to confirm the e-mail code. */
  public static String beginRegistration(String rawBase, String name, String email,
                                         String password) throws IOException {
    // First step of the v3 flow: the server answers 202 with a ticket, and verifyEmail with the
    // mailed code then returns the Session; resendCode can be called in between.
    return registrationTicket(request(rawBase, "/v3/register", null,
        "name=" + encode(name) + "&email=" + encode(email) + "&password=" + encode(password)));
  }

  public static void resendCode(String rawBase, String ticket) throws IOException {
    // The returned ticket is discarded; only the status and ticket format are checked.
    registrationTicket(request(rawBase, "/v3/resend", null, "ticket=" + encode(ticket)));
  }

  public static Session verifyEmail(String rawBase, String ticket, String code) throws IOException {
    return authResult(rawBase, request(rawBase, "/v3/verify", null,
        "ticket=" + encode(ticket) + "&code=" + encode(code)));
  }

  private static Session authResult(String rawBase, Response response) throws IOException {
    // Shared by v3 login and verification, which both answer 200 with account and token.
    if (response.status != 200) throw failure(response);
    return new Session(rawBase, response.data.getProperty("account"),
        response.data.getProperty("token"));
  }

  private static String registrationTicket(Response response) throws IOException {
    // Requires 202 exactly; a 200 counts as a failure here.
    if (response.status != 202) throw failure(response);
    // The empty default fails the format check, so a missing ticket throws.
    String value = response.data.getProperty("ticket", "");
    if (!value.matches("[A-Za-z0-9_-]{43}"))
      throw new IOException("Некоректне підтвердження пошти");
    return value;
  }

  public static void logout(Session session) throws IOException {
    // An empty body, unlike null, makes request send a POST.
    Response response = request(session.base, "/v2/logout", session.token, "");
    // A 401 is accepted because the token is already no longer valid on the server.
    if (response.status != 200 && response.status != 401) throw failure(response);
  }

  /** @param command null fetches the live state without sending a player action. */
  public static Live sync(Session session, String command) throws IOException {
    Response response =
        request(session.base, command == null ? "/v2/live" : "/v2/command", session.token, command);
    // A 409 reply still carries the live state, so it is handled like success and the caller gets
    // a fresh snapshot.
    if (response.status != 200 && response.status != 409) throw failure(response);
    // Rejects a reply whose account differs from the session's, so state for another account is
    // never returned.
    if (!session.name.equals(response.data.getProperty("account")))
      throw new IOException("Змінено власника королівства");
    List<Marker> markers = new ArrayList<>();
    // Entries are separated by ';' and each is "name,slot,level,online"; "ann,37,3,1" gives a
    // marker for ann at x 5, y 2, level 3, online.
    String encoded = response.data.getProperty("map", "");
    Set<Integer> slots = new HashSet<>();
    // An empty map means no markers; splitting "" would give one empty entry that fails the
    // four-field check.
    for (String marker : encoded.isEmpty() ? new String[0] : encoded.split(";")) {
      String[] fields = marker.split(",");
      if (fields.length != 4 || !fields[0].matches("[a-z][a-z0-9_]{2,23}")
          || !fields[1].matches("[0-9]{1,3}") || !fields[2].matches("[1-5]")
          || !fields[3].matches("[01]"))
        throw new IOException("Некоректна карта");
      int slot = Integer.parseInt(fields[1]);
      // The digit pattern allows up to 999, so slots of 256 and above are rejected here, and the
      // set rejects a slot used twice.
      if (slot >= 256 || !slots.add(slot)) throw new IOException("Некоректна позиція на карті");
      markers.add(new Marker(fields[0], slot, Integer.parseInt(fields[2]),
          fields[3].equals("1")));
    }
    // All reply properties are serialized again and passed to Snapshot.decode, so snapshot fields
    // travel in the same reply as account and map.
    return new Live(Wire.Snapshot.decode(Wire.properties(response.data)), markers);
  }

  private static Failure failure(Response response) {
    // Prefers the server's message property and falls back to a generic text that includes the
    // status.
    return new Failure(response.status,
        response.data.getProperty("message", "Помилка сервера HTTP " + response.status));
  }

  private static String encode(String value) throws IOException {
    // Form encoding, so a space becomes '+' and '&' or '=' are escaped.
    return URLEncoder.encode(value, "UTF-8");
  }

  private static URL endpoint(String rawBase, String path) throws IOException {
    // Null or over 300 characters is rejected before any parsing.
    if (rawBase == null || rawBase.length() > 300)
      throw new IOException("Вкажіть адресу сервера");
    try {
      URI base = new URI(rawBase.trim());
      String host = base.getHost();
      String scheme = base.getScheme();
      boolean local = "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host);
      if (host == null || (!"https".equals(scheme) && (!"http".equals(scheme) || !local))
          || base.getUserInfo() != null || base.getQuery() != null
          || base.getFragment() != null
          || !(base.getPath().isEmpty() || base.getPath().equals("/")))
        throw new IOException("Вкажіть HTTPS-адресу або локальний 127.0.0.1");
      // The URL is rebuilt from the checked parts plus the given path, and a port of -1 keeps the
      // scheme's default.
      return new URI(scheme, null, host, base.getPort(), path, null, null).toURL();
    } catch (URISyntaxException failure) {
      throw new IOException("Некоректна адреса", failure);
    }
  }

  private static Response request(String rawBase, String path, String token, String body)
      throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection) endpoint(rawBase, path).openConnection(Proxy.NO_PROXY);
    connection.setConnectTimeout(2000);
    // v3 account calls get a 12-second read timeout, all others 5 seconds.
    connection.setReadTimeout(path.startsWith("/v3/") ? 12000 : 5000);
    // Redirects are not followed, so a 3xx reaches the caller as a status and fails its status
    // check.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/x-dravotor-state");
    if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
    try {
      // A null body leaves the default GET; any non-null body, even empty, makes a POST.
      if (body != null) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(bytes);
        }
      }
      int status = connection.getResponseCode();
      String type = connection.getContentType();
      // Any other content type yields the status with empty properties, so callers fall back to
      // status checks and default messages.
      if (type == null || !type.startsWith("application/x-dravotor-state"))
        return new Response(status, new Properties());
      // The error stream is used for statuses of 400 and above so a server message can still be
      // read; it may be null, which gives empty properties.
      try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        return new Response(status,
            in == null ? new Properties() : Wire.properties(Wire.read(in, 65536)));
      } catch (IllegalArgumentException failure) {
        throw new IOException("Невідома відповідь сервера", failure);
      }
    } finally {
      connection.disconnect();
    }
  }
}
