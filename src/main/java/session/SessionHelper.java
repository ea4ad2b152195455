package session;

import android.app.Activity;
import android.content.Intent;

import com.zendatec.sweetalk.login.LoginRegisterActivity;

/** Where a signed-out user goes to sign in again: the login/registration entry, as a new task. */
public class SessionHelper {

    public static void startSignIn(Activity activity) {
        Intent intent = new Intent(activity, LoginRegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
