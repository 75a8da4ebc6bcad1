/*
 * Passes a null check to Gson's internal helper, which throws on null and otherwise returns the
 * argument.
 */
package typeutil;

import com.google.gson.internal.$Gson$Preconditions;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T obj) {
        return $Gson$Preconditions.checkNotNull(obj);
    }
}
