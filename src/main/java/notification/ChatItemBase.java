/*
 * Common chat item fields: a direction constant and a timestamp.
 */
package notification;

public abstract class ChatItemBase {

	public static final int TYPE_OUTGOING = 1;
	public static final int TYPE_INCOMING = 2;

	public int timestamp;
	public int messageType;
}
