package com.zendatec.sweetalk.entities;

import app.download.ApiResponse;

/** The outcome of a wallet change (binding an account, the pay password, a cash-out): the reply's code and message. */
public class BindResult {
    public int code;
    public String message;

    /** The outcome of this reply; null when nothing was answered. */
    public static BindResult of(ApiResponse response) {
        if (response == null || response.code == 0) {
            return null;
        }
        BindResult r = new BindResult();
        r.code = response.code;
        r.message = response.dialog != null && !response.dialog.isEmpty() ? response.dialog : response.msg;
        return r;
    }
}
