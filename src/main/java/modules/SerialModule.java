package modules;

import kotlin.reflect.KClass;
import serialization.Codec;

/**
 * The codecs that a caller registers beside the ones that classes name with UseCodec.
 */
public interface SerialModule {

    /**
     * The codec held for the class, or null.
     */
    Codec getCodec(KClass<?> kClass);
}
