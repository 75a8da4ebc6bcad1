/*
 * JUnit tests for the type and serializer helpers: TypeReference built from a class or a reflected
 * generic type, saturating number casts, SerializerLookup resolving codecs from @UseCodec
 * annotations, a SerialModule and type arguments, and the name map inside TypeFlexibility. Small
 * nested classes serve as fixtures. Name and Box carry codec annotations, while Plain has none and
 * gets a codec only from MODULE.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import descriptors.SerialDescriptor;
import encoding.Decoder;
import encoding.Encoder;
import flexibility.TypeFlexibility;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KType;
import kotlin.reflect.KTypeProjection;
import modules.SerialModule;
import numeric.NumberCasts;
import org.junit.Test;
import serialization.Codec;
import serialization.SerializerLookup;
import serialization.UseCodec;
import typeref.TypeReference;

public class FragmentsTest {
    /**
     * Read by name through reflection for its generic type List<String>, so renaming it breaks the
     * first test.
     */
    List<String> strings;

    /**
     * A no-op codec base whose deserialize and getDescriptor return null, so lookups are checked
     * only by codec class or instance.
     */
    public abstract static class TestCodec implements Codec {
        public void serialize(Encoder encoder, Object value) {
        }

        public Object deserialize(Decoder decoder) {
            return null;
        }

        public SerialDescriptor getDescriptor() {
            return null;
        }
    }

    public static class NameCodec extends TestCodec {
    }

    /**
     * Its element field shows which codec the lookup passed in for Box's type argument.
     */
    public static class BoxCodec extends TestCodec {
        public final Codec element;

        public BoxCodec(Codec element) {
            this.element = element;
        }
    }

    @UseCodec(with = NameCodec.class)
    static class Name {
    }

    @UseCodec(with = BoxCodec.class)
    static class Box<T> {
    }

    static class Plain {
    }

    private static final Codec PLAIN_CODEC = new NameCodec();
    private static final SerialModule MODULE =
            kClass -> kClass.equals(Reflection.getOrCreateKotlinClass(Plain.class)) ? PLAIN_CODEC : null;

    /**
     * Builds a KType with each argument as an invariant projection; type(Box.class,
     * type(Name.class)) is Box<Name>.
     */
    private static KType type(Class<?> c, KType... arguments) {
        KTypeProjection[] projections = Arrays.stream(arguments).map(KTypeProjection::invariant).toArray(KTypeProjection[]::new);
        return Reflection.typeOf(c, projections);
    }

    @Test
    public void typeReferenceOfClassAndOfEqualParameterizedTypes() throws Exception {
        TypeReference ofClass = TypeReference.ofClass(String.class);
        assertEquals(String.class, ofClass.getRawType());
        assertEquals("java.lang.String", ofClass.toString());

        Type fromField = FragmentsTest.class.getDeclaredField("strings").getGenericType();
        TypeReference a = TypeReference.ofType(fromField);
        // Gson's TypeToken gives a different Type object from the field's, yet both references
        // must be equal and hash alike.
        TypeReference b = TypeReference.ofType(TypeToken.getParameterized(List.class, String.class).getType());
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(List.class, a.getRawType());
        assertEquals("java.util.List<java.lang.String>", a.toString());
        assertNotEquals(a, TypeReference.ofType(TypeToken.getParameterized(List.class, Integer.class).getType()));
        assertThrows(NullPointerException.class, () -> TypeReference.ofType(null));
    }

    @Test
    public void castsSaturateAndMapNaNToZero() {
        // Truncates toward zero (3.9 gives 3, -2.5 gives -2L), clamps at the type's bounds (1e10
        // gives Integer.MAX_VALUE) and maps NaN to 0.
        assertEquals(3, NumberCasts.doubleToInt(3.9));
        assertEquals(Integer.MAX_VALUE, NumberCasts.doubleToInt(1e10));
        assertEquals(Integer.MIN_VALUE, NumberCasts.floatToInt(-1e10f));
        assertEquals(0, NumberCasts.doubleToInt(Double.NaN));
        assertEquals(Long.MAX_VALUE, NumberCasts.doubleToLong(1e30));
        assertEquals(-2L, NumberCasts.doubleToLong(-2.5));
    }

    @Test
    public void lookupFindsUseCodecAndTypeArgumentCodecs() {
        // serializerForClass takes no module and reads only the @UseCodec annotation, so Plain
        // gives null.
        assertTrue(SerializerLookup.serializerForClass(Reflection.getOrCreateKotlinClass(Name.class)) instanceof NameCodec);
        assertNull(SerializerLookup.serializerForClass(Reflection.getOrCreateKotlinClass(Plain.class)));

        Codec box = SerializerLookup.serializerForKType(MODULE, type(Box.class, type(Name.class)));
        assertTrue(((BoxCodec) box).element instanceof NameCodec);
        // The type argument is resolved through MODULE, and the very instance PLAIN_CODEC is
        // handed to BoxCodec.
        Codec boxOfPlain = SerializerLookup.serializerForKType(MODULE, type(Box.class, type(Plain.class)));
        assertSame(PLAIN_CODEC, ((BoxCodec) boxOfPlain).element);
    }

    @Test
    public void missingCodecGivesNullOrAnError() {
        // String has neither an annotation nor a module entry.
        KType missing = type(String.class);
        assertNull(SerializerLookup.nullableSerializerForKType(MODULE, missing));
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> SerializerLookup.serializerForKType(MODULE, missing));
        assertTrue(error.getMessage().contains("String"));
        List<KType> types = Arrays.asList(type(Name.class), missing);
        // With true, one missing type makes the whole result null; with false it throws. When
        // every type resolves, one codec per type comes back.
        assertNull(SerializerLookup.serializersForTypes(MODULE, types, true));
        assertThrows(IllegalArgumentException.class, () -> SerializerLookup.serializersForTypes(MODULE, types, false));
        assertEquals(2, SerializerLookup.serializersForTypes(MODULE, Arrays.asList(type(Name.class), type(Plain.class)), false).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void typeFlexibilityLoadsWithItsNameLookup() throws Exception {
        assertEquals(3, TypeFlexibility.values().length);
        // The private static lookup field is read by reflection to check that it was filled when
        // the enum loaded, with one entry per constant keyed by name.
        Field lookup = TypeFlexibility.class.getDeclaredField("lookup");
        lookup.setAccessible(true);
        Map<String, TypeFlexibility> byName = (Map<String, TypeFlexibility>) lookup.get(null);
        assertEquals(TypeFlexibility.FLEXIBLE_UPPER_BOUND, byName.get("FLEXIBLE_UPPER_BOUND"));
        assertEquals(3, byName.size());
    }
}
