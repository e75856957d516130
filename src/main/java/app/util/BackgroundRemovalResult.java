package app.util;

/**
 * A pair of two values: the segmentation results (mask, subject cut-out), a trimmed area and its
 * bitmap, or a preview url and its full image url. Callers cast the values to what they stored.
 */
public class BackgroundRemovalResult {
    private final Object first;
    private final Object second;

    public BackgroundRemovalResult(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
