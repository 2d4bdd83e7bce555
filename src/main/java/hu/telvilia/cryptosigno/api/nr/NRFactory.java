package hu.telvilia.cryptosigno.api.nr;

/**
 * Checks of the values that the non-repudiation tokens take.
 */
public class NRFactory {

    /** The direction of a token that comes in to its subject. */
    public static final String DIRECTION_INPUT = "INPUT";

    /** The direction of a token that goes out from its subject. */
    public static final String DIRECTION_OUTPUT = "OUTPUT";

    /**
     * Checks a token direction: "INPUT" or "OUTPUT" in any case, surrounding blanks ignored. Returns
     * the upper-case form.
     *
     * @throws NullPointerException if direction is null
     * @throws IllegalArgumentException if it is neither direction
     */
    public static String CheckDirection(String direction) throws NullPointerException, IllegalArgumentException {
        if (direction == null) {
            throw new NullPointerException("null direction");
        }
        String d = direction.trim().toUpperCase();
        if (DIRECTION_INPUT.equals(d) || DIRECTION_OUTPUT.equals(d)) {
            return d;
        }
        throw new IllegalArgumentException("Bad direction: " + direction);
    }
}
