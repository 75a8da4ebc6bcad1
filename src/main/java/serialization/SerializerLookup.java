package serialization;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.d_2;
import kotlin.reflect.r_2;
import modules.SerialModule;

public abstract class SerializerLookup {

    public static final Codec serializerForType(d_2 kClass, List typeArguments, Function0 compute) {
        return SerializerFactories.serializerForType(kClass, typeArguments, compute);
    }

    public static final Codec serializerForKType(SerialModule module, r_2 type) {
        return SerializerFactories.serializerForKType(module, type);
    }

    public static final Codec serializerForClass(d_2 kClass) {
        return SerializerFactories.serializerForClass(kClass);
    }

    public static final Codec nullableSerializerForKType(SerialModule module, r_2 type) {
        return SerializerFactories.nullableSerializerForKType(module, type);
    }

    public static final List serializersForTypes(SerialModule module, List types, boolean nullable) {
        return SerializerFactories.serializersForTypes(module, types, nullable);
    }

}
