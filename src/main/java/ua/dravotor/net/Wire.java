/*
 * Converts Java Properties to UTF-8 bytes and back, reads streams under a size cap, and encodes
 * game snapshots and form-encoded commands for the loopback API. Snapshot.encode and decode share
 * one property layout with protocol "1" and a Base64 SaveStore blob, and RealmWire reuses decode
 * on its replies. request is the local client: it uses GET /v1/state or POST /v1/command depending
 * on whether a command is given, and returns only 200 or 409 replies that decode as a snapshot.
 */
package ua.dravotor.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import ua.dravotor.core.GameState;
import ua.dravotor.core.SaveStore;

/** Wire format helpers and a client for the local loopback API. */
public final class Wire {
  public static byte[] properties(Properties values) {
    try {
      StringWriter text = new StringWriter();
      // Properties.store also writes a date comment line, so equal properties can produce
      // different bytes.
      values.store(text, null);
      return text.toString().getBytes(StandardCharsets.UTF_8);
    } catch (IOException impossible) {
      // StringWriter does not throw IOException, so this path is not expected to run.
      throw new IllegalStateException(impossible);
    }
  }

  public static Properties properties(byte[] bytes) throws IOException {
    Properties result = new Properties();
    result.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
    return result;
  }

  public static byte[] read(InputStream input, int maximum) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[2048];
    int count;
    while ((count = input.read(buffer)) != -1) {
      // Checked before each write, so input of exactly the maximum is accepted: with a 4096 cap,
      // two 2048-byte reads pass and any further byte throws.
      if (output.size() + count > maximum) throw new IOException("Message too large");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  public static final class Snapshot {
    public final GameState state;
    public final long revision;
    public final long time;
    public final String message;
    public final int status;

    public Snapshot(GameState state, long revision, long time, String message, int status) {
      this.state = state;
      this.revision = revision;
      this.time = time;
      this.message = message;
      this.status = status;
    }

    public byte[] encode() {
      Properties values = new Properties();
      values.setProperty("protocol", "1");
      values.setProperty("revision", revision + "");
      values.setProperty("time", time + "");
      values.setProperty("message", message);
      values.setProperty("status", status + "");
      values.setProperty("state",
          Base64.getEncoder().encodeToString(SaveStore.encode(state)));
      return Wire.properties(values);
    }

    /**
     * Any RuntimeException while decoding, such as a missing key, a bad number or bad Base64, is
     * rethrown as an IOException.
     */
    public static Snapshot decode(byte[] bytes) throws IOException {
      try {
        Properties values = Wire.properties(bytes);
        if (!"1".equals(values.getProperty("protocol")))
          throw new IOException("Protocol mismatch");
        return new Snapshot(SaveStore.decode(Base64.getDecoder().decode(values.getProperty("state"))),
            Long.parseLong(values.getProperty("revision")), Long.parseLong(values.getProperty("time")),
            values.getProperty("message"), Integer.parseInt(values.getProperty("status")));
      } catch (RuntimeException invalid) {
        throw new IOException("Invalid server snapshot", invalid);
      }
    }
  }

  public static Map<String, String> form(byte[] bytes) throws IOException {
    Map<String, String> result = new LinkedHashMap<String, String>();
    try {
      // "id=a&action=b&arg=3" gives three entries in order; empty input splits to one empty pair
      // and throws.
      for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
        int separator = pair.indexOf('=');
        // Each pair needs an '=' after at least one key character; an empty value is allowed.
        if (separator < 1) throw new IOException("Malformed command");
        String key = URLDecoder.decode(pair.substring(0, separator), "UTF-8");
        // URLDecoder throws IllegalArgumentException on a bad '%' escape, which the catch below
        // turns into an IOException.
        String value = URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
        // A repeated key is rejected rather than overwritten.
        if (result.put(key, value) != null) throw new IOException("Duplicate command field");
      }
    } catch (IllegalArgumentException bad) {
      throw new IOException("Malformed command", bad);
    }
    return result;
  }

  public static String command(String id, String action, int argument) {
    // Values are joined without encoding, so form reads them back unchanged only when they contain
    // no '&', '%' or '+'.
    return "id=" + id + "&action=" + action + "&arg=" + argument;
  }

  public static URL localUrl(String server, String endpoint) throws IOException {
    try {
      URI base = new URI(server);
      if (!"http".equals(base.getScheme())
          || !"127.0.0.1".equals(base.getHost()) && !"localhost".equals(base.getHost())
          || base.getUserInfo() != null || base.getQuery() != null
          || base.getFragment() != null
          || !(base.getPath().isEmpty() || base.getPath().equals("/")))
        throw new IOException("Only local loopback server is supported");
      return new URL(server.replaceAll("/$", "") + endpoint);
    } catch (URISyntaxException failure) {
      throw new IOException("Invalid local address", failure);
    }
  }

  public static Snapshot request(String server, String token, String command) throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection) localUrl(server, command == null ? "/v1/state" : "/v1/command")
            .openConnection(Proxy.NO_PROXY);
    // Short timeouts suit a loopback server and keep the 700 ms polling responsive.
    connection.setConnectTimeout(1500);
    connection.setReadTimeout(2500);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("Accept", "application/x-dravotor-state");
    connection.setUseCaches(false);
    try {
      if (command != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] body = command.getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends a Content-Length header and streams the body without buffering
        // it.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body);
        }
      }
      int status = connection.getResponseCode();
      // A 409 reply still carries a snapshot, read from the error stream below.
      if (status != 200 && status != 409) throw new IOException("Local server HTTP " + status);
      try (InputStream input = status == 200 ? connection.getInputStream()
          : connection.getErrorStream()) {
        // getErrorStream can return null when there is no body.
        if (input == null) throw new IOException("Empty reply");
        return Snapshot.decode(read(input, 65536));
      }
    } finally {
      connection.disconnect();
    }
  }
}
