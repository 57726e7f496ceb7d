/*
 * Calls KingdomTurn.evaluate directly on kingdom bytes. Checks that a command id is answered from
 * its stored receipt instead of being applied again, and that the receipt also keeps a refusal.
 * Checks that a turn with no command is written only once 30 s have passed, and that bad intents
 * and tampered bytes are refused.
 */
package ua.dravotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ua.dravotor.net.Wire;

class KingdomTurnTest {
    /**
     * Builds an intent from form fields the same way a request would.
     */
    private static KingdomTurn.Intent intent(String id, String action, String arg) {
        return KingdomTurn.Intent.parse(Map.of("id", id, "action", action, "arg", arg));
    }

    @Test
    void receiptsAnswerARepeatedCommandWithoutApplyingItTwice() throws IOException {
        byte[] kingdom = KingdomTurn.newKingdom(0);
        String id = "0123456789abcdef";
        RealmStore.Change<Wire.Snapshot> first = KingdomTurn.evaluate(kingdom, 1000, intent(id, "recruit", "5"));
        assertEquals(200, first.value().status);
        // The same id one second later returns the stored receipt; food matches within 1.0, and
        // null bytes show that nothing was applied again.
        RealmStore.Change<Wire.Snapshot> again = KingdomTurn.evaluate(first.bytes(), 2000, intent(id, "recruit", "5"));
        assertEquals("Ополчення тренується", again.value().message);
        assertEquals(5, again.value().state.training);
        assertEquals(first.value().state.food, again.value().state.food, 1.0);
        assertNull(again.bytes());
        // The same id sent with a different action is refused with 409.
        assertEquals(409, KingdomTurn.evaluate(first.bytes(), 2000, intent(id, "attack", "0")).value().status);

        // A refusal is kept too: the same id stays refused once it could succeed.
        String other = "fedcba9876543210";
        RealmStore.Change<Wire.Snapshot> refused = KingdomTurn.evaluate(first.bytes(), 3000, intent(other, "attack", "0"));
        assertEquals(409, refused.value().status);
        assertEquals("Спочатку найміть ополчення", refused.value().message);
        // By 60 s the recruits are trained, but the stored refusal still answers, so nothing is
        // deployed.
        RealmStore.Change<Wire.Snapshot> trained = KingdomTurn.evaluate(refused.bytes(), 60_000, intent(other, "attack", "0"));
        assertEquals(409, trained.value().status);
        assertEquals(0, trained.value().state.deployed);
    }

    @Test
    void aQuietTurnIsWrittenOnlyAfterThirtySeconds() throws IOException {
        byte[] kingdom = KingdomTurn.newKingdom(0);
        // At 29,999 ms the 30 s mark hasn't been reached, so no bytes are returned and the
        // revision stays 0.
        RealmStore.Change<Wire.Snapshot> quiet = KingdomTurn.evaluate(kingdom, 29_999, null);
        assertNull(quiet.bytes());
        assertEquals(0, quiet.value().revision);
        // From 30,000 ms the turn returns bytes and the revision rises to 1.
        RealmStore.Change<Wire.Snapshot> later = KingdomTurn.evaluate(kingdom, 30_000, null);
        assertNotNull(later.bytes());
        assertEquals(1, later.value().revision);
        assertEquals(1, later.level());
    }

    @Test
    void malformedCommandsAndTamperedKingdomsAreRefused() throws IOException {
        // Each of these forms fails while being parsed, before any turn runs.
        assertThrows(IllegalArgumentException.class, () -> intent("short", "upgrade", "0"));
        assertThrows(IllegalArgumentException.class, () -> intent("0123456789abcdef", "attack", "2"));
        assertThrows(IllegalArgumentException.class, () -> intent("0123456789abcdef", "steal", "0"));
        byte[] kingdom = KingdomTurn.newKingdom(0);
        // Flipping one byte of a stored kingdom makes evaluate throw IOException.
        kingdom[10] ^= 1;
        assertThrows(IOException.class, () -> KingdomTurn.evaluate(kingdom, 0, null));
    }
}
