/*
 * Draws a city view into a software depth raster and then overlays building and name labels
 * through the painter. Each draw samples every resident at the scene's current seconds into a
 * shared people array. That snapshot feeds door and occupant drawing and the occupants count until
 * the next draw. While someone is followed, draw recenters the camera pan on them and overwrites
 * any manual pan. The raster sits below a vertical offset set in draw, and pick and screenY
 * correct for it. saveView and loadView persist only time and camera settings as a properties
 * file.
 */
package ua.dravotor.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import ua.dravotor.core.GameState;

public final class CityScene {
    public final CityLayout layout = new CityLayout();
    public final Residents residents = new Residents(layout);
    public final DepthRenderer raster = new DepthRenderer();
    /**
     * Scene clock for resident sampling and every animation; it is not advanced anywhere in this
     * class.
     */
    public double seconds = 23;
    /**
     * Index into Residents.NAMES of the resident the camera tracks, or -1 for none; loadView
     * accepts only -1 up to NAMES.length - 1.
     */
    public int followed = -1;
    /**
     * When set, the selected building and the followed person's building get low walls and no
     * roof, and the people inside them are drawn.
     */
    public boolean cutaway;
    /**
     * Raster's vertical offset on screen; it stays 0 until the first draw sets it, so pick and
     * screenY only line up with the blitted pixels after a draw.
     */
    private float top;
    /**
     * Snapshot from the last draw, indexed by resident id; all entries are null before the first
     * draw.
     */
    private final Residents.Person[] people = new Residents.Person[Residents.NAMES.length];

    /**
     * Samples afresh at the current seconds instead of reading the snapshot, so it stays current
     * even between draws.
     */
    public Residents.Person followed() {
        return followed < 0 ? null : residents.sample(followed, seconds);
    }

    /**
     * Shifts a painter-space y into raster rows before asking the raster what lies there.
     */
    public int pick(float x, float y) {
        return raster.pick(x, y - top);
    }

    public float screenX(float x, float y) {
        return raster.sx(x, y);
    }

    /**
     * Adds top so the result is in painter coordinates, matching where the raster is blitted.
     */
    public float screenY(float x, float y, float z) {
        return raster.sy(x, y, z) + top;
    }

    /**
     * Uses the state's update time as the display time, so the battle entry animation advances
     * only when the state is updated.
     */
    public void draw(Painter painter, Camera camera, float width, float height,
                     float centerX, float centerY, GameState state, int selected) {
        draw(painter, camera, width, height, centerX, centerY, state, selected,
                state.updatedAt);
    }

    /**
     * Reads the last draw's snapshot; before any draw every slot is null, so the count is 0.
     */
    public int occupants(int id) {
        int count = 0;
        for (Residents.Person person : people) {
            if (person != null && person.inside == id) {
                count++;
            }
        }
        return count;
    }

