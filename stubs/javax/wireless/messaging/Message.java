/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * the game calls. MicroEmulator opens no sms:// connection, so every send fails before these are used.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
