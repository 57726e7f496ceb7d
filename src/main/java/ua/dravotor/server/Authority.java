/*
 * Keeps a single kingdom in memory and in one file, and serves both snapshots and commands through
 * KingdomTurn.evaluate while holding the object's lock. Any new bytes a turn yields are written to
 * disk before its snapshot is returned. The constructor loads the existing file, or writes a fresh
 * kingdom when there is none. Closing only sets a flag, and every later turn then fails with
 * IOException.
 */
package ua.dravotor.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.LongSupplier;

import ua.dravotor.net.Wire;

/** The single kingdom of the /v1 loopback API, kept in one file of the data directory. */
public final class Authority implements AutoCloseable {
    private final File file;
    private final LongSupplier clock;
    /**
     * Always the bytes last written to disk, because write assigns it only after the move
     * succeeds; a failed write leaves the previous kingdom in use.
     */
    private byte[] kingdom;
    private boolean closed;

    public Authority(File dataDirectory, LongSupplier clock) throws IOException {
        Files.createDirectories(dataDirectory.toPath());
        this.file = new File(dataDirectory, "kingdom.dat");
        this.clock = clock;
        if (file.isFile()) kingdom = Files.readAllBytes(file.toPath());
        else write(KingdomTurn.newKingdom(clock.getAsLong()));
    }

    public Wire.Snapshot snapshot() throws IOException {
        // A null intent makes the turn only advance the kingdom to the clock's current time.
        return turn(null);
    }

    public Wire.Snapshot command(Map<String, String> form) throws IOException {
        return turn(KingdomTurn.Intent.parse(form));
    }

    private synchronized Wire.Snapshot turn(KingdomTurn.Intent intent) throws IOException {
        if (closed) throw new IOException("Authority closed");
        RealmStore.Change<Wire.Snapshot> change = KingdomTurn.evaluate(kingdom, clock.getAsLong(), intent);
        // Null bytes mean the turn changed nothing that needs storing, so no disk write happens.
        if (change.bytes() != null) write(change.bytes());
        return change.value();
    }

    /** Writes atomically, as SaveStore does; the kingdom in memory changes only once the file holds it. */
    private void write(byte[] bytes) throws IOException {
        File temp = new File(file + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(bytes); out.getFD().sync(); }
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replace where the file system cannot move atomically.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        kingdom = bytes;
    }

    @Override public synchronized void close() {
        closed = true;
    }
}
