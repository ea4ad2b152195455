// Stand-in for the Sina Weibo SDK's sign-in handler (com.sina.weibo.sdk.auth.sso), which is not served here; sign-in
// services are not rebuilt. No Weibo app can be reached, so no sign-in result ever arrives for it to take.
package com.sina.weibo.sdk.auth.sso;

import android.content.Intent;

public class SsoHandler {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
