/*
 * Stores the realm in one SQLite database with two tables: accounts, each holding its salted
 * password hash, map slot, castle level and kingdom bytes, and sessions, which map tokens to
 * account names. Registration and login create a session token, and account() maps a token back to
 * its name. turn() reads a kingdom, runs a caller's Turn on it and writes the result back inside
 * one transaction. Every public method is synchronized, so all of them share one connection and
 * never interleave. SQL failures are rethrown as IOException; rule breaks are reported as Refusal
 * with an HTTP-style status.
 */
package ua.dravotor.server;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** The realm's store: accounts, their sessions and kingdoms, in one SQLite file of the data directory. */
final class RealmStore implements AutoCloseable {
    /**
     * SLOTS bounds the map's slots to 0..255; ITERATIONS is the PBKDF2 work factor used by hash.
     */
    private static final int SLOTS = 256, ITERATIONS = 120_000;

    /** What one turn returns, the kingdom's new bytes (null when nothing needs writing) and its castle level. */
    record Change<T>(T value, byte[] bytes, int level) {}

    /** One turn of a kingdom: its stored bytes in, the Change out. */
    interface Turn<T> {
        Change<T> apply(byte[] kingdom) throws IOException;
    }

    /** A kingdom as the realm map shows it. */
    record Kingdom(String name, int slot, int level) {}

    /** A request the realm refuses, with the status and the message for the player. */
    static final class Refusal extends Exception {
        /**
         * An HTTP-style code: 400 for bad input, 401 for bad credentials, 409 for a conflict.
         */
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Connection db;
    private final SecureRandom random = new SecureRandom();

    RealmStore(File dataDirectory) throws IOException {
        try {
            db = DriverManager.getConnection("jdbc:sqlite:" + new File(dataDirectory, "realm.db").getAbsolutePath());
            try (Statement s = db.createStatement()) {
                // The level column repeats the castle level stored inside the kingdom bytes, so
                // kingdoms() can build the map without decoding any blobs; UNIQUE on slot stops
                // two accounts from sharing a map position.
                s.executeUpdate("CREATE TABLE IF NOT EXISTS account (name TEXT PRIMARY KEY, salt BLOB NOT NULL,"
                        + " hash BLOB NOT NULL, slot INTEGER NOT NULL UNIQUE, level INTEGER NOT NULL, kingdom BLOB NOT NULL)");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS session (token TEXT PRIMARY KEY, name TEXT NOT NULL)");
            }
        } catch (SQLException e) {
            throw new IOException("Realm store unavailable", e);
        }
    }

    /** Creates the account and its kingdom on a free slot of the map; returns a session token. */
    synchronized String register(String name, String password, long now) throws IOException, Refusal {
        // One lowercase letter followed by 2 to 23 lowercase letters, digits or underscores gives
        // 3 to 24 characters; for example "9lives" is refused.
        if (!name.matches("[a-z][a-z0-9_]{2,23}"))
            throw new Refusal(400, "Ім’я: від 3 до 24 малих латинських літер, цифр або _, спершу літера");
        if (password.length() < 10) throw new Refusal(400, "Пароль має бути від 10 символів");
        try {
            Set<Integer> taken = new HashSet<>();
            // One pass over every kingdom both refuses a taken name and collects the occupied
            // slots.
            for (Kingdom kingdom : kingdoms()) {
                if (kingdom.name().equals(name)) throw new Refusal(409, "Це ім’я вже зайняте");
                taken.add(kingdom.slot());
            }
            // Takes the lowest free slot; with slots {0, 1, 3} taken, the loop stops at 2.
            int slot = 0;
            while (taken.contains(slot)) slot++;
            // Only when all 256 slots are taken does the loop reach 256.
            if (slot >= SLOTS) throw new Refusal(409, "На карті світу немає вільного місця");
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            // The values must follow the table's column order; every new account starts at level
            // 1.
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO account VALUES (?, ?, ?, ?, 1, ?)")) {
                insert.setString(1, name);
                insert.setBytes(2, salt);
                insert.setBytes(3, hash(password, salt));
                insert.setInt(4, slot);
                insert.setBytes(5, KingdomTurn.newKingdom(now));
                insert.executeUpdate();
            }
            // Registration also logs the account in by returning a fresh session token.
            return open(name);
        } catch (SQLException e) {
            throw new IOException("Realm store unavailable", e);
        }
    }

