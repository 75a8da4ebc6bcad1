/*
 * Empty interface with no members, so implementing it adds no obligations.
 */
package encoding;

public interface Decoder {
}
