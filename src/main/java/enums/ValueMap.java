package enums;

import java.util.HashMap;

/**
 * Maps the name of each constant of an enum to the constant.
 */
public class ValueMap<E extends Enum<E>> extends HashMap<String, E> {
}
