package pay;

import android.app.Activity;
import android.content.Intent;

import com.zendatec.sweetalk.common.PayTipDialogActivity;

/**
 * Opens the tip panel for a moment (PayTipDialogActivity). A tip that the server accepts comes back
 * on the EventBus as PacketType(code, 1); the payment itself is the panel's and the server's.
 */
public final class PayTipHelper {
    private PayTipHelper() {
    }

    public static void showPayTip(Activity activity, int code, String toCustId, String infoKey, int expressionId) {
        Intent intent = new Intent(activity, PayTipDialogActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("to_cust_id", toCustId);
        intent.putExtra("info_key", infoKey);
        intent.putExtra("expression_id", expressionId);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
