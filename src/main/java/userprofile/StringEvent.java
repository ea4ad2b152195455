package userprofile;

/**
 * An EventBus event carrying a text: type says what it is (e.g. 18 the image captcha answer,
 * 19 a dialog text, 1..17 a profile field), value is the text.
 */
public class StringEvent {
    public int type;
    public String value;

    public StringEvent(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
