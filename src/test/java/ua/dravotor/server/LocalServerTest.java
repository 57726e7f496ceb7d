/*
 * Starts LocalServer on a free loopback port and checks the /v1 API end to end. The bearer token
 * must match the token file; commands must be well formed; a repeated command id must return the
 * same answer; and the kingdom must survive a restart. A RemoteSession must keep a command on disk
 * while the server is down and have it applied exactly once after the server comes back on the
 * same port. A token file that cannot be written must leave no database file open.
 */
package ua.dravotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ua.dravotor.net.RemoteSession;
import ua.dravotor.net.Wire;

class LocalServerTest {
    /**
     * Returns only the HTTP status code. Passing a form makes the request a POST, and the
     * connection is closed after the code is read.
     */
    static int status(String url, String authorization, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try { return connection.getResponseCode(); } finally { connection.disconnect(); }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times every 50 ms, about 10 s in all, then asserts the condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void theV1ApiKeepsOneKingdomBehindTheTokenFile(@TempDir Path dir) throws Exception {
        File data = dir.resolve("data").toFile();
        String id = "0123456789abcdef0123";
        // Port 0 lets the system choose a free port; server.port() reports which one was taken.
        try (LocalServer server = new LocalServer(data, 0, System::currentTimeMillis, false)) {
            String base = "http://127.0.0.1:" + server.port();
            String token = Files.readString(new File(data, "local-token.txt").toPath());
            assertEquals(server.token, token);
            assertEquals(401, status(base + "/v1/state", null, null));
            // Replacing every occurrence of the token's first character with '_' gives a token of
            // the same length that doesn't match.
            assertEquals(401, status(base + "/v1/state", "Bearer " + token.replace(token.charAt(0), '_'), null));
            assertEquals(400, status(base + "/v1/command", "Bearer " + token, "id=short&action=upgrade&arg=0"));
            assertEquals(200, Wire.request(base, token, null).status);

            Wire.Snapshot upgrade = Wire.request(base, token, Wire.command(id, "upgrade", 0));
            assertEquals("Покращення розпочато", upgrade.message);
            // The repeated id gets the first answer back with the same revision, so the upgrade
            // was applied once.
            Wire.Snapshot repeated = Wire.request(base, token, Wire.command(id, "upgrade", 0));
            assertEquals(upgrade.message, repeated.message);
            assertEquals(upgrade.revision, repeated.revision);
            // Reusing the id for a different action is refused with 409.
            assertEquals(409, Wire.request(base, token, Wire.command(id, "recruit", 1)).status);
        }
        try (LocalServer restarted = new LocalServer(data, 0, System::currentTimeMillis, false)) {
            Wire.Snapshot kept = Wire.request("http://127.0.0.1:" + restarted.port(), restarted.token, null);
            assertEquals(0, kept.state.construction);
            // After the restart the castle is still under construction and the revision is still
            // 1.
            assertEquals(1, kept.revision);
        }
    }

    @Test
    void aPendingCommandKeptOnDiskIsAppliedOnceAfterARestart(@TempDir Path dir) throws Exception {
        File data = dir.resolve("data").toFile(), pending = dir.resolve("save.dat.pending").toFile();
        LocalServer server = new LocalServer(data, 0, System::currentTimeMillis, false);
        int port = server.port();
        String base = "http://127.0.0.1:" + port;
        RemoteSession first = new RemoteSession(base, server.token, pending);
        await(first::ready);
        // Waiting for a fresh poll means the server shuts down right after one poll, well before
        // the next.
        long polled = first.receivedNanos; // close right after a poll, well before the next one
        await(() -> first.receivedNanos != polled);
        server.close();
        // Submitting while the server is down keeps the command in the pending file.
        assertTrue(first.submit("recruit", 2));
        await(() -> first.status.startsWith("Сервер недоступний"));
        first.close();
        // Still busy after close, because the command was never answered.
        assertTrue(first.busy());

        // Restarts on the same port, so the stored base URL reaches the new server.
        try (LocalServer restarted = new LocalServer(data, port, System::currentTimeMillis, false);
             RemoteSession second = new RemoteSession(base, restarted.token, pending)) {
            await(() -> second.noticeVersion == 1);
            assertEquals("Ополчення тренується", second.notice);
            assertFalse(second.busy());
            // Once the command's answer arrives, the pending file no longer holds it.
            assertFalse(Files.readString(pending.toPath()).contains("command"));
            Wire.Snapshot state = Wire.request(base, restarted.token, null);
            assertEquals(2, state.state.training);
            // Two soldiers in training and revision 1 show the command was applied exactly once.
            assertEquals(1, state.revision);
        }
    }

    @Test
    void aTokenFileThatCannotBeWrittenLeavesNoStoreOpen(@TempDir Path dir) throws Exception {
        // A directory where the token file belongs makes writing the token fail.
        Files.createDirectory(dir.resolve("local-token.txt"));
        assertThrows(IOException.class, () -> new LocalServer(dir.toFile(), 0, System::currentTimeMillis, false));
        File realm = dir.resolve("realm.db").toFile().getCanonicalFile();
        // Reads this process's open files under /proc/self/fd, which exists on Linux; none of them
        // may be the realm database.
        for (File open : new File("/proc/self/fd").listFiles()) assertNotEquals(realm, open.getCanonicalFile());
    }
}
