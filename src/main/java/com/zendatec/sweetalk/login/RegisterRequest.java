package com.zendatec.sweetalk.login;

import android.os.Build;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * Company sign-up by e-mail and password (register.emailRegister, posted). data is the new user,
 * signed in (cust_id, display_id, token) as register.register answers.
 */
public class RegisterRequest extends ApiResponse {
    public String custId;
    public String displayId;
    public String token;

    public RegisterRequest(String email, String password) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "register.emailRegister");
        params.put("email", email);
        params.put("password", password);
        params.put("register_from", "2");
        params.put("platform", Build.BRAND + " " + Build.MODEL);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getDefaultIndexUrl());
    }

    /** Whether a cached reply may answer this request (a registration never is). */
    public void setCacheEnabled(boolean enabled) {
        setUseCache(enabled);
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null || json.getObject("data") == null) {
            return;
        }
        custId = json.getObject("data").getString("cust_id", "");
        displayId = json.getObject("data").getString("display_id", "");
        token = json.getObject("data").getString("token", "");
    }
}
