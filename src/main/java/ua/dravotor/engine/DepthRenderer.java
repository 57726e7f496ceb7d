/*
 * Rasterizes flat-shaded triangles into an ARGB pixel buffer, using a depth buffer and a parallel
 * id buffer that supports click picking. Call begin at the start of each frame, before any
 * drawing: it sizes and clears the buffers and stores the origin, zoom and yaw that sx, sy and
 * depth use. box and roof build shapes from face calls. face shades one polygon and splits it into
 * triangle calls. triangle writes colour, depth and id wherever its depth is at least the stored
 * one, and pick then reads the id at a screen point.
 */
package ua.dravotor.engine;

import java.util.Arrays;

/** Software rasterizer with depth testing and click identity (no OpenGL dependency). */
public final class DepthRenderer {
    public int width;
    public int height;
    /**
     * pixels and ids are row-major with index y * width + x; an id of 0 marks a pixel nothing was
     * drawn on.
     */
    public int[] pixels;
    public int[] ids;

    /**
     * Larger values are nearer, so begin clears it to the lowest float.
     */
    private float[] depth;
    private float ox;
    private float oy;
    private float scale;
    private float cos;
    private float sin;
    /**
     * Counts triangles that passed the area and bounds checks since begin, even if no pixel won
     * the depth test.
     */
    public long triangles;

    public void begin(int w, int h, float originX, float originY, float zoom, float yaw) {
        // Buffers are reallocated only on the first call or a size change; otherwise they are
        // reused and just cleared.
        if (pixels == null || w != width || h != height) {
            width = w;
            height = h;
            pixels = new int[w * h];
            ids = new int[w * h];
            depth = new float[w * h];
        }
        Arrays.fill(pixels, 0xFF152528);
        Arrays.fill(ids, 0);
        Arrays.fill(depth, -Float.MAX_VALUE);
        ox = originX;
        oy = originY;
        scale = zoom;
        cos = (float) Math.cos(yaw);
        sin = (float) Math.sin(yaw);
        triangles = 0;
    }

    /**
     * Rotates by yaw, then projects isometrically; at yaw 0, zoom 1, the point (1, 0) lands 38 px
     * right of the origin.
     */
    public float sx(float x, float y) {
        float rx = x * cos - y * sin;
        float ry = x * sin + y * cos;
        return ox + (rx - ry) * 38f * scale;
    }

    /**
     * Y uses half the x factor (19 vs 38), and z lifts the point by z pixels at zoom 1.
     */
    public float sy(float x, float y, float z) {
        float rx = x * cos - y * sin;
        float ry = x * sin + y * cos;
        return oy + ((rx + ry) * 19f - z) * scale;
    }

    /**
     * Points further along rx + ry, or higher in z, get larger values and so draw on top.
     */
    private float depth(float x, float y, float z) {
        float rx = x * cos - y * sin;
        float ry = x * sin + y * cos;
        return (rx + ry) * 38f + z;
    }

    /**
     * quad holds x, y, z triples, at least three vertices, forming one flat polygon that is fanned
     * from the first vertex.
     */
    public void face(int color, int id, float... quad) {
        float ux = quad[3] - quad[0];
        float uy = quad[4] - quad[1];
        // z is divided by 38 to bring it to the map-unit scale of x and y before the cross
        // product.
        float uz = (quad[5] - quad[2]) / 38f;
        float vx = quad[6] - quad[0];
        float vy = quad[7] - quad[1];
        float vz = (quad[8] - quad[2]) / 38f;
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Brightness runs from 0.64 to 1 by the normal's alignment with a fixed light direction; a
        // normal of (0, 0, 1) gives 0.64 + 0.36 * 0.76 ≈ 0.91, and which side counts as lit
        // depends on vertex winding.
        float shade = length == 0 ? 1f
                : 0.64f + 0.36f * Math.max(0f, (-nx * 0.4f - ny * 0.5f + nz * 0.76f) / length);
        // Each channel is scaled and clamped to 255, and alpha is forced opaque.
        int col = 0xff000000
                | (Math.min(255, (int) (((color >> 16) & 0xff) * shade)) << 16)
                | (Math.min(255, (int) (((color >> 8) & 0xff) * shade)) << 8)
                | Math.min(255, (int) ((color & 0xff) * shade));
        // Four vertices (12 floats) give i = 3 and i = 6, which means triangles 0-1-2 and 0-2-3;
        // leftover floats short of a vertex are ignored.
        for (int i = 3; i + 5 < quad.length; i += 3) {
            triangle(col, id, quad[0], quad[1], quad[2], quad[i], quad[i + 1], quad[i + 2], quad[i + 3],
                    quad[i + 4], quad[i + 5]);
        }
    }

