/*
 * Wraps a Dialog holding a progress layout. Each method posts its work to the activity's UI
 * thread, so callers on any thread can show, dismiss or cancel it.
 */
package app.progress;

import android.app.Activity;
import android.app.Dialog;

import com.cardinalcommerce.cardinalmobilesdk.R;

public class ProgressDialogHelper {

    public final Dialog dialog;
    public final Activity activity;

    public ProgressDialogHelper(Activity context, String message) {
        this.activity = context;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.progress_view_2);
    }

    public void show2() {
        activity.runOnUiThread(() -> dialog.show());
    }

    public void dismiss2() {
        activity.runOnUiThread(() -> {
            // The isShowing check turns a repeated dismiss2 into a no-op.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    public void cancel2() {
        activity.runOnUiThread(() -> dialog.cancel());
    }
}
