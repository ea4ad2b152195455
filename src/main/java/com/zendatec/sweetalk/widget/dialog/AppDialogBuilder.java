package com.zendatec.sweetalk.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The older screens' message dialog with a positive and a negative button (on the platform AlertDialog). */
public class AppDialogBuilder {
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;

    public AppDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AppDialogBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public AppDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    public AppDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    /** Makes the dialog (not yet shown). */
    public AlertDialog build() {
        dialog = builder.create();
        return dialog;
    }

    /** The dialog build() made. */
    public AlertDialog getDialog() {
        return dialog;
    }
}
