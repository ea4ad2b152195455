package com.zendatec.sweetalk.widget.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * The older screens' dialog builder: the platform's alert dialog builder that also takes a content
 * view and remembers the dialog it created, so a listener can close it.
 */
public class DialogBuilder extends AlertDialog.Builder {
    private AlertDialog dialog;

    public DialogBuilder(Context context) {
        super(context);
    }

    public DialogBuilder setContentView(View view) {
        setView(view);
        return this;
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        return dialog;
    }

    /** The dialog create() made; null before. */
    public AlertDialog getDialog() {
        return dialog;
    }
}
