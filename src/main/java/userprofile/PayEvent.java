package userprofile;

/**
 * An EventBus event with a payment result: type is the pay type (2 WeChat Pay), data the result
 * text the payment SDK handed back (empty when the user cancelled).
 */
public class PayEvent {
    public int type;
    public String data;

    public PayEvent(int type, String data) {
        this.type = type;
        this.data = data;
    }
}
