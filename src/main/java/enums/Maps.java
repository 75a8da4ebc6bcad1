/*
 * Builds a name-to-constant ValueMap from an enum's values; an empty array gives an empty map.
 */
package enums;

public final class Maps {

    private Maps() {
    }

    public static <E extends Enum<E>> ValueMap<E> fromEnumValues(E[] values) {
        ValueMap<E> map = new ValueMap<>();
        for (E value : values) {
            map.put(value.name(), value);
        }
        return map;
    }
}
