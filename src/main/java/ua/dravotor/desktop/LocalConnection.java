/*
 * Launches a bundled local server jar as a child process and opens a RemoteSession against it.
 * startRealm checks whether a server is already ready, launches one if not, and polls about 3
 * seconds for readiness. open optionally launches a server on port 18767 and waits for its token
 * file, then uses the token's text as the session key. Both methods store the process in the
 * shared static field owned, which a shutdown hook destroys when the JVM exits.
 */
package ua.dravotor.desktop;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ua.dravotor.net.RealmWire;
import ua.dravotor.net.RemoteSession;

final class LocalConnection {
    /**
     * Latest server process started by either method; the shutdown hooks read it only at exit.
     */
    private static Process owned;

    static void startRealm() throws Exception {
        // Returns early when a server already answers, so no second process is started.
        if (RealmWire.localServerReady(RealmWire.LOCAL)) return;
        // Something holds the port but is not a ready server, so a launch would collide; fail
        // instead.
        if (listening()) throw new IOException("Порт 18767 зайнятий. Закрийте стару версію сервера або вкажіть іншу адресу.");
        String local = System.getenv("LOCALAPPDATA");
        File data = new File(local == null ? System.getProperty("user.home") : local, "DravotorRealm");
        File source = new File(LocalConnection.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Packaged runs have the jar as the code source, so the server jar is looked up beside it;
        // class-directory runs fall back to an artifacts folder under the working directory.
        File bundle = source.isFile() ? source.getParentFile() : new File("artifacts");
        File server = new File(bundle, "Dravotor-local-server.jar");
        if (!server.isFile()) throw new IOException("Поруч із клієнтом відсутній пакет сервера");
        Files.createDirectories(data.toPath());
        // Runs the server on the client's own Java runtime, with all its output in server.log, the
        // file the failure message below names.
        owned = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-modules", "jdk.httpserver,java.sql", "-jar", server.getAbsolutePath(),
                "--data", data.getAbsolutePath()).redirectErrorStream(true)
                .redirectOutput(new File(data, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (owned != null) owned.destroy();
        }));
        // Polls up to 60 times with 50 ms sleeps (about 3 seconds) and stops early if the process
        // died; both cases reach the exception.
        for (int i = 0; i < 60; i++) {
            if (RealmWire.localServerReady(RealmWire.LOCAL)) return;
            if (!owned.isAlive()) break;
            Thread.sleep(50);
        }
        throw new IOException("Локальний сервер не запустився. Журнал: " + new File(data, "server.log"));
    }

    /**
     * A null tokenFile falls back to local-token.txt in the data folder, and a server is started
     * only when containedServer is true and nothing listens on 18767.
     */
    static RemoteSession open(String base, File tokenFile, File save, boolean containedServer) throws Exception {
        String local = System.getenv("LOCALAPPDATA");
        File data = new File(local != null ? local : System.getProperty("user.home"), "DravotorLocalServer");
        File token = tokenFile == null ? new File(data, "local-token.txt") : tokenFile;
        if (containedServer && !listening()) {
            File source = new File(LocalConnection.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File bundle = source.isFile() ? source.getParentFile() : new File("artifacts");
            File server = new File(bundle, "Dravotor-local-server.jar");
            if (!server.isFile()) throw new IOException("Missing bundled local server: " + server);
            data.mkdirs();
            owned = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "--add-modules", "jdk.httpserver", "-jar", server.getAbsolutePath(),
                    "--data", data.getAbsolutePath(), "--port", "18767").redirectErrorStream(true)
                    .redirectOutput(new File(data, "server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (owned != null) owned.destroy();
            }));
            // Waits up to about 3 seconds for both the token file and the port without failing on
            // timeout, so a missing token surfaces as the read error below.
            for (int i = 0; i < 60 && (!token.isFile() || !listening()); i++) Thread.sleep(50);
        }
        // Trimming drops a trailing newline from the token file.
        String key = new String(Files.readAllBytes(token.toPath()), StandardCharsets.US_ASCII).trim();
        // The pending file is the save path with a .pending suffix, e.g. world.dat becomes
        // world.dat.pending.
        return new RemoteSession(base, key, new File(save + ".pending"));
    }

    /**
     * Any TCP connect within 200 ms counts as listening; refused or timed-out connects return
     * false.
     */
    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 18767), 200);
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }
}
