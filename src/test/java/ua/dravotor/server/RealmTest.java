/*
 * Runs the account API of LocalServer over HTTP against a clock moved by hand. Covers register and
 * login, per-account sync of commands, and the shared map of every kingdom with its slot, level
 * and an online flag. Also covers refusals with their status and message, logout ending only its
 * own session, and sessions and kingdoms surviving a restart on the same data directory.
 */
package ua.dravotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ua.dravotor.net.RealmWire;
import ua.dravotor.net.RemoteSession;
import ua.dravotor.net.Wire;

class RealmTest {
    /**
     * A fixed start time advanced only with addAndGet, so building timers finish exactly when the
     * test says.
     */
    private final AtomicLong clock = new AtomicLong(1_800_000_000_000L);

    private static String map(List<RealmWire.Marker> markers) {
        StringBuilder text = new StringBuilder();
        // Writes each marker as name,slot,level,online; so a whole map compares as one string.
        for (RealmWire.Marker m : markers) text.append(m.name).append(',').append(m.slot).append(',').append(m.level).append(',').append(m.online ? 1 : 0).append(';');
        return text.toString();
    }

    /**
     * Checks the refusal's message and returns its status for a second assertion.
     */
    private static int refusal(RealmWire.Failure failure, String message) {
        assertEquals(message, failure.getMessage());
        return failure.status;
    }

    @Test
    void accountsPlayTheirKingdomsOnOneMap(@TempDir Path dir) throws Exception {
        File data = dir.toFile();
        try (LocalServer server = new LocalServer(data, 0, clock::get, false)) {
            String base = "http://127.0.0.1:" + server.port();
            assertTrue(RealmWire.localServerReady(base));
            // Going by the refusals below, a true last argument registers and false logs in; the
            // first account takes slot 0 and the second takes slot 1.
            RealmWire.Session olena = RealmWire.authenticate(base, "olena", "olena-password", "", true);
            RealmWire.Session taras = RealmWire.authenticate(base, "taras", "taras-password", "", true);

            RealmWire.Live upgrade = RealmWire.sync(olena, Wire.command("0123456789abcdef", "upgrade", 0));
            assertEquals("Покращення розпочато", upgrade.snapshot.message);
            // The second account shows as offline until it syncs itself.
            assertEquals("olena,0,1,1;taras,1,1,0;", map(upgrade.markers));
            // 8 s finishes the castle, so the map then shows level 2 in slot 0.
            clock.addAndGet(8_000);
            assertEquals("olena,0,2,1;taras,1,1,0;", map(RealmWire.sync(olena, null).markers));
            assertEquals("olena,0,2,1;taras,1,1,1;", map(RealmWire.sync(taras, null).markers));
            // An attack with no soldiers is refused with 409.
            assertEquals(409, RealmWire.sync(taras, Wire.command("0123456789abcdef", "attack", 0)).snapshot.status);

            RealmWire.Session again = RealmWire.authenticate(base, "olena", "olena-password", null, false);
            RealmWire.logout(olena);
            // Logout ends only the first session's token; the second login keeps working.
            assertEquals(401, assertThrows(RealmWire.Failure.class, () -> RealmWire.sync(olena, null)).status);
            assertEquals(2, RealmWire.sync(again, null).snapshot.state.levels[0]);
        }
    }

    @Test
    void theRealmRefusesWithAMessage(@TempDir Path dir) throws Exception {
        try (LocalServer server = new LocalServer(dir.toFile(), 0, clock::get, false)) {
            String base = "http://127.0.0.1:" + server.port();
            RealmWire.Session olena = RealmWire.authenticate(base, "olena", "olena-password", "", true);
            assertEquals(400, refusal(assertThrows(RealmWire.Failure.class,
                () -> RealmWire.authenticate(base, "9lives", "olena-password", "", true)),
                "Ім’я: від 3 до 24 малих латинських літер, цифр або _, спершу літера"));
            assertEquals(400, refusal(assertThrows(RealmWire.Failure.class,
                () -> RealmWire.authenticate(base, "mykola", "short", "", true)), "Пароль має бути від 10 символів"));
            assertEquals(409, refusal(assertThrows(RealmWire.Failure.class,
                () -> RealmWire.authenticate(base, "olena", "other-password", "", true)), "Це ім’я вже зайняте"));
            assertEquals(401, refusal(assertThrows(RealmWire.Failure.class,
                () -> RealmWire.authenticate(base, "olena", "wrong-password", null, false)), "Невірне ім’я або пароль"));
            assertEquals(400, assertThrows(RealmWire.Failure.class,
                () -> RealmWire.sync(olena, "id=short&action=upgrade&arg=0")).status);
            // Replacing the token's first character everywhere keeps its shape but matches no
            // stored session.
            RealmWire.Session forged = new RealmWire.Session(base, "olena", olena.token.replace(olena.token.charAt(0), '_'));
            assertEquals(401, assertThrows(RealmWire.Failure.class, () -> RealmWire.sync(forged, null)).status);
        }
    }

    @Test
    void sessionsAndKingdomsSurviveARestart(@TempDir Path dir) throws Exception {
        File data = dir.resolve("realm").toFile();
        RealmWire.Session olena;
        try (LocalServer server = new LocalServer(data, 0, clock::get, false)) {
            olena = RealmWire.authenticate("http://127.0.0.1:" + server.port(), "olena", "olena-password", "", true);
            RealmWire.sync(olena, Wire.command("0123456789abcdef", "recruit", 3));
        }
        try (LocalServer server = new LocalServer(data, 0, clock::get, false);
             RemoteSession session = new RemoteSession(
                 new RealmWire.Session("http://127.0.0.1:" + server.port(), olena.name, olena.token), dir.resolve("p").toFile())) {
            LocalServerTest.await(() -> session.latest != null);
            assertEquals(3, session.latest.state.training);
            // Only the one account exists in this data directory, so the map holds a single
            // marker.
            assertEquals("olena,0,1,1;", map(session.world));
        }
    }
}
