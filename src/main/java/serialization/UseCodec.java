/*
 * Annotation kept at runtime so reflection can read it. It names the Codec implementation to use,
 * and with defaults to the Codec interface itself.
 */
package serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UseCodec {

    /**
     * Specify a type which implements a {@link Codec}
     */
    Class<? extends Codec> with() default Codec.class;
}
