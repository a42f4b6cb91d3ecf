/*
 * Stand-in for the wireless messaging API (JSR-120), which no registry serves: a message.
 */
package javax.wireless.messaging;

public interface Message {
}
