/*
 * Stores one kingdom as a checksummed blob holding its game state, a revision counter and a
 * history of command receipts, and runs one turn against that blob. The evaluate method decodes
 * the blob, advances the simulation to the given time, applies at most one intent, and returns a
 * snapshot together with a freshly encoded blob only when something changed. Receipts are keyed by
 * intent id, so a retried command gets back its stored outcome instead of being applied twice,
 * while reusing an id for a different action or argument yields 409.
 */
package ua.dravotor.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ua.dravotor.core.GameState;
import ua.dravotor.core.SaveStore;
import ua.dravotor.core.Simulation;
import ua.dravotor.net.Wire;

final class KingdomTurn {
    /**
     * Written first in every blob; decode rejects any blob whose first int differs.
     */
    private static final int FORMAT = 0x41525633; // "ARV3"
    /**
     * Caps the receipt history in both directions: evaluate refuses new ids once this many are
     * stored, and decode rejects larger counts.
     */
    private static final int MAX_RECEIPTS = 16_384;

    private final GameState state;
    /**
     * Insertion order is kept, so encode writes receipts in the order they were recorded and a
     * decoded blob re-encodes identically.
     */
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();
    /**
     * Goes up by one on each evaluate call that changed something, and is written into the blob so
     * it survives across turns.
     */
    private long revision;

    record Intent(String id, String action, int argument) {
        static Intent parse(Map<String, String> form) {
            // The key set must be exactly these three, so any missing or extra field is rejected
            // before a value is read.
            if (!form.keySet().equals(Set.of("id", "action", "arg"))) throw new IllegalArgumentException();
            String id = form.get("id"), action = form.get("action"), raw = form.get("arg");
            // At most four digits, so the argument lies in -9999..9999 and parseInt cannot
            // overflow.
            if (!id.matches("[A-Za-z0-9-]{16,64}")
                || !Set.of("upgrade", "recruit", "attack").contains(action)
                || !raw.matches("-?[0-9]{1,4}")) throw new IllegalArgumentException();
            int argument = Integer.parseInt(raw);
            // Attack takes no argument, so its only signature is "attack:0"; inputs such as "00"
            // or "-0" also parse to 0.
            if (action.equals("attack") && argument != 0) throw new IllegalArgumentException();
            return new Intent(id, action, argument);
        }
        /**
         * Built from the parsed int, so the inputs "5" and "05" give the same signature,
         * "recruit:5".
         */
        String signature() { return action + ':' + argument; }
    }

    private record Receipt(String signature, int status, String message) {}

    private KingdomTurn(GameState state) { this.state = state; }

    /**
     * A fresh kingdom starts at revision 0 with an empty receipt history.
     */
    static byte[] newKingdom(long now) throws IOException {
        return new KingdomTurn(new GameState(now)).encode();
    }

    static RealmStore.Change<Wire.Snapshot> evaluate(byte[] bytes, long now, Intent intent) throws IOException {
        KingdomTurn t = decode(bytes);
        Simulation simulation = new Simulation(t.state);
        // These values are captured before the tick so the change test below can compare against
        // them.
        long before = t.state.updatedAt;
        int level = t.state.levels[0];
        int construction = t.state.construction, training = t.state.training, deployed = t.state.deployed;
        simulation.tick(now);
        // Persist only after 30 s of simulated time or when something visible changed
        boolean changed = t.state.updatedAt - before >= 30000L
            || t.state.construction != construction || t.state.training != training
            || t.state.deployed != deployed || t.state.levels[0] != level;
        int status = 200; String message = "Синхронізовано";
        if (intent != null) {
            Receipt prior = t.receipts.get(intent.id());
            if (prior != null) {
                // A replayed id with the same signature returns the stored result without acting
                // again, and changed keeps whatever the tick decided.
                status = prior.signature().equals(intent.signature()) ? prior.status() : 409;
                message = prior.signature().equals(intent.signature()) ? prior.message() : "Ідентифікатор команди вже використано";
            } else {
                // This check runs before validation, so once the history is full every new id
                // fails with an IOException.
                if (t.receipts.size() >= MAX_RECEIPTS) throw new IOException("Command history full");
                // A null reason means the action is allowed; attack is refused while a battle is
                // running or when there are no soldiers.
                String rejection = switch (intent.action()) {
                    case "upgrade" -> simulation.upgradeReason(intent.argument());
                    case "recruit" -> simulation.recruitReason(intent.argument());
                    default -> t.state.battleEnd > 0 ? "Військо вже в поході"
                        : t.state.soldiers <= 0 ? "Спочатку найміть ополчення" : null;
                };
                if (rejection != null) { status = 409; message = rejection; }
                else message = switch (intent.action()) {
                    case "upgrade" -> simulation.upgrade(intent.argument(), t.state.updatedAt);
                    case "recruit" -> simulation.recruit(intent.argument(), t.state.updatedAt);
                    default -> simulation.attack(t.state.updatedAt);
                };
                // Rejections are recorded too, so retrying a refused id returns the same 409 even
                // after conditions have changed.
                t.receipts.put(intent.id(), new Receipt(intent.signature(), status, message));
                // Forces a save, because the new receipt must be persisted even if the action was
                // refused.
                changed = true;
            }
        }
        if (changed) t.revision++;
        return new RealmStore.Change<>(
            new Wire.Snapshot(t.state, t.revision, now, message, status),
            changed ? t.encode() : null,
            t.state.levels[0]);
    }