    public void triangle(int col, int id, float aX, float aY, float aZ,
                         float bX, float bY, float bZ, float cX, float cY, float cZ) {
        float ax = sx(aX, aY), ay = sy(aX, aY, aZ), az = depth(aX, aY, aZ);
        float bx = sx(bX, bY), by = sy(bX, bY, bZ), bz = depth(bX, bY, bZ);
        float cx = sx(cX, cY), cy = sy(cX, cY, cZ), cz = depth(cX, cY, cZ);
        // area is twice the signed screen area, and dividing by it lets either winding yield
        // positive weights.
        float area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        // Near-zero area is skipped so 1 / area cannot blow up.
        if (Math.abs(area) < 0.01f) return;
        int minX = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
        int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
        int minY = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
        int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
        if (minX > maxX || minY > maxY) return;
        triangles++;
        float inv = 1f / area;
        float da1 = (cy - ay) * inv, da2 = -(cx - ax) * inv;
        float db1 = -(by - ay) * inv, db2 = (bx - ax) * inv;
        // wa and wb are the weights of b and c at the first pixel centre; below, they step by
        // constant amounts per pixel and per row.
        float w1 = ((minX + 0.5f - ax) * (cy - ay) - (minY + 0.5f - ay) * (cx - ax)) * inv;
        float w2 = ((bx - ax) * (minY + 0.5f - ay) - (by - ay) * (minX + 0.5f - ax)) * inv;
        for (int y = minY; y <= maxY; y++) {
            float wa = w1;
            float wb = w2;
            int index = y * width + minX;
            for (int x = minX; x <= maxX; x++) {
                // The small tolerance keeps the shared edges of fan triangles from leaving gaps.
                if (wa >= -1e-4f && wb >= -1e-4f && wa + wb <= 1.0001f) {
                    float d = az + wa * (bz - az) + wb * (cz - az);
                    // With >=, a later draw at equal depth overwrites the earlier one.
                    if (d >= depth[index]) {
                        pixels[index] = col;
                        depth[index] = d;
                        ids[index] = id;
                    }
                }
                wa += da1;
                wb += db1;
                index++;
            }
            w1 += da2;
            w2 += db2;
        }
    }

    /**
     * (x, y) is the footprint centre and z the base; it draws the top and four walls but no
     * bottom.
     */
    public void box(float x, float y, float w, float d, float z, float h, int col, int id) {
        float x0 = x - w / 2, x1 = x + w / 2, y0 = y - d / 2, y1 = y + d / 2, top = z + h;
        face(col, id, x0, y0, top, x1, y0, top, x1, y1, top, x0, y1, top);
        face(col, id, x0, y0, z, x0, y0, top, x0, y1, top, x0, y1, z);
        face(col, id, x1, y0, z, x1, y1, z, x1, y1, top, x1, y0, top);
        face(col, id, x0, y1, z, x0, y1, top, x1, y1, top, x1, y1, z);
        face(col, id, x0, y0, z, x1, y0, z, x1, y0, top, x0, y0, top);
    }

    /**
     * The ridge runs along x at the centre y, with two slopes and triangular gable ends at x0 and
     * x1.
     */
    public void roof(float x, float y, float w, float d, float z, float h, int col, int id) {
        float x0 = x - w / 2, x1 = x + w / 2, y0 = y - d / 2, y1 = y + d / 2;
        face(col, id, x0, y0, z, x1, y0, z, x1, y, z + h, x0, y, z + h);
        face(col, id, x0, y, z + h, x1, y, z + h, x1, y1, z, x0, y1, z);
        face(col, id, x0, y0, z, x0, y, z + h, x0, y1, z);
        face(col, id, x1, y0, z, x1, y1, z, x1, y, z + h);
    }

    public int pick(float x, float y) {
        int px = (int) x;
        int py = (int) y;
        // Points outside the buffer return 0, the same as empty background.
        return px < 0 || py < 0 || px >= width || py >= height ? 0 : ids[py * width + px];
    }
}
