/*
 * Combines Serializer and Deserializer and redeclares getDescriptor as their single shared method.
 */
package serialization;

import descriptors.SerialDescriptor;

public interface Codec extends Serializer, Deserializer {

    @Override
     SerialDescriptor getDescriptor();
}
