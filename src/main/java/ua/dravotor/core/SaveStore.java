/*
 * Stores GameState as properties text whose first line is the SHA-256 hex digest of the body, and
 * rebuilds it only when the digest, every range and the cross-field invariants check out. save
 * writes a temp file, copies the previous save to .bak only if that save still decodes, then moves
 * the temp file over the main file. load tries the main file and then the backup, and advances the
 * simulation to the current time. The public status field holds a user-facing message from the
 * last load or save.
 */
package ua.dravotor.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;

public final class SaveStore {
    private final File file;
    public String status = "Нове королівство";

    public SaveStore(File file) { this.file = file; }

    public File file() { return file; }

    public GameState load(long now) {
        // The main file is tried first; the first candidate that decodes wins, so the backup is
        // used only when the main file is absent or invalid.
        File[] candidates = {file, new File(file + ".bak")};
        for (File candidate : candidates) {
            if (!candidate.isFile()) continue;
            try {
                GameState loaded = decode(Files.readAllBytes(candidate.toPath()));
                status = candidate.equals(file) ? "Прогрес відновлено" : "Відновлено резервну копію";
                // Catches up production and any timers that ran out since updatedAt, bounded by
                // the simulation's offline limit.
                new Simulation(loaded).tick(now);
                return loaded;
            } catch (Exception ignored) { status = "Збереження пошкоджене: нове королівство"; }
        }
        // Reached when neither candidate exists or both failed to decode.
        return new GameState(now);
    }

