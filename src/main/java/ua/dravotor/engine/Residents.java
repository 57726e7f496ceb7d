/*
 * Computes each virtual resident's position as a pure function of id and time, with no per-frame
 * state. The constructor precomputes a route and its length between every ordered pair of
 * buildings; sample maps time onto a repeating three-leg cycle and finds the current segment, and
 * position spreads people out inside rooms. Building ids index 6×6 tables, so they must be below
 * 6, and ids 4 and 5 act as homes.
 */
package ua.dravotor.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic virtual residents whose positions are derived from a time value.
 */
public final class Residents {
    public static final String[] NAMES = {"Остап", "Марія", "Данило", "Соломія", "Левко", "Олена",
            "Тарас", "Дарина", "Мирон", "Катерина", "Богдан", "Ярина"};

    /**
     * An immutable snapshot of one resident; dx and dy give the current segment direction, or (0,
     * -1) while waiting.
     */
    public static final class Person {
        public final int id;
        public final float x;
        public final float y;
        public final float dx;
        public final float dy;
        /**
         * A building index from layout.interior, negative when the resident is outdoors.
         */
        public final int inside;
        public final int destination;
        public final boolean walking;
        public final String activity;

        Person(int id, float x, float y, float dx, float dy, int inside, int destination,
               boolean walking) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.dx = dx;
            this.dy = dy;
            this.inside = inside;
            this.destination = destination;
            this.walking = walking;
            activity = inside >= 0
                    ? (inside >= 4 ? "Вдома" : "Працює: " + CityLayout.BUILDINGS[inside].name)
                    : "Йде: " + CityLayout.BUILDINGS[destination].name;
        }
    }

    private final CityLayout layout;
    /**
     * routes[from][to] is a polyline of points and stays null where from equals to.
     */
    private final List<float[]>[][] routes;
    private final double[][] lengths = new double[6][6];

    public Residents(CityLayout layout) {
        this.layout = layout;
        routes = new List[6][6];
        for (CityLayout.Building from : CityLayout.BUILDINGS) {
            for (CityLayout.Building to : CityLayout.BUILDINGS) {
                if (from == to) continue;
                List<float[]> route = new ArrayList<>();
                // Each route starts 0.48 inside the south wall, exits at south(), follows the
                // layout path between approach points, then enters the destination the same way.
                route.add(new float[]{from.x, from.south() - 0.48f});
                route.add(new float[]{from.x, from.south()});
                route.addAll(layout.path(from.x, from.approach(), to.x, to.approach()));
                route.add(new float[]{to.x, to.south()});
                route.add(new float[]{to.x, to.south() - 0.48f});
                routes[from.id][to.id] = route;
                lengths[from.id][to.id] = length(route);
            }
        }
    }

    public Person sample(int id, double seconds) {
        // Example: id 5 lives in home 5, works at 1, then at 2, and returns home.
        int home = 4 + id % 2;
        int work = id % 4;
        int nextWork = (work + 1) % 4;
        int[] destinations = {home, work, nextWork, home};
        double[] legDurations = new double[3];
        double cycle = 0;
        for (int leg = 0; leg < 3; leg++) {
            // Speed is 0.56, 0.61 or 0.66 by id % 3.
            double speed = 0.56 + (id % 3) * 0.05; // virtual map-units per second
            // Each leg is travel time plus an 8-second stay on arrival.
            legDurations[leg] = lengths[destinations[leg]][destinations[leg + 1]] / speed + 8.0;
            cycle += legDurations[leg];
        }
        // Negative time is clamped to 0; the id * 11.73 offset keeps residents out of step.
        double clock = (Math.max(0, seconds) + id * 11.73) % cycle;
        for (int leg = 0; leg < 3; leg++) {
            // The strict comparison keeps a clock exactly at a leg's end inside that leg.
            if (clock > legDurations[leg]) {
                clock -= legDurations[leg];
                continue;
            }
            List<float[]> route = routes[destinations[leg]][destinations[leg + 1]];
            double speed = 0.56 + (id % 3) * 0.05;
            // For the last 8 seconds of a leg the resident stands at the route end, inside the
            // destination, and is not walking.
            if (clock >= legDurations[leg] - 8.0) {
                float[] point = route.get(route.size() - 1);
                return position(id, point[0], point[1], 0, -1, destinations[leg + 1], false);
            }
            double travelled = clock * speed;
            for (int step = 1; step < route.size(); step++) {
                float[] a = route.get(step - 1);
                float[] b = route.get(step);
                double segment = Math.hypot(b[0] - a[0], b[1] - a[1]);
                // Picks the first segment that still covers the remaining distance; zero-length
                // segments give a local fraction of 0.
                if (!(travelled > segment)) {
                    float local = segment == 0 ? 0 : (float) (travelled / segment);
                    float x = a[0] + (b[0] - a[0]) * local;
                    float y = a[1] + (b[1] - a[1]) * local;
                    return position(id, x, y, b[0] - a[0], b[1] - a[1], destinations[leg + 1], true);
                }
                travelled -= segment;
            }
        }
        // Reached only if no leg or segment absorbed the clock.
        throw new IllegalStateException("Resident route time");
    }

    private Person position(int id, float x, float y, float dx, float dy, int destination, boolean walking) {
        int interior = layout.interior(x, y);
        if (interior >= 0) {
            // Spread workers across the front of the room.
            float tuck = Math.max(0, Math.min(1, (CityLayout.BUILDINGS[interior].south() - y - .12f) / .36f));
            // x shifts by up to ±0.29 by id % 5 and y by ±0.065 by parity; inside is still taken
            // from the unshifted point.
            x += ((id % 5) - 2) * .145f * tuck;
            y += (id % 2 == 0 ? .065f : -.065f) * tuck;
        }
        return new Person(id, x, y, dx, dy, interior, destination, walking);
    }

    /**
     * Sums the same per-segment hypot distances that sample walks, so leg durations match the
     * walk.
     */
    private double length(List<float[]> route) {
        double total = 0;
        for (int i = 1; i < route.size(); i++) {
            total += Math.hypot(route.get(i)[0] - route.get(i - 1)[0], route.get(i)[1] - route.get(i - 1)[1]);
        }
        return total;
    }
}
