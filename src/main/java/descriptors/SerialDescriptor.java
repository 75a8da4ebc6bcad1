/*
 * Empty interface: it declares no members, so implementers need no methods.
 */
package descriptors;

public interface SerialDescriptor {
}
