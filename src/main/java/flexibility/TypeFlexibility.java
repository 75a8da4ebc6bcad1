/*
 * Three flexibility states; lookup is built from every constant by Maps.fromEnumValues.
 */
package flexibility;

import enums.Maps;
import enums.ValueMap;

public enum TypeFlexibility {
    INFLEXIBLE,
    FLEXIBLE_UPPER_BOUND,
    FLEXIBLE_LOWER_BOUND;

    private static final ValueMap lookup = Maps.fromEnumValues(values());
}