    public void draw(Painter painter, Camera camera, float width, float height,
                     float centerX, float centerY, GameState state, int selected,
                     long displayTime) {
        // The raster covers only the band from y 124 down, so it is height - 124 rows tall.
        top = 124;
        for (int i = 0; i < people.length; i++) {
            people[i] = residents.sample(i, seconds);
        }
        // Narrow views shrink the scene: zoom 1 at width 480 gives scale 0.72, and at width 800 it
        // gives 1.02.
        float scale = camera.zoom * (width < 600 ? 0.72f : 1.02f);
        Residents.Person focus = followed < 0 ? null : people[followed];
        // Rotates the focus by the camera angle, then applies the isometric mapping (38 per unit
        // of x - y, 19 per unit of x + y, lifted 13) and negates it to centre on them; for
        // example, angle 0, focus (1,0), scale 1 gives panX -38 and panY -6.
        if (focus != null) {
            float x = (float) (focus.x * Math.cos(camera.angle) -
                    focus.y * Math.sin(camera.angle));
            float y = (float) (focus.x * Math.sin(camera.angle) +
                    focus.y * Math.cos(camera.angle));
            camera.panX = -(x - y) * 38f * scale;
            camera.panY = -((x + y) * 19f - 13f) * scale;
        }
        // Both sizes are clamped to at least 1 so a collapsed window still gets a valid buffer.
        raster.begin(Math.max(1, (int) width), Math.max(1,
                (int) (height - top)), centerX + camera.panX,
                centerY - top + camera.panY, scale, camera.angle);
        terrain();
        for (CityLayout.Building building : CityLayout.BUILDINGS) {
            building(building, selected, focus);
        }
        for (CityLayout.Building building : CityLayout.BUILDINGS) {
            if (building.id == state.construction) {
                scaffold(building);
            }
        }
        // Since && binds tighter than ||, outdoor people always draw; indoor people draw only with
        // cutaway on and inside the selected building or the followed person's building.
        for (Residents.Person person : people) {
            if (person.inside < 0 || cutaway &&
                    (person.inside == selected || focus != null &&
                            person.inside == focus.inside)) {
                person(person, person.id == followed);
            }
        }
        // entry ramps from 0 five seconds before battleEnd and reaches 1 once about 1.67 s remain;
        // with 2500 ms left it is 0.5 * 1.5 = 0.75.
        if (state.battleEnd > 0) {
            float entry = Math.min(1f, Math.max(0f, Math.min(1f,
                    1f - (state.battleEnd - displayTime) / 5000f)) * 1.5f);
            // At most five deployed figures march toward +x by up to .88, their rows alternating
            // through i % 2.
            for (int i = 0; i < Math.min(5, state.deployed); i++) {
                actor(3.3f + entry * .88f + i * .17f, -.5f + i % 2 * .23f,
                        i, 0xFF8CAAA7, 0, 1, 0, true);
            }
            // Opponents number 4 + 2 * battleCamp capped at five, so battleCamp 0 gives four; they
            // advance toward -x, and their ids start at 20 to shift their stride phase.
            for (int i = 0; i < Math.min(5, 4 + state.battleCamp * 2); i++) {
                actor(5.5f - entry * .53f + i * .11f, -.46f + i % 2 * .24f,
                        20 + i, 0xFFA66753, 0, -1, 0, true);
            }
        }
        // Blitting comes after all geometry, so the labels drawn next sit on top of the raster.
        painter.raster(raster.pixels, raster.width, raster.height, 0, top);
        for (CityLayout.Building building : CityLayout.BUILDINGS) {
            // Only buildings with ids below 4 get a level label, anchored below their south edge
            // and shown only when clear of the screen margins.
            if (building.id < 4) {
                float x = screenX(building.x, building.south());
                float y = screenY(building.x, building.south(), -15);
                if (y > 136 && y < height - 10 && x > 45 && x < width - 70) {
                    painter.rect(x - 42, y - 13, 84, 22, 0xE51C2D2D, 6);
                    painter.text(building.name + " " + state.levels[building.id],
                            x - 35, y + 2, 11, building.id == selected ?
                                    0xFFE4C58B : 0xFFEDE6D4, true);
                }
            }
        }
        // The name tag is clamped to x in [8, width - 90] and y at least 157 so it stays on
        // screen.
        if (focus != null) {
            float x = screenX(focus.x, focus.y);
            float y = screenY(focus.x, focus.y, 27);
            painter.text(Residents.NAMES[focus.id],
                    Math.max(8, Math.min(width - 90, x - 22)),
                    Math.max(157, y), 13, 0xFFF2D09B, true);
        }
    }

