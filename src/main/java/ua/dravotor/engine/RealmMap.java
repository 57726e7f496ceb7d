/*
 * Draws a grid of kingdom markers and remembers a selected marker by name across frames. draw
 * recomputes the grid size, tile size and origin on every call, and tap relies on those stored
 * values, so taps map correctly only after a draw with the same layout. Selection falls back from
 * the stored name to the player's own marker, then to the first marker.
 */
package ua.dravotor.engine;

import java.util.List;

import ua.dravotor.net.RealmWire;

final class RealmMap {
    private static final int WATER = 0xFF233E46, LAND = 0xFF526952, LIGHT = 0xFFA7C3A5, INK = 0xFFF2EBD9,
            GOLD = 0xFFDFC487;
    /**
     * Written by draw and read by tap; tile stays 0 until the first draw, which makes tap ignore
     * input.
     */
    private float x, y, tile;
    private int columns, rows;
    private String selected = "";

    /**
     * Returns null only for an empty list.
     */
    RealmWire.Marker selected(List<RealmWire.Marker> markers, String ownName) {
        for (RealmWire.Marker marker : markers) if (marker.name.equals(selected)) return marker;
        for (RealmWire.Marker marker : markers) if (marker.name.equals(ownName)) return marker;
        return markers.isEmpty() ? null : markers.get(0);
    }

    void next(List<RealmWire.Marker> markers, String ownName) {
        if (markers.isEmpty()) return;
        int index = markers.indexOf(selected(markers, ownName));
        // Steps to the next marker after the effective selection and wraps to the first after the
        // last.
        selected = markers.get((index + 1) % markers.size()).name;
    }

    void tap(float px, float py, List<RealmWire.Marker> markers) {
        // Negative offsets are rejected before the cast, because truncation would turn -0.5 into
        // cell 0.
        if (tile <= 0 || px < x || py < y) return;
        int cell = (int) ((px - x) / tile), row = (int) ((py - y) / tile);
        if (cell >= columns || row >= rows) return;
        // If several markers share a cell, the last one in the list wins.
        for (RealmWire.Marker marker : markers) if (marker.x() == cell && marker.y() == row) selected = marker.name;
    }

    void draw(Painter canvas, float w, float h, List<RealmWire.Marker> markers, String ownName) {
        canvas.rect(0, 126, w, Math.max(0, h - 126), WATER, 0);
        // The grid is at least 4×4 and grows to hold the largest marker coordinates.
        columns = 4;
        rows = 4;
        for (RealmWire.Marker marker : markers) {
            columns = Math.max(columns, marker.x() + 1);
            rows = Math.max(rows, marker.y() + 1);
        }
        // Example: w 400, h 800 on a 4×4 grid gives min(90, 154.5, 90) = 90, so x = 20 and y = 155
        // + 127.5 = 282.5.
        tile = Math.max(1, Math.min(Math.min((w - 40) / columns, (h - 182) / rows), 90f));
        x = (w - tile * columns) / 2f;
        y = 155 + Math.max(0, (h - 185 - tile * rows) / 2f);
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
            // Adds 0 to 2 steps of a small per-channel offset to LAND, giving a fixed checker-like
            // variation.
            int shade = (column * 31 + row * 89) % 3 * 0x030405;
            canvas.rect(x + column * tile, y + row * tile, tile - 1, tile - 1, LAND + shade, 2);
        }
        canvas.text("Карта королівств", 16, 150, 14, INK, true);
        RealmWire.Marker selected = selected(markers, ownName);
        for (RealmWire.Marker marker : markers) {
            float cx = x + (marker.x() + .5f) * tile, cy = y + (marker.y() + .47f) * tile;
            float pin = Math.min(15f, tile * .28f);
            // The player's own marker is gold, online markers light and the rest grey.
            int color = marker.name.equals(ownName) ? GOLD : marker.online ? LIGHT : 0xFF84978B;
            if (selected == marker)
                canvas.ellipse(cx - pin * 1.5f, cy - pin * 1.5f, pin * 3, pin * 3, 0xFF344E43);
            canvas.polygon(color, cx - pin, cy + pin, cx - pin, cy - pin * .7f, cx - pin * .4f, cy - pin * .7f,
                    cx - pin * .4f, cy - pin * .15f, cx + pin * .4f, cy - pin * .15f, cx + pin * .4f,
                    cy - pin * .7f, cx + pin, cy - pin * .7f, cx + pin, cy + pin);
            if (tile >= 45) {
                // A label keeps between 3 and 13 characters; a tile of 90 gives (82 / 6) = 13, and
                // longer names become 12 characters plus an ellipsis.
                int limit = Math.min(13, Math.max(3, (int) ((tile - 8) / 6)));
                String label = marker.name.length() > limit ? marker.name.substring(0, limit - 1) + "…" : marker.name;
                // The label is centred roughly, at 2.7 px per character.
                canvas.text(label, cx - label.length() * 2.7f, cy + tile * .32f, 10, INK, true);
            }
        }
        canvas.text("Ваш замок", 16, h - 12, 11, GOLD, true);
        canvas.text("У грі", 104, h - 12, 11, LIGHT, true);
        canvas.text("Поза грою", 160, h - 12, 11, 0xFFAEBBB2, false);
    }
}
