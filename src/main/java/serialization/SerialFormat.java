/*
 * Empty interface with no members, so implementing it adds no obligations.
 */
package serialization;

public interface SerialFormat {
}