    /**
     * Layout: the format int, the revision long, the state length and bytes, the receipt count,
     * then the id, signature, status and message of each receipt, followed by a 32-byte SHA-256 of
     * everything before it.
     */
    private byte[] encode() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(FORMAT); out.writeLong(revision);
            byte[] data = SaveStore.encode(state);
            out.writeInt(data.length); out.write(data);
            out.writeInt(receipts.size());
            for (var entry : receipts.entrySet()) {
                Receipt r = entry.getValue();
                out.writeUTF(entry.getKey()); out.writeUTF(r.signature());
                out.writeInt(r.status()); out.writeUTF(r.message());
            }
        }
        // Try-with-resources has already flushed and closed the data stream; closing a
        // ByteArrayOutputStream has no effect, so the hash can still be appended to it.
        byte[] body = buffer.toByteArray();
        buffer.write(hash(body));
        return buffer.toByteArray();
    }

    private static KingdomTurn decode(byte[] bytes) throws IOException {
        // 52 bytes is the smallest possible blob: a 20-byte header (4 + 8 + 4 + 4) plus the
        // 32-byte hash; this also keeps the copy length below from going negative.
        if (bytes.length < 52 || bytes.length > 8_000_000) throw new IOException("Kingdom size");
        // The last 32 bytes are the SHA-256 of everything before them
        byte[] body = Arrays.copyOf(bytes, bytes.length - 32);
        // MessageDigest.isEqual takes time that does not depend on where the two hashes differ.
        if (!MessageDigest.isEqual(hash(body), Arrays.copyOfRange(bytes, body.length, bytes.length)))
            throw new IOException("Kingdom checksum");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(body))) {
            if (in.readInt() != FORMAT) throw new IOException("Kingdom format");
            long revision = in.readLong();
            int length = in.readInt();
            // Bounds the state length before reading, so a corrupt length cannot request a huge
            // array.
            if (length < 64 || length > 65536) throw new IOException("State size");
            KingdomTurn t = new KingdomTurn(SaveStore.decode(in.readNBytes(length)));
            t.revision = revision;
            int count = in.readInt();
            if (count < 0 || count > MAX_RECEIPTS) throw new IOException("History size");
            for (int i = 0; i < count; i++)
                t.receipts.put(in.readUTF(), new Receipt(in.readUTF(), in.readInt(), in.readUTF()));
            // Leftover bytes mean the blob is malformed; a duplicate id overwrites its entry and
            // shrinks the map, so the size check catches it.
            if (in.available() != 0 || t.receipts.size() != count) throw new IOException("Malformed kingdom");
            return t;
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid kingdom", e);
        }
    }

    private static byte[] hash(byte[] bytes) {
        // Every Java platform must support SHA-256, so this catch only turns a checked exception
        // into an unchecked one.
        try { return MessageDigest.getInstance("SHA-256").digest(bytes); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
