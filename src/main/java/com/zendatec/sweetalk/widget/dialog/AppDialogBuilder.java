package com.zendatec.sweetalk.widget.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** The older screens' message dialog with a positive and a negative button: a DialogBuilder whose build() makes the dialog. */
public class AppDialogBuilder extends DialogBuilder {

    public AppDialogBuilder(Context context) {
        super(context);
    }

    /** Makes the dialog (not yet shown); getDialog() gives it back. */
    public AlertDialog build() {
        return create();
    }
}