    /** Returns a new session token when the password is the account's. */
    synchronized String login(String name, String password) throws IOException, Refusal {
        try (PreparedStatement query = db.prepareStatement("SELECT salt, hash FROM account WHERE name = ?")) {
            query.setString(1, name);
            try (ResultSet row = query.executeQuery()) {
                // Compares in constant time. An unknown name and a wrong password both reach the
                // same 401, so neither reveals which one failed.
                if (row.next() && MessageDigest.isEqual(row.getBytes(2), hash(password, row.getBytes(1)))) return open(name);
            }
            throw new Refusal(401, "Невірне ім’я або пароль");
        } catch (SQLException e) {
            throw new IOException("Realm store unavailable", e);
        }
    }

    /** The account a session token belongs to, or null. */
    synchronized String account(String token) throws IOException {
        // Returns null for a missing token without running a query.
        if (token == null) return null;
        try (PreparedStatement query = db.prepareStatement("SELECT name FROM session WHERE token = ?")) {
            query.setString(1, token);
            try (ResultSet row = query.executeQuery()) { return row.next() ? row.getString(1) : null; }
        } catch (SQLException e) {
            throw new IOException("Realm store unavailable", e);
        }
    }

    /** Ends a session; false when the token was unknown. */
    synchronized boolean logout(String token) throws IOException {
        try (PreparedStatement delete = db.prepareStatement("DELETE FROM session WHERE token = ?")) {
            delete.setString(1, token);
            // token is the primary key, so at most one row can be deleted.
            return delete.executeUpdate() == 1;
        } catch (SQLException e) {
            throw new IOException("Realm store unavailable", e);
        }
    }

    /** Reads the account's kingdom, runs the turn and writes its Change, in one transaction. */
    synchronized <T> T turn(String name, Turn<T> turn) throws IOException {
        try {
            // Turning off auto-commit makes the read, the turn and the update commit or roll back
            // together.
            db.setAutoCommit(false);
            try {
                byte[] kingdom;
                try (PreparedStatement query = db.prepareStatement("SELECT kingdom FROM account WHERE name = ?")) {
                    query.setString(1, name);
                    try (ResultSet row = query.executeQuery()) {
                        // Thrown inside the transaction, so the catch below rolls it back before
                        // rethrowing.
                        if (!row.next()) throw new IOException("No kingdom for " + name);
                        kingdom = row.getBytes(1);
                    }
                }
                Change<T> change = turn.apply(kingdom);
                // When bytes are null the row is left as it is, but the transaction is still
                // committed.
                if (change.bytes() != null) try (PreparedStatement update =
                        db.prepareStatement("UPDATE account SET kingdom = ?, level = ? WHERE name = ?")) {
                    update.setBytes(1, change.bytes());
                    update.setInt(2, change.level());
                    update.setString(3, name);
                    update.executeUpdate();
                }
                db.commit();
                return change.value();
            } catch (IOException | SQLException | RuntimeException e) {
                db.rollback();
                throw e;
            } finally {
                // Restores auto-commit for the other methods, which rely on each statement
                // committing on its own.
                db.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IOException("Realm store unavailable", e);
        }
    }

    /** Every kingdom of the realm, by slot. */
    synchronized List<Kingdom> kingdoms() throws IOException {
        List<Kingdom> result = new ArrayList<>();
        try (Statement query = db.createStatement();
             ResultSet row = query.executeQuery("SELECT name, slot, level FROM account ORDER BY slot")) {
            while (row.next()) result.add(new Kingdom(row.getString(1), row.getInt(2), row.getInt(3)));
        } catch (SQLException e) {
            throw new IOException("Realm store unavailable", e);
        }
        return result;
    }

    @Override public synchronized void close() throws IOException {
        try { db.close(); } catch (SQLException e) { throw new IOException(e); }
    }

    /**
     * Called only from the synchronized register and login. The 32 random bytes encode to a
     * 43-character URL-safe token without padding.
     */
    private String open(String name) throws SQLException {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        try (PreparedStatement insert = db.prepareStatement("INSERT INTO session VALUES (?, ?)")) {
            insert.setString(1, token);
            insert.setString(2, name);
            insert.executeUpdate();
        }
        return token;
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            // Derives a 256-bit key from the password and the 16-byte salt with HMAC-SHA256; the
            // same inputs always give the same bytes, which is what login compares.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            // A missing algorithm is not something the caller can recover from, so it is turned
            // into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
