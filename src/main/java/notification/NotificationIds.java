package notification;

/**
 * Ids of the notifications the app posts, so a screen can cancel the one it shows.
 */
public class NotificationIds {
	/** New chat message (NotificationHelper.postNotification). */
	public static final int NEW_MESSAGE = 1;
	/** New follower. */
	public static final int NEW_FANS = 2;
}
