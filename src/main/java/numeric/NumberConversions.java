/*
 * Plain Java casts, so doubleToInt(1e10) is 2147483647, floatToInt(-1e10f) is -2147483648, and
 * doubleToLong(NaN) is 0.
 */
package numeric;

/**
 * Java's narrowing casts: values past the target's range saturate at its bounds, NaN gives 0.
 */
public abstract class NumberConversions {

    public static int doubleToInt(double value) {
        return (int) value;
    }

    public static int floatToInt(float value) {
        return (int) value;
    }

    public static long doubleToLong(double value) {
        return (long) value;
    }
}
