/*
 * Checks how SaveStore recovers from damage: a damaged save falls back to its backup, and a
 * damaged backup falls back to a new kingdom. It also checks that decode enforces the game's rules
 * on top of the checksum, and that encode and decode round-trip byte for byte.
 */
package ua.dravotor.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveStoreTest {
    @Test
    void aDamagedSaveFallsBackToItsBackup(@TempDir Path dir) throws Exception {
        File file = dir.resolve("save.dat").toFile();
        SaveStore store = new SaveStore(file);
        GameState state = new GameState(1000);
        state.levels[0] = 2;
        store.save(state);
        state.levels[0] = 3;
        store.save(state);
        // The second save moved the first one, at level 2, into the .bak file.
        assertEquals(2, SaveStore.decode(Files.readAllBytes(new File(file + ".bak").toPath())).levels[0]);

        // Appending bytes damages the main file, so load has to fall back to the backup.
        Files.write(file.toPath(), "damaged".getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
        SaveStore reader = new SaveStore(file);
        assertEquals(2, reader.load(1000).levels[0]);
        assertEquals("Відновлено резервну копію", reader.status);

        Files.write(new File(file + ".bak").toPath(), new byte[]{1, 2, 3});
        // With both files unreadable, load starts a new kingdom at castle level 1.
        assertEquals(1, reader.load(1000).levels[0]);
        assertEquals("Збереження пошкоджене: нове королівство", reader.status);
    }

    @Test
    void aSaveThatBreaksTheRulesIsRejectedDespiteItsChecksum() {
        GameState state = new GameState(0);
        // Training soldiers with no end time is an inconsistent state, so decode rejects it even
        // though the checksum matches.
        state.training = 3; // no end time
        assertThrows(IllegalArgumentException.class, () -> SaveStore.decode(SaveStore.encode(state)));
        state.training = 0;
        state.report = new GameState.BattleReport(true, 1, 0, 6, 1); // one soldier cannot beat camp 1
        assertThrows(IllegalArgumentException.class, () -> SaveStore.decode(SaveStore.encode(state)));
        state.report = null;
        state.soldiers = 21;
        assertThrows(IllegalArgumentException.class, () -> SaveStore.decode(SaveStore.encode(state)));

        state.soldiers = 5;
        byte[] bytes = SaveStore.encode(state);
        // A valid state decodes and encodes back to exactly the same bytes.
        assertArrayEquals(bytes, SaveStore.encode(SaveStore.decode(bytes)));
        // Flipping a single bit near the end of the bytes is enough to make decode refuse them.
        bytes[bytes.length - 2] ^= 1;
        byte[] tampered = bytes;
        assertThrows(IllegalArgumentException.class, () -> SaveStore.decode(tampered));
    }
}
