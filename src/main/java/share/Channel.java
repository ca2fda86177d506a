/*
 * A share or purchase channel that reports a display name.
 */
package share;

public interface Channel {
    String getName();
}
