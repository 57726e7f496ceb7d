/*
 * Keeps a game client in sync with either the loopback API through Wire.request or the remote
 * service through RealmWire.sync, chosen by whether a RealmWire.Session was given. One daemon
 * thread polls at a fixed delay and publishes results in volatile fields that other threads read.
 * A player action is written to pendingFile before it is sent and is resent on each poll until a
 * reply arrives, then the file is cleared, so the command survives a restart. On restart the
 * stored command is reloaded only when the file's authority key matches this server and identity.
 */
package ua.dravotor.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Polls the server in the background and keeps one pending command on disk until it is acknowledged. */
public final class RemoteSession implements AutoCloseable {
  private final String base;
  private final String token;
  public final RealmWire.Session realm;
  /**
   * Base64 of SHA-256 over "base:token" in local mode or "base:name" in remote mode; it ties the
   * pending file to one server and identity without writing the token itself.
   */
  private final String authorityKey;
  private final File pendingFile;
  /**
   * A single thread means polls never overlap; the daemon flag keeps it from holding the JVM open.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
      runnable -> {
        Thread thread = new Thread(runnable, "dravotor-local-api");
        thread.setDaemon(true);
        return thread;
      });
  public volatile Wire.Snapshot latest;
  public volatile List<RealmWire.Marker> world = Collections.emptyList();
  /**
   * Set on a 401 and never cleared, so polling stops for good.
   */
  public volatile boolean expired;
  public volatile String status = "З’єднання із сервером…";
  public volatile long receivedNanos;
  public volatile long noticeVersion;
  public volatile String notice = "";
  private volatile String pending;
  private volatile boolean closed;

  public RemoteSession(String base, String token, File pendingFile) throws IOException {
    this(base, token, pendingFile, null);
  }

  public RemoteSession(RealmWire.Session realm, File pendingFile) throws IOException {
    this(realm.base, realm.token, pendingFile, realm);
  }

  private RemoteSession(String base, String token, File pendingFile,
                        RealmWire.Session realm) throws IOException {
    if (realm == null) {
      // Local mode checks the loopback address and the key format here; remote mode relies on the
      // Session constructor's checks.
      Wire.localUrl(base, "/v1/state");
      if (!token.matches("[A-Za-z0-9_-]{43}")) throw new IOException("Invalid local key");
    }
    this.realm = realm;
    this.base = base;
    this.token = token;
    this.pendingFile = pendingFile;
    try {
      this.authorityKey = Base64.getEncoder().encodeToString(
          MessageDigest.getInstance("SHA-256")
              .digest((base + ":" + (realm == null ? token : realm.name))
                  .getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException failure) {
      throw new IOException(failure);
    }
    // A stored command is kept only if it parses as a form with exactly three fields and an id of
    // 16 to 64 characters; any exception, such as a missing command, leaves pending null.
    if (pendingFile.isFile()) {
      try {
        Properties stored = Wire.properties(Files.readAllBytes(pendingFile.toPath()));
        if (authorityKey.equals(stored.getProperty("authority"))) {
          String command = stored.getProperty("command");
          Map<String, String> fields = Wire.form(command.getBytes(StandardCharsets.UTF_8));
          if (fields.size() == 3 && fields.get("id").matches("[A-Za-z0-9-]{16,64}")) pending = command;
        }
      } catch (Exception ignored) {
        // an unreadable pending file is ignored
      }
    }
    // First poll runs at once; the delay is 700 ms locally or 1400 ms remotely, counted from the
    // end of the previous poll.
    worker.scheduleWithFixedDelay(this::poll, 0, realm == null ? 700 : 1400, TimeUnit.MILLISECONDS);
  }

  public boolean ready() {
    // True only when a snapshot arrived within the last 4 seconds and the last poll succeeded,
    // since poll sets that status text only on success.
    return latest != null && System.nanoTime() - receivedNanos < 4_000_000_000L
        && status.equals("Локальний сервер");
  }

  public boolean busy() {
    return pending != null;
  }

  /**
   * Allows at most one command in flight; synchronized with close.
   */
  public synchronized boolean submit(String action, int arg) {
    if (!ready() || pending != null) return false;
    String command = Wire.command(UUID.randomUUID().toString(), action, arg);
    try {
      // The command is stored before pending is set, so if the write fails nothing is sent.
      store(command);
    } catch (IOException failure) {
      status = "Не збережено команду";
      return false;
    }
    pending = command;
    // Queues an immediate poll on the same thread instead of waiting for the next scheduled one.
    worker.execute(this::poll);
    return true;
  }

  private void store(String command) throws IOException {
    pendingFile.getAbsoluteFile().getParentFile().mkdirs();
    Properties stored = new Properties();
    stored.setProperty("authority", authorityKey);
    // A null command writes only the authority key, which clears the stored command.
    if (command != null) stored.setProperty("command", command);
    File temporary = new File(pendingFile + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(Wire.properties(stored));
      // The temporary file is synced to disk before it replaces pendingFile.
      output.getFD().sync();
    }
    try {
      Files.move(temporary.toPath(), pendingFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException unsupported) {
      Files.move(temporary.toPath(), pendingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private void poll() {
    if (closed || expired) return;
    // Read once so the command that is sent is the one cleared afterwards.
    String command = pending;
    try {
      Wire.Snapshot next;
      if (realm == null) {
        next = Wire.request(base, token, command);
      } else {
        RealmWire.Live live = RealmWire.sync(realm, command);
        world = live.markers;
        next = live.snapshot;
      }
      latest = next;
      receivedNanos = System.nanoTime();
      status = "Локальний сервер";
      // Cleared only after a reply, including 409; if store(null) throws, pending stays set and
      // the command is resent on the next poll.
      if (command != null) {
        store(null);
        pending = null;
        notice = next.message;
        noticeVersion++;
      }
    } catch (RealmWire.Failure failure) {
      // A 401 stops all later polls through the check at the top; any other failure keeps
      // retrying.
      expired = failure.status == 401;
      status = expired ? "Сесію завершено" : "Сервер недоступний · повторюємо";
    } catch (IOException offline) {
      status = "Сервер недоступний · повторюємо";
    }
  }

  @Override
  public synchronized void close() {
    closed = true;
    // shutdownNow interrupts a running poll, and closed makes any poll that still starts return at
    // once.
    worker.shutdownNow();
  }
}
