/*
 * The result text is split on ';' and each part is cut at its first '='. One pair of enclosing
 * braces is stripped from each value. For example, "resultStatus={9000};result={};memo={x}" gives
 * resultStatus "9000" and result "", and memo is ignored.
 */
package payment;

import android.text.TextUtils;

/**
 * The text the Alipay payment returns, "resultStatus={9000};result={...};memo={...}", split into
 * its parts; resultStatus and result are kept (a missing part is "").
 */
public class PayResult {
    private String resultStatus = "";
    private String result = "";

    public PayResult(String raw) {
        // A null or empty text leaves both fields as "".
        if (TextUtils.isEmpty(raw)) {
            return;
        }
        for (String part : raw.split(";")) {
            int eq = part.indexOf('=');
            // A part without '=' is skipped.
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            // The braces are stripped only when both are present, so "{9000" stays as it is.
            if (value.startsWith("{") && value.endsWith("}")) {
                value = value.substring(1, value.length() - 1);
            }
            // If a key repeats, the last value wins.
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
