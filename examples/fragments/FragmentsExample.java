/*
 * Calls each library fragment once and prints the result: type references for a class and for a
 * generic field type, four narrowing number conversions, the constants of TypeFlexibility, and the
 * codecs looked up for a class and for a parameterized Kotlin type. The JUnit run method just
 * calls main, so the same output appears under the test runner.
 */
package fragments;

import flexibility.TypeFlexibility;
import java.util.Arrays;
import java.util.List;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KTypeProjection;
import numeric.NumberCasts;
import org.junit.Test;
import serialization.Codec;
import serialization.SerializerLookup;
import typeref.TypeReference;

/**
 * Uses each library fragment as a caller would and prints what it gives.
 */
public class FragmentsExample {
    /**
     * Never assigned; it exists so that its generic type, List<Integer>, can be read back through
     * reflection.
     */
    static List<Integer> numbers;

    public static void main(String[] args) throws Exception {
        System.out.println("TypeReference.ofClass(String.class): " + TypeReference.ofClass(String.class)
                + ", raw type " + TypeReference.ofClass(String.class).getRawType().getSimpleName());
        TypeReference list = TypeReference.ofType(FragmentsExample.class.getDeclaredField("numbers").getGenericType());
        System.out.println("TypeReference of a field's type: " + list + ", raw type " + list.getRawType().getSimpleName());

        System.out.println("doubleToInt(1e10) = " + NumberCasts.doubleToInt(1e10)
                + ", floatToInt(-1e10f) = " + NumberCasts.floatToInt(-1e10f)
                + ", doubleToInt(NaN) = " + NumberCasts.doubleToInt(Double.NaN)
                + ", doubleToLong(1e30) = " + NumberCasts.doubleToLong(1e30));

        System.out.println("TypeFlexibility.values(): " + Arrays.toString(TypeFlexibility.values()));

        Codec forClass = SerializerLookup.serializerForClass(Reflection.getOrCreateKotlinClass(FragmentsTest.Name.class));
        System.out.println("codec for Name: " + forClass.getClass().getSimpleName());
        // The lambda answers null for every class, so the lookup gets no codec from it.
        Codec forType = SerializerLookup.serializerForKType(kClass -> null, Reflection.typeOf(FragmentsTest.Box.class,
                KTypeProjection.invariant(Reflection.typeOf(FragmentsTest.Name.class))));
        // The cast throws ClassCastException unless the lookup returned a FragmentsTest.BoxCodec.
        System.out.println("codec for Box<Name>: " + forType.getClass().getSimpleName() + " of "
                + ((FragmentsTest.BoxCodec) forType).element.getClass().getSimpleName());
    }

    @Test
    public void run() throws Exception {
        main(new String[0]);
    }
}
