/*
 * Only dismisses the dialog, whichever button index arrives. The likes in the store and in the
 * list stay as they were.
 */
package com.zendatec.sweetalk.personal;

import android.content.DialogInterface;

/** Not clearing the likes just closes the question. */
public class LikeCustClearCancelListener implements DialogInterface.OnClickListener {
    private final LikeCustActivity activity;

    public LikeCustClearCancelListener(LikeCustActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