    public void save(GameState state) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create save directory");
        byte[] bytes = encode(state);
        File temp = new File(file + ".tmp");
        // Syncing forces the bytes onto the device before the rename, so the file that replaces
        // the save already holds its full content.
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(bytes); out.getFD().sync(); }
        if (file.isFile()) {
            try {
                // Only keep the current file as backup if it is itself a valid save
                decode(Files.readAllBytes(file.toPath()));
                // A corrupt current file leaves the old .bak untouched. decode turns every failure
                // into IllegalArgumentException, so only that is swallowed, while I/O errors from
                // reading or copying still propagate.
                Files.copy(file.toPath(), new File(file + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IllegalArgumentException ignored) { }
        }
        try {
            // The temp file sits beside the save, so the move stays in one directory; on file
            // systems without atomic moves it falls back to a plain replace.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        status = "Збережено на пристрої";
    }

    /**
     * The body is key=value lines. A report is stored only as won,sent,lost,enemies,tier, because
     * its rewards are derived from those values.
     */
    public static byte[] encode(GameState game) {
        StringBuilder body = new StringBuilder();
        body.append("version=").append(GameState.VERSION).append('\n');
        body.append("wood=").append(game.wood).append("\nfood=").append(game.food).append("\ngold=").append(game.gold).append('\n');
        for (int i = 0; i < 4; i++) body.append("level").append(i).append('=').append(game.levels[i]).append('\n');
        body.append("soldiers=").append(game.soldiers).append("\ntraining=").append(game.training).append("\ntrainingEnd=").append(game.trainingEnd);
        body.append("\nconstruction=").append(game.construction).append("\nconstructionEnd=").append(game.constructionEnd);
        body.append("\nupdatedAt=").append(game.updatedAt).append("\ncamp=").append(game.camp).append("\nvictories=").append(game.victories);
        body.append("\ndeployed=").append(game.deployed).append("\nbattleCamp=").append(game.battleCamp).append("\nbattleEnd=").append(game.battleEnd);
        body.append("\nupgraded=").append(game.everUpgraded ? 1 : 0).append("\nrecruited=").append(game.everRecruited ? 1 : 0).append('\n');
        if (game.report != null) {
            GameState.BattleReport r = game.report;
            body.append("report=").append(r.won ? 1 : 0).append(',').append(r.sent).append(',').append(r.lost)
                    .append(',').append(r.enemies).append(',').append(r.tier).append('\n');
        }
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // The digest covers the exact UTF-8 body bytes that decode later re-encodes and compares.
        return (hash(payload) + "\n" + body).getBytes(StandardCharsets.UTF_8);
    }

    public static GameState decode(byte[] data) {
        try {
            // Caps input size before any parsing or hashing.
            if (data.length > 65536) throw new IllegalArgumentException("Save too large");
            String text = new String(data, StandardCharsets.UTF_8);
            int newline = text.indexOf('\n');
            // A hex SHA-256 digest is exactly 64 characters (32 bytes × 2), so the first newline
            // must sit at index 64.
            if (newline != 64) throw new IllegalArgumentException("Checksum");
            String expected = text.substring(0, newline), payload = text.substring(newline + 1);
            if (!hash(payload.getBytes(StandardCharsets.UTF_8)).equals(expected)) throw new IllegalArgumentException("Checksum");
            Properties p = new Properties();
            p.load(new StringReader(payload));
            // Only the range 1..VERSION is checked; the value itself is not used further.
            number(p, "version", 1, GameState.VERSION);
            GameState game = new GameState(number(p, "updatedAt", 0, Long.MAX_VALUE / 2));
            // Levels are read before resources because the resource cap depends on building 0. For
            // example, level 3 gives a cap of 3000.
            for (int i = 0; i < 4; i++) game.levels[i] = (int) number(p, "level" + i, 1, Simulation.MAX_LEVEL);
            int cap = 1000 * game.levels[0];
            game.wood = resource(p, "wood", cap); game.food = resource(p, "food", cap); game.gold = resource(p, "gold", cap);
            // The soldier bound of 100 equals barracks capacity at MAX_LEVEL (20 × 5).
            game.soldiers = (int) number(p, "soldiers", 0, 100); game.training = (int) number(p, "training", 0, 20);
            game.trainingEnd = number(p, "trainingEnd", 0, Long.MAX_VALUE / 2);
            game.construction = (int) number(p, "construction", -1, 3);
            game.constructionEnd = number(p, "constructionEnd", 0, Long.MAX_VALUE / 2);
            game.camp = (int) number(p, "camp", 1, 10); game.victories = (int) number(p, "victories", 0, 1_000_000);
            game.deployed = (int) number(p, "deployed", 0, 100); game.battleCamp = (int) number(p, "battleCamp", 0, 10);
            game.battleEnd = number(p, "battleEnd", 0, Long.MAX_VALUE / 2);
            game.everUpgraded = number(p, "upgraded", 0, 1) == 1; game.everRecruited = number(p, "recruited", 0, 1) == 1;
            // Each queue is idle exactly when its end time is 0: training with count 0,
            // construction with -1. A half-idle pair is rejected.
            if ((game.training == 0) != (game.trainingEnd == 0) || (game.construction == -1) != (game.constructionEnd == 0)) throw new IllegalArgumentException("Queue invariant");
            if (game.construction >= 0 && game.levels[game.construction] >= Simulation.MAX_LEVEL) throw new IllegalArgumentException("Max building");
            // deployed, battleEnd and battleCamp must be all zero or all non-zero.
            if ((game.deployed == 0) != (game.battleEnd == 0) || (game.battleEnd == 0) != (game.battleCamp == 0)) throw new IllegalArgumentException("Battle invariant");
            // For example, barracks level 2 allows at most 40 men across idle, training and
            // deployed.
            if (game.soldiers + game.training + game.deployed > 20 * game.levels[3]) throw new IllegalArgumentException("Army capacity");
            if (p.containsKey("report")) {
                String[] f = p.getProperty("report").split(",");
                if (f.length != 5) throw new IllegalArgumentException("Report");
                // The stored report must match what the simulation would produce for the same input
                GameState.BattleReport expectedReport = new Simulation(game).preview(Integer.parseInt(f[1]), Integer.parseInt(f[4]));
                if (Integer.parseInt(f[0]) != (expectedReport.won ? 1 : 0)
                        || Integer.parseInt(f[2]) != expectedReport.lost || Integer.parseInt(f[3]) != expectedReport.enemies)
                    throw new IllegalArgumentException("Report invariant");
                // Keeps the recomputed report, so the rewards always come from the formula rather
                // than from the file.
                game.report = expectedReport;
            }
            return game;
        } catch (Exception e) { throw new IllegalArgumentException("Invalid save", e); }
    }

    /**
     * A missing key gives Long.parseLong(null), which throws NumberFormatException; the caller
     * wraps it like any other failure.
     */
    private static long number(Properties p, String key, long min, long max) {
        long value = Long.parseLong(p.getProperty(key));
        if (value < min || value > max) throw new IllegalArgumentException(key);
        return value;
    }

    private static double resource(Properties p, String key, int cap) {
        double value = Double.parseDouble(p.getProperty(key));
        // NaN would pass both comparisons because every comparison with NaN is false, so the
        // finiteness test is needed.
        if (!Double.isFinite(value) || value < 0 || value > cap) throw new IllegalArgumentException(key);
        return value;
    }

    private static String hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder out = new StringBuilder();
            // Masking with 255 makes negative bytes format as two unsigned hex digits.
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