    private void terrain() {
        // Tiles cover the 13 by 13 grid from -6 to 6 on both axes.
        for (int x = -6; x <= 6; x++) {
            for (int y = -6; y <= 6; y++) {
                // A tile is road when x is 0, or when y is 0 and |x| is below 5; this gives a full
                // column and a shorter crossing row.
                boolean road = !(Math.abs(x) >= 1 && (Math.abs(y) >= 1 ||
                        Math.abs(x) >= 5));
                // The deterministic hash keeps tile colours, stones and tufts identical every
                // frame.
                int hash = Math.abs(x * 7117 + y * 3319 + x * y * 87);
                int[] grass = {0xFF637552, 0xFF667956, 0xFF6B7C58, 0xFF60714F};
                raster.face(road ? 0xFFB2A07A : grass[hash % 4], 0,
                        x - .5f, y - .5f, 0, x + .5f, y - .5f, 0, x + .5f,
                        y + .5f, 0, x - .5f, y + .5f, 0);
                // Even-hash road tiles get three paving slabs.
                if (road && hash % 2 == 0) {
                    for (int i = 0; i < 3; i++) {
                        raster.box(x - .3f + i * .3f, y, .22f, .38f, .12f,
                                .18f, 0xFFC4B591, 0);
                    }
                }
                // Grass tuft only on unblocked grass tiles whose hash is divisible by 5.
                if (!road && !layout.blocked(x, y) && hash % 5 == 0) {
                    raster.box(x + .16f, y - .1f, .04f, .22f, .15f, 1.2f,
                            0xFF93A66B, 0);
                }
            }
        }
        // Base slab under the whole grid, reaching from z -16 up to just under the tiles at z 0.
        raster.box(0, 0, 13, 13, -16, 15.9f, 0xFF4E5943, 0);
        for (CityLayout.Building building : CityLayout.BUILDINGS) {
            raster.box(building.x + .25f, building.y + .35f,
                    building.w + .22f, building.d + .3f, .08f,
                    .02f, 0xFF46583F, 0);
        }
        for (int x = -6; x <= 6; x++) {
            for (int y = -6; y <= 6; y++) {
                // Trees grow only in the outer band (|x| >= 5 or y <= -5), skip cells whose hash
                // is divisible by 3 and cells the layout blocks.
                if ((Math.abs(x) >= 5 || y <= -5) && Math.abs(x * 31 + y * 17) % 3 != 0 &&
                        !layout.blocked(x, y)) {
                    tree(x + .16f, y, Math.abs(x + y) % 3);
                }
            }
        }
        // A paved step sits in front of each building's south door.
        for (CityLayout.Building building : CityLayout.BUILDINGS) {
            raster.box(building.x, building.south() + .24f, .58f, .6f, .12f,
                    .25f, 0xFFBAA984, 0);
        }
        for (int i = 0; i < 5; i++) {
            raster.box(1.3f + i * .33f, 1.9f, .22f, 1.7f, .3f, 1f,
                    0xFF937343, 102);
            for (int j = 0; j < 6; j++) {
                float x = 1.3f + i * .33f, y = 1.15f + j * .27f;
                // A sway phase offset by i + j keeps the crop stalks from moving in unison.
                float move = (float) Math.sin(seconds * 1.2 + i + j) * .02f;
                raster.box(x + move, y, .035f, .05f, 1f, 7f, 0xFFD4C177, 102);
                raster.box(x + .03f + move, y, .1f, .04f, 5f, 2f, 0xFFE2CC87, 102);
            }
        }
        for (int i = 0; i < 5; i++) {
            raster.box(-4 + i * .19f, 2.25f, .16f, .9f, .2f, 6f,
                    0xFFB18C54, 101);
        }
        raster.box(3.8f, -2.2f, .12f, 1.3f, 0, 11, 0xFFA38A63, 103);
    }

