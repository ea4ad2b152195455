// Stand-in for the app's own servers (stubs/server): a refused API call, answered as the envelope with a non-2000 code.
package server;

/** code with msg.str and msg.dialog (dialog = str when not given). */
public class ApiException extends Exception {
    public final int code;
    public final String str;
    public final String dialog;

    public ApiException(int code, String str) {
        this(code, str, str);
    }

    public ApiException(int code, String str, String dialog) {
        super(code + " " + str);
        this.code = code;
        this.str = str == null ? "" : str;
        this.dialog = dialog == null ? "" : dialog;
    }
}
