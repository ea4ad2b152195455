package account;

import android.app.Activity;
import android.content.Intent;

import com.zendatec.sweetalk.login.LoginRegisterActivity;

/**
 * After the session ends (sign out, account deleted): open the login screen on top of a cleared
 * back stack, as MainActivity does for a signed-out start.
 */
public class SignOutHelper {

    public static void onSignedOut(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(activity, LoginRegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