    /**
     * Every piece of a building shares group 100 + id.
     */
    private void building(CityLayout.Building building, int selected,
                          Residents.Person focus) {
        int group = 100 + building.id;
        boolean cut = cutaway && (selected == building.id || focus != null &&
                focus.inside == building.id);
        int trim = building.id == 0 ? 0xFFC2B99E : building.id == 3 ? 0xFFB4B19B : 0xFFC5B18B;
        // Cut-open walls drop to height 10 so the interior shows.
        float wallHeight = cut ? 10 : building.h;
        raster.box(building.x, building.y, building.w, building.d, .2f,
                1f, 0xFF8D7D61, group);
        raster.box(building.x - building.w / 2 + .06f, building.y, .12f,
                building.d, 1f, wallHeight, trim, group);
        raster.box(building.x + building.w / 2 - .06f, building.y, .12f,
                building.d, 1f, wallHeight, trim, group);
        raster.box(building.x, building.y - building.d / 2 + .06f,
                building.w, .12f, 1f, wallHeight, trim, group);
        // The south wall is split into two halves around a 0.4-wide doorway; with w = 2 each half
        // is 0.8 wide, centred at x ± 0.6.
        float sideWidth = (building.w - .4f) / 2f;
        raster.box(building.x - .2f - sideWidth / 2, building.south() - .06f,
                sideWidth, .12f, 1f, wallHeight, trim, group);
        raster.box(building.x + .2f + sideWidth / 2, building.south() - .06f,
                sideWidth, .12f, 1f, wallHeight, trim, group);
        if (!cut) {
            // Lintel above the doorway from z 25; its height is floored at 1 for short buildings.
            raster.box(building.x, building.south() - .06f, .4f, .12f, 25,
                    Math.max(1, building.h - 24), trim, group);
            raster.roof(building.x, building.y, building.w + .2f,
                    building.d + .2f, building.h + 1, building.id == 0 ? 25 : 20,
                    building.id == 0 ? 0xFF627B82 : 0xFF955B48, group);
            // The door is drawn open when any walking resident is within .22 in x and .65 in y of
            // the doorway.
            boolean open = false;
            for (Residents.Person resident : people) {
                if (resident.walking && Math.abs(resident.x - building.x) < .22f &&
                        Math.abs(resident.y - building.south()) < .65f) open = true;
            }
            if (open) {
                raster.box(building.x - .19f, building.south() - .2f,
                        .04f, .38f, 0, 23, 0xFF483F32, group);
            } else {
                raster.box(building.x, building.south() - .09f, .37f,
                        .04f, 0, 23, 0xFF483F32, group);
                raster.box(building.x + .11f, building.south() - .055f,
                        .028f, .03f, 10, 1.5f, 0xFFD6B56F, group);
            }
            // Two windows on the south face at ±31% of the width.
            for (int side = -1; side <= 1; side += 2) {
                float x = building.x + side * building.w * .31f;
                raster.box(x, building.south() + .008f, .2f, .02f, 25, 8,
                        0xFF394E4B, group);
                raster.box(x, building.south() + .03f, .026f, .02f, 25, 8,
                        0xFFD1C19B, group);
                raster.box(x, building.south() + .032f, .2f, .02f, 28.5f, .7f,
                        0xFFD1C19B, group);
            }
            // Floor bands every 12 height units, floor(h / 12) - 1 of them; h = 40 gives bands at
            // 12 and 24.
            for (int i = 1; i < (int) building.h / 12; i++) {
                raster.box(building.x, building.south() + .009f, building.w - .08f,
                        .008f, i * 12, .45f, 0xFF9D987F, group);
            }
        }
        raster.box(building.x - building.w * .28f, building.y -
                building.d * .29f, .28f, .22f, 1, 10, 0xFF826747, group);
        // Building 0 gets a central tower, four corner turrets, a flagpole and a flag, all hidden
        // when cut open.
        if (building.id == 0 && !cut) {
            raster.box(building.x, building.y, .85f, .8f, building.h, 37,
                    0xFFB7B79F, group);
            raster.roof(building.x, building.y, 1, .95f, building.h + 37,
                    22, 0xFF5D7C86, group);
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    float x = building.x + sx * (building.w / 2 - .23f);
                    float y = building.y + sy * (building.d / 2 - .23f);
                    raster.box(x, y, .45f, .45f, 0, 70, 0xFFBBB69D, group);
                    raster.roof(x, y, .55f, .55f, 70, 18, 0xFF5A7780, group);
                }
            }
            raster.box(building.x, building.y, .035f, .035f, 112, 22,
                    0xFFD3BD85, group);
            // The flag's free edge bobs ±2 in z with the clock.
            float waving = (float) Math.sin(seconds * 3) * 2;
            raster.face(0xFFD9B874, group, building.x, building.y, 132,
                    building.x + .55f, building.y + .05f, 130 + waving,
                    building.x + .52f, building.y + .06f, 119 + waving,
                    building.x, building.y, 120);
        }
        // Building 1 has eight boxes turning on its east side, drawn even when cut open.
        if (building.id == 1) {
            for (int i = 0; i < 8; i++) {
                double angle = seconds * .9 + i * Math.PI / 4;
                float y = building.y + (float) Math.cos(angle) * .35f;
                float height = 14 + (float) Math.sin(angle) * 12;
                raster.box(building.x + building.w / 2 + .08f, y, .06f,
                        .08f, height, 2, 0xFFC4A46E, group);
            }
        }
        if (building.id == 3 && !cut) {
            raster.box(building.x - .4f, building.y - .2f, .23f, .23f,
                    building.h, 20, 0xFF898977, group);
            for (int i = 0; i < 3; i++) {
                // Each puff rises from 0 to 35 and wraps through the modulo, with phases 8 apart.
                float smoke = (float) ((seconds * 6 + i * 8) % 35);
                raster.box(building.x - .4f + smoke * .004f,
                        building.y - .2f, .12f + i * .03f, .12f + i * .03f,
                        building.h + 20 + smoke, 2, 0xFF9EA597, group);
            }
        }
    }

    /**
     * Trunk plus three seven-sided cone tiers, each higher and narrower by .09.
     */
    private void tree(float x, float y, int kind) {
        raster.box(x, y, .13f, .13f, 0, 26, 0xFF776548, 0);
        for (int level = 0; level < 3; level++) {
            float z = 15 + level * 14, radius = .48f - level * .09f;
            float peak = z + 34;
            for (int i = 0; i < 7; i++) {
                double a0 = i * Math.PI * 2 / 7;
                double a1 = (i + 1) * Math.PI * 2 / 7;
                raster.face(kind == 0 ? 0xFF3B6148 : 0xFF4E7351, 0,
                        x + (float) Math.cos(a0) * radius, y +
                                (float) Math.sin(a0) * radius, z,
                        x + (float) Math.cos(a1) * radius, y +
                                (float) Math.sin(a1) * radius, z, x, y, peak);
            }
        }
    }

    /**
     * Three poles at -44%, 0 and +44% of the width, and planks at 22%, 44% and 66% of the height,
     * just outside the south face.
     */
    private void scaffold(CityLayout.Building building) {
        float y = building.south() + .22f;
        for (int side = -1; side <= 1; side++) {
            raster.box(building.x + side * building.w * .44f, y, .06f,
                    .06f, 0, building.h * .8f, 0xFF937B53, 100 + building.id);
        }
        for (int level = 1; level <= 3; level++) {
            raster.box(building.x, y, building.w, .08f,
                    level * building.h * .22f, 2, 0xFFAD9365,
                    100 + building.id);
        }
    }

    /**
     * Colour cycles through three shades by id % 3; group 1000 + id keeps each person apart from
     * the building groups.
     */
    private void person(Residents.Person person, boolean selected) {
        actor(person.x, person.y, person.id, person.id % 3 == 0 ? 0xFFA56D52 :
                person.id % 3 == 1 ? 0xFF658E9C : 0xFFB7A16B, 1000 + person.id,
                person.dx, person.dy, person.walking);
        if (selected) {
            raster.box(person.x, person.y, .26f, .26f, .4f, .6f,
                    0xFFEED796, 1000 + person.id);
        }
    }

    /**
     * Draws a blocky figure with a shadow, legs, arms, body, head and hat; the dominant direction
     * component picks which axis the limbs spread across.
     */
    private void actor(float x, float y, int id, int color, int group,
                       float dx, float dy, boolean walking) {
        raster.box(x + .04f, y + .04f, .27f, .21f, .18f, .05f,
                0xFF43513B, group);
        boolean sideways = Math.abs(dx) > Math.abs(dy);
        float swing = walking ? (float) Math.sin(seconds * 9 + id) * .08f : 0;
        float acrossX = sideways ? 0 : 1, acrossY = sideways ? 1 : 0;
        float sx = sideways ? swing : 0, sy = sideways ? 0 : swing;
        for (int side = -1; side <= 1; side += 2) {
            // Only the leg whose side matches the swing's sign lifts, which alternates the feet.
            float lift = walking ? Math.max(0, side * swing) * 23 : 0;
            raster.box(x + side * (acrossX * .056f + sx), y + side *
                            (acrossY * .056f + sy), .075f, .085f, lift, 7,
                    0xFF514D41, group);
            raster.box(x + side * (acrossX * .14f - sx * .6f), y + side *
                    (acrossY * .14f - sy * .6f), .065f, .065f, 8, 8,
                    0xFFC4A481, group);
        }
        // The body rises with the swing's magnitude, so it bobs twice per stride.
        float bob = walking ? Math.abs(swing) * 9 : 0;
        raster.box(x, y, sideways ? .15f : .21f, sideways ? .21f : .15f,
                6 + bob, 11, color, group);
        raster.box(x, y, .13f, .13f, 17 + bob, 5, 0xFFD9B997, group);
        raster.roof(x, y, .15f, .15f, 22 + bob, 2, 0xFF5F5140, group);
    }

    /**
     * Writes to a temp file, syncs it, then moves it over the target, so the target only changes
     * once the full contents are on disk.
     */
    public void saveView(File file, Camera camera) throws IOException {
        Properties values = new Properties();
        values.setProperty("version", "1");
        values.setProperty("seconds", "" + seconds);
        values.setProperty("angle", "" + camera.angle);
        values.setProperty("zoom", "" + camera.zoom);
        values.setProperty("x", "" + camera.panX);
        values.setProperty("y", "" + camera.panY);
        values.setProperty("follow", "" + followed);
        values.setProperty("cutaway", "" + cutaway);
        // The result of mkdirs is ignored; a failure surfaces when the output stream opens.
        file.getAbsoluteFile().getParentFile().mkdirs();
        File temp = new File(file + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            values.store(output, "Visual state only; never authoritative economy");
            output.getFD().sync();
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Does nothing if the file is absent. Every value is parsed and checked before any assignment,
     * so a missing key, a bad number or an out-of-range value is swallowed and leaves the scene
     * and camera unchanged.
     */
    public void loadView(File file, Camera camera) {
        if (!file.isFile()) return;
        try (InputStream input = new FileInputStream(file)) {
            Properties values = new Properties();
            values.load(input);
            double time = Double.parseDouble(values.getProperty("seconds"));
            float angle = Float.parseFloat(values.getProperty("angle"));
            float zoom = Float.parseFloat(values.getProperty("zoom"));
            float x = Float.parseFloat(values.getProperty("x"));
            float y = Float.parseFloat(values.getProperty("y"));
            int followed = Integer.parseInt(values.getProperty("follow"));
            // Accepted ranges: time finite and not negative, zoom in [0.45, 4.5], every float
            // finite, and follow from -1 to NAMES.length - 1.
            if (!Double.isFinite(time) || time < 0 || !Float.isFinite(angle) ||
                    !Float.isFinite(zoom) || !Float.isFinite(x) || !Float.isFinite(y) ||
                    zoom < .45f || zoom > 4.5f || followed < -1 ||
                    followed >= Residents.NAMES.length) {
                throw new IOException("Invalid visual state");
            }
            seconds = time; camera.angle = angle; camera.zoom = zoom;
            camera.panX = x; camera.panY = y; this.followed = followed;
            // A missing or unrecognised cutaway value parses as false.
            cutaway = Boolean.parseBoolean(values.getProperty("cutaway"));
        } catch (Exception ignored) {}
    }
}
