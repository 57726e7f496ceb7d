/*
 * Projects world coordinates to the screen in a 2:1 dimetric grid (38 by 19 per unit), scaled by
 * zoom and shifted by pan, and keeps pan and zoom within fixed limits.
 */
package ua.dravotor.engine;

/** Rotatable dimetric camera. */
public final class Camera {
    public float panX, panY;
    public float zoom = 1f;
    public float angle;

    public float x(float worldX, float worldZ) {
        // Example: worldX 2, worldZ 1, zoom 1, no pan gives (2 - 1) * 38 = 38.
        return (worldX - worldZ) * 38f * zoom + panX;
    }

    public float y(float worldX, float worldZ, float height) {
        // Height is subtracted before zooming, so taller points sit higher on screen.
        return ((worldX + worldZ) * 19f - height) * zoom + panY;
    }

    public void pan(float dx, float dy) {
        panX = Math.max(-450f, Math.min(450f, panX + dx));
        panY = Math.max(-300f, Math.min(300f, panY + dy));
    }

    /** Zooms around the supplied view coordinate. */
    public void scale(float factor, float focusX, float focusY) {
        if (!Float.isFinite(factor) || factor <= 0f) return;
        final float old = zoom;
        zoom = Math.max(0.45f, Math.min(4.5f, zoom * factor));
        // Ratio after clamping, so pan follows the zoom actually set; zoom 4 times 2 clamps to
        // 4.5, giving 1.125.
        final float applied = zoom / old;
        // Keeps the view point under the focus fixed while zooming.
        panX = focusX - (focusX - panX) * applied;
        panY = focusY - (focusY - panY) * applied;
        pan(0f, 0f);
    }

    public void rotate(float radians) {
        // IEEEremainder wraps the angle into about -π to π.
        if (Float.isFinite(radians)) angle = (float)Math.IEEEremainder(angle + radians, Math.PI * 2.0);
    }

    public void reset() { zoom = 1f; angle = 0f; panX = 0f; panY = 0f; }
}
