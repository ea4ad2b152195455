package notification;

/**
 * Ids of the notifications the app posts, so a screen can cancel the one it shows.
 */
public class NotificationIds {
	/** New follower. */
	public static final int NEW_FANS = 2;
	/** A new like or reply to one of the user's moments. */
	public static final int momentNotificationId = 55;
}
