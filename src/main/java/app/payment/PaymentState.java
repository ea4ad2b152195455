/*
 * Holds the state of one payment step in public mutable fields: a PaymentConfig, display text, a
 * numeric code and five flags. The getters and setters only read and write those fields without
 * checks, so callers can also write the fields directly.
 */
package app.payment;

import checkout.PaymentConfig;

public class PaymentState {
    public PaymentConfig config;
    public String title;
    public String message;
    /**
     * Until a setter runs, code is 0, the flags are false, and config, title and message are null.
     */
    public int code;
    /**
     * The five flags are stored independently, and nothing here keeps them consistent; for
     * example, finished can be true while enabled is false.
     */
    public boolean enabled;
    public boolean verified;
    public boolean dismissed;
    public boolean required;
    public boolean finished;

    public PaymentConfig getConfig() {
        return config;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setConfig(PaymentConfig config) {
        this.config = config;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
