/*
 * Reads an Object from a Decoder according to its SerialDescriptor.
 */
package serialization;

import descriptors.SerialDescriptor;
import encoding.Decoder;

public interface Deserializer {

    Object deserialize(Decoder decoder);

     SerialDescriptor getDescriptor();
}
