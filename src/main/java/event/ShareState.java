package event;

/** Which screen the share in progress was started from (9: an article), for whoever reports its result. */
public final class ShareState {
    public static int shareFrom;

    private ShareState() {
    }
}
