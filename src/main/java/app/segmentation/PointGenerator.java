package app.segmentation;

import android.util.Log;

import app.util.BoundsChecker;

import java.util.concurrent.Callable;

/**
 * Class for generating image area around points within a radius, bound by the bounds check
 *
 *
 */

// performed to compute point set for specific image segment
public class PointGenerator implements Callable<float[][]> {


    // image segment points
    public final float[][] points;

    // radius of the area around each point
    public final int radius;


    // image width passed to the bounds check
    public int width;

    // image height passed to the bounds check
    public int height;


    /**
     * Requires all data to successfully generate image area for given points
     * @param points points to generate image area around
     * @param radius radius of the area around each point
     * @param width image width for the bounds check
     * @param height image height for the bounds check
     */
    public PointGenerator(float[][] points, int radius, int width, int height) {
        // Each entry needs at least two values, x then y; the array is kept, not copied.
        this.points = points;
        this.radius = radius;
        this.width = width;
        this.height = height;
    }



    /**
     * Two passes: the first counts points to size the result array, the second fills it. Both
     * passes must apply the same radius and bounds checks, or the second writes past the array or
     * leaves unused rows.
     */
    @Override
    public float[][] call() {

        // counts generated points
        int generatedPoints = 0;

        // counts points that will be generated
        int estimate = 0;

        // compute point set count
        for (int i = 0; i < points.length; i++) {
            float[] point = points[i];

            float xPoint = point[0];
            float yPoint = point[1];

            // Only the quadrant with offsets from -radius to 0 is walked; the other three are
            // reached by mirroring through the center.
            for (float xDiff = xPoint - radius; xDiff <= xPoint; xDiff++){
                for (float yDiff = yPoint - radius; yDiff <= yPoint; yDiff++){

                    // skip points outside the radius
                    if ((xDiff - xPoint) * (xDiff - xPoint) + (yDiff - yPoint) * (yDiff - yPoint) > radius * radius)
                        continue;

                    // points symmetric to the center in the other quadrants
                    float xSymmetric = xPoint - (xDiff - xPoint);
                    // Offsets of 0 mirror onto themselves, so points on the center's row or column
                    // appear twice and the center four times. With radius 1, each point yields up
                    // to 12 entries for 5 distinct positions; radius 0 yields the center four
                    // times.
                    float ySymmetric = yPoint - (yDiff - yPoint);

                    // count each point that passes the bounds check
                    if (BoundsChecker.isPointInBounds(xDiff, yDiff, width, height)) estimate++;
                    // Each mirrored point is checked on its own, since bounds can cut some of the
                    // four.
                    if (BoundsChecker.isPointInBounds(xDiff, ySymmetric, width, height)) estimate++;
                    if (BoundsChecker.isPointInBounds(xSymmetric, yDiff, width, height)) estimate++;
                    if (BoundsChecker.isPointInBounds(xSymmetric, ySymmetric, width, height)) estimate++;
                }
            }
        }


        // allocate enough size to store generated points
        float[][] generated = new float[estimate][2];


        // recalculate points and store them
        for (int i = 0; i < points.length; i++) {
            float[] point = points[i];

            float xPoint = point[0];
            float yPoint = point[1];

            for (float xDiff = xPoint - radius; xDiff <= xPoint; xDiff++){
                for (float yDiff = yPoint - radius; yDiff <= yPoint; yDiff++){

                    // skip points outside the radius
                    if ((xDiff - xPoint) * (xDiff - xPoint) + (yDiff - yPoint) * (yDiff - yPoint) > radius * radius)
                        continue;

                    // points symmetric to the center in the other quadrants
                    float xSymmetric = xPoint - (xDiff - xPoint);
                    float ySymmetric = yPoint - (yDiff - yPoint);

                    // store each point that passes the bounds check

                    if (BoundsChecker.isPointInBounds(xDiff, yDiff, width, height)){
                        // generatedPoints is the next free row; it reaches exactly estimate when
                        // both passes agree.
                        float[] pair = generated[generatedPoints];
                        pair[0] = xDiff;
                        pair[1] = yDiff;
                        generatedPoints++;
                    }
                    if (BoundsChecker.isPointInBounds(xDiff, ySymmetric, width, height)){
                        float[] pair = generated[generatedPoints];
                        pair[0] = xDiff;
                        pair[1] = ySymmetric;
                        generatedPoints++;
                    }
                    if (BoundsChecker.isPointInBounds(xSymmetric, yDiff, width, height)){
                        float[] pair = generated[generatedPoints];
                        pair[0] = xSymmetric;
                        pair[1] = yDiff;
                        generatedPoints++;
                    }
                    if (BoundsChecker.isPointInBounds(xSymmetric, ySymmetric, width, height)){
                        float[] pair = generated[generatedPoints];
                        pair[0] = xSymmetric;
                        pair[1] = ySymmetric;
                        generatedPoints++;
                    }
                }
            }
        }


        // check estimation effectiveness
        Log.i(ImageEngine.class.toString(), "generated points count " + generatedPoints);
        // The two logged counts are equal when the passes agree.
        Log.i(ImageEngine.class.toString(), "estimated count " + estimate);

        return generated;
    }
}
