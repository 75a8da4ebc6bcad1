/*
 * Wraps a reflective Type in canonical form, together with its raw class and its hash, computed
 * once. It compares equal by TypeUtils.typeEquals, so two references built from equivalent Type
 * objects match as map keys.
 */
package typeref;

import java.lang.reflect.Type;

import typeutil.Preconditions;
import typeutil.TypeUtils;

public class TypeReference {

    final Type type;

    final Class rawType;

    final int hash;

    /**
     * A null type fails in Preconditions.checkNotNull before anything else runs. The raw type and
     * the hash are derived from the canonical form, not from the argument.
     */
    TypeReference(Type type) {
        this.type = TypeUtils.canonicalize(Preconditions.checkNotNull(type));
        rawType = TypeUtils.getRawType(this.type);
        hash = this.type.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        // Equality uses structural type comparison, so subclasses of TypeReference with equal
        // types are also equal.
        return o instanceof TypeReference && TypeUtils.typeEquals(type, ((TypeReference)o).type);
    }

    public static TypeReference ofClass(Class clazz) {
        return new TypeReference(clazz);
    }

    public static TypeReference ofType(Type type) {
        return new TypeReference(type);
    }

    public final Class getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return TypeUtils.typeToString(type);
    }
}
