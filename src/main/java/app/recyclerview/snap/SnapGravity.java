package app.recyclerview.snap;

/**
 * Gravity of items to snap.
 */
public enum SnapGravity {

    /**
     * Gravity of items to middle
     */
    CENTER(0),
    /**
     * Gravity of items to start
     */
    START(1),
    /**
     * Gravity of items to end
     */
    END(2);

    /**
     * fromValue maps these numbers back: 0 is CENTER, 1 is START, 2 is END.
     */
    public int value;

    SnapGravity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown number such as 3 throws IllegalArgumentException instead of returning null.
     */
    public static SnapGravity fromValue(int value) {

        for (SnapGravity e : SnapGravity.values()) {
            if (e.getValue() == value)
                return e;
        }
        throw new IllegalArgumentException("no such enum object for the value: " + value);
    }
}
