/*
 * Carries the msg and dialog strings that ApiResponse.parse posts on EventBus for code 2007.
 */
package app.download;

public class MessageEvent {
    public String message;
    public String dialog;

    public MessageEvent(String message, String dialog) {
        this.message = message;
        this.dialog = dialog;
    }
}
