package com.zendatec.sweetalk.activity;

import android.content.Context;

/**
 * The signed-in session of this install. Signing out here is local: the session ended on the
 * server already (another device signed in), so the saved login is forgotten without a server call.
 */
public class SessionManager {

    public SessionManager(Context context) {
    }

    public void logout(Context context) {
        APP.getInstance().clearLoginData();
    }
}
