package filters;

/**
 * Parameters of the editor's blur pipeline. The strength runs from 0 (no blur) to 10 (the
 * strongest blur); values outside that range are clamped.
 */
public class BlurParams {

    public static final int MAX_STRENGTH = 10;

    private int strength = 0;

    public void setStrength(int strength) {
        this.strength = Math.max(0, Math.min(MAX_STRENGTH, strength));
    }

    public int getStrength() {
        return strength;
    }
}
