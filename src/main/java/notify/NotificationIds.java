package notify;

/** Ids of the app's status-bar notifications, so a screen can cancel the one it answers. */
public final class NotificationIds {
    /** The notification of a new like or reply to one of the user's moments. */
    public static final int momentNotificationId = 55;

    private NotificationIds() {
    }
}
