/*
 * Format that converts values to and from String, using a Serializer to encode and a Deserializer
 * to decode.
 */
package serialization;

public interface StringFormat extends SerialFormat {

    String encodeToString(Serializer serializer, Object value);

    Object decodeFromString(Deserializer deserializer, String string);

}
