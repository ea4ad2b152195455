package com.zendatec.sweetalk.login;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** Asks the server to mail a password reset to the account of this e-mail address (login.sendEmailPassword). */
public class ForgotEmailRequest extends ApiResponse {

    public ForgotEmailRequest(String email) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "login.sendEmailPassword");
        params.put("email", email);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getDefaultIndexUrl());
    }
}
