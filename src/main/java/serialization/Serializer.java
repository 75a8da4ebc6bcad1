/*
 * Writes an Object to an Encoder according to its SerialDescriptor.
 */
package serialization;

import descriptors.SerialDescriptor;
import encoding.Encoder;

public interface Serializer {

    void serialize(Encoder encoder, Object value);

    SerialDescriptor getDescriptor();
}
