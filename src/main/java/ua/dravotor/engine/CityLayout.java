/*
 * Holds six fixed rectangular buildings in tile coordinates and answers collision, containment and
 * pathfinding queries against them. Each building is centred at x,y with width w and depth d, and
 * h is only stored. path snaps both endpoints to a 49×49 grid spaced 0.25 over -6 to 6 and
 * searches it breadth-first in four directions, skipping cells that blocked reports. The grid
 * route is then framed by the exact endpoints.
 */
package ua.dravotor.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Tile-space building geometry. */
public final class CityLayout {
    public static final class Building {
        public final int id; public final String name;
        public final float x, y, w, d, h;
        Building(int id, String name, float x, float y, float w, float d, float h) {
            this.id = id; this.name = name; this.x = x; this.y = y; this.w = w; this.d = d; this.h = h;
        }
        public float south() { return y + d / 2f; }
        /**
         * Half a tile south of the building's southern edge.
         */
        public float approach() { return south() + 0.5f; }
        public boolean contains(float px, float py, float pad) {
            // Strict comparisons, so points exactly on the padded edge count as outside.
            return px > x - w / 2f - pad && px < x + w / 2f + pad && py > y - d / 2f - pad && py < south() + pad;
        }
    }

    public static final Building[] BUILDINGS = {
        new Building(0, "Замок", -1.5f, -2.1f, 2.2f, 1.8f, 58f),
        new Building(1, "Лісопилка", -3.1f, 1.0f, 1.6f, 1.4f, 35f),
        new Building(2, "Ферма", 2.0f, 0.35f, 1.6f, 0.9f, 32f),
        new Building(3, "Казарма", 2.0f, -2.30f, 2.0f, 1.4f, 40f),
        new Building(4, "Західна оселя", -4.4f, -2.8f, 1.1f, 1.0f, 26f),
        new Building(5, "Східна оселя", 3.7f, 3.7f, 1.1f, 1.0f, 26f)
    };

    public boolean blocked(float x, float y) {
        for (Building b : BUILDINGS) if (b.contains(x, y, 0.12f)) return true;
        return false;
    }

    public int interior(float x, float y) {
        // First building in array order whose unpadded footprint holds the point, or -1.
        for (Building b : BUILDINGS) if (b.contains(x, y, 0f)) return b.id;
        return -1;
    }

    /**
     * Examples: -6 gives 0, 0 gives 24, 6 gives 48; values beyond that clamp to the border cells.
     */
    private int cell(float v) { return Math.max(0, Math.min(48, Math.round((v + 6f) * 4f))); }
    private float coordinate(int index) { return index * 0.25f - 6f; }

    /** Breadth-first shortest path over a 49×49 grid of quarter-tile cells, avoiding buildings. */
    public List<float[]> path(float sx, float sy, float ex, float ey) {
        int start = cell(sy) * 49 + cell(sx), goal = cell(ey) * 49 + cell(ex);
        int[] previous = new int[49 * 49]; Arrays.fill(previous, -1); ArrayDeque<Integer> queue = new ArrayDeque<>();
        // previous doubles as the visited mark; start points to itself so the walk back can stop
        // there.
        queue.add(start); previous[start] = start;
        // Stops once the goal is reached, leaving later queue entries unexplored.
        while (!queue.isEmpty() && previous[goal] < 0) {
            int current = queue.remove(), cx = current % 49, cy = current / 49;
            for (int[] step : new int[][]{{1,0},{0,1},{-1,0},{0,-1}}) {
                int nx = cx + step[0], ny = cy + step[1];
                if (nx < 0 || ny < 0 || nx >= 49 || ny >= 49) continue;
                int next = ny * 49 + nx;
                if (previous[next] >= 0 || blocked(coordinate(nx), coordinate(ny))) continue;
                previous[next] = current; queue.add(next);
            }
        }
        // Thrown when every reachable cell is exhausted without reaching the goal.
        if (previous[goal] < 0) throw new IllegalStateException("No resident path");
        List<float[]> route = new ArrayList<>();
        // Follows predecessors from goal back to start, excluding the start cell; when start
        // equals goal nothing is added and the route is just the two exact endpoints.
        for (int c = goal; c != start; c = previous[c]) route.add(new float[]{coordinate(c % 49), coordinate(c / 49)});
        Collections.reverse(route); route.add(0, new float[]{sx, sy}); route.add(new float[]{ex, ey});
        return route;
    }
}
