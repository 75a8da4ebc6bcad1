/*
 * Static entry points that look up Codec instances for classes, Kotlin types or lists of types.
 * Each one forwards its arguments unchanged to the SerializerFactories method of the same name and
 * returns that result.
 */
package serialization;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KClass;
import kotlin.reflect.KType;
import modules.SerialModule;

public abstract class SerializerLookup {

    /**
     * compute is only passed through. Whether and when it is invoked is decided by
     * SerializerFactories.serializerForType.
     */
    public static final Codec serializerForType(KClass kClass, List typeArguments, Function0 compute) {
        return SerializerFactories.serializerForType(kClass, typeArguments, compute);
    }

    public static final Codec serializerForKType(SerialModule module, KType type) {
        return SerializerFactories.serializerForKType(module, type);
    }

    public static final Codec serializerForClass(KClass kClass) {
        return SerializerFactories.serializerForClass(kClass);
    }

    public static final Codec nullableSerializerForKType(SerialModule module, KType type) {
        return SerializerFactories.nullableSerializerForKType(module, type);
    }

    /**
     * nullable is handed through unchanged, together with the module and the type list.
     */
    public static final List serializersForTypes(SerialModule module, List types, boolean nullable) {
        return SerializerFactories.serializersForTypes(module, types, nullable);
    }

}
