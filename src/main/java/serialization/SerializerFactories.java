/*
 * Resolves codecs recursively. nullableSerializerForKType first resolves a codec for every type
 * argument; serializerForType then builds the class's UseCodec codec from those codecs, or falls
 * back to the module's codec. The non-null variants turn a missing codec into an exception.
 */
package serialization;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function0;
import kotlin.reflect.KClass;
import kotlin.reflect.KType;
import kotlin.reflect.KTypeProjection;
import modules.SerialModule;

/**
 * Finds the codec of a class through its UseCodec annotation, or of a type through its class and
 * the codecs of its type arguments, with the module's codec as fallback.
 */
final class SerializerFactories {

    private SerializerFactories() {
    }

    static Codec serializerForClass(KClass kClass) {
        // With no type arguments and a fallback that yields null, a class without UseCodec gets
        // null here.
        return serializerForType(kClass, new ArrayList(), () -> null);
    }

    static Codec serializerForType(KClass kClass, List typeArguments, Function0 compute) {
        UseCodec useCodec = (UseCodec) JvmClassMappingKt.getJavaClass(kClass).getAnnotation(UseCodec.class);
        if (useCodec == null) {
            return (Codec) compute.invoke();
        }
        try {
            // The first public constructor whose parameter count matches the number of argument
            // codecs is used. getConstructors has no fixed order, so between two constructors with
            // that count either may be picked.
            for (Constructor<?> constructor : useCodec.with().getConstructors()) {
                if (constructor.getParameterCount() == typeArguments.size()) {
                    return (Codec) constructor.newInstance(typeArguments.toArray());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + useCodec.with().getName(), e);
        }
        throw new IllegalStateException(useCodec.with().getName() + " has no public constructor taking "
                + typeArguments.size() + " codecs");
    }

    static Codec nullableSerializerForKType(SerialModule module, KType type) {
        if (type == null || !(type.getClassifier() instanceof KClass)) {
            // A null type, or one whose classifier is a type parameter rather than a class, has no
            // codec.
            return null;
        }
        KClass kClass = (KClass) type.getClassifier();
        Function0<Codec> fromModule = () -> module.getCodec(kClass);
        List<KType> argumentTypes = new ArrayList<>();
        for (KTypeProjection projection : type.getArguments()) {
            // A star projection has a null type, which yields a null codec and so sends the whole
            // type to the module fallback.
            argumentTypes.add(projection.getType());
        }
        List arguments = serializersForTypes(module, argumentTypes, true);
        // For example, Box<Name> first resolves Name's codec, and then Box's UseCodec codec
        // receives it through a one-parameter constructor. If Name had no codec, Box<Name> would
        // get only what the module holds for Box.
        return arguments == null ? fromModule.invoke() : serializerForType(kClass, arguments, fromModule);
    }

    static Codec serializerForKType(SerialModule module, KType type) {
        Codec codec = nullableSerializerForKType(module, type);
        if (codec == null) {
            throw new IllegalArgumentException("No codec found for type " + type);
        }
        return codec;
    }

    static List serializersForTypes(SerialModule module, List types, boolean nullable) {
        List<Codec> codecs = new ArrayList<>();
        for (Object type : types) {
            Codec codec = nullable
                    ? nullableSerializerForKType(module, (KType) type)
                    : serializerForKType(module, (KType) type);
            if (codec == null) {
                // Reached only in nullable mode, since serializerForKType throws rather than
                // returning null.
                return null;
            }
            codecs.add(codec);
        }
        return codecs;
    }
}
