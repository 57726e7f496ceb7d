package ua.dravotor.engine;

/** Device-neutral painting contract. */
public interface Painter {
    /**
     * radius rounds the corners; RealmMap passes 0 for square ones.
     */
    void rect(float x, float y, float width, float height, int argb, float radius);

    void ellipse(float x, float y, float width, float height, int argb);

    /**
     * points is a flat list of x, y pairs.
     */
    void polygon(int argb, float... points);

    void line(float x1, float y1, float x2, float y2, int argb, float width);

    void text(String value, float x, float y, float size, int argb, boolean bold);

    void clip(float x, float y, float width, float height);

    void unclip();

    /** Draws an ARGB pixel buffer; hosts without raster support ignore it. */
    default void raster(int[] pixels, int width, int height, float x, float y) {
    }
}
