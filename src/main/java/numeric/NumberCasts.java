/*
 * Converts double and float values to int or long by passing each one unchanged to the
 * NumberConversions method of the same name.
 */
package numeric;

public abstract class NumberCasts extends NumberConversions {

    public static int doubleToInt(double value) {
        return NumberConversions.doubleToInt(value);
    }

    public static int floatToInt(float value) {
        return NumberConversions.floatToInt(value);
    }

    public static long doubleToLong(double value) {
        return NumberConversions.doubleToLong(value);
    }

}
