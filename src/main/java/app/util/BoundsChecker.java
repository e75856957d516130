/*
 * Tests whether a point lies strictly inside a width-by-height area; points on any edge count as
 * outside.
 */
package app.util;

public abstract class BoundsChecker {
    public static boolean isPointInBounds(float x, float y, int width, int height) {
        return x < width &&
                x > 0 &&
                y < height &&
                y > 0;
    }
}
