package com.zendatec.sweetalk.widget;

import android.content.Context;

/** The older screens' context-menu dialog: its builder is the one DialogBuilder, with dismiss() for the dialog it made. */
public final class CustomDialog {

    private CustomDialog() {
    }

    /** Takes the title and content view; dismiss() closes the dialog create() made. */
    public static class DialogBuilder extends com.zendatec.sweetalk.widget.dialog.DialogBuilder {

        public DialogBuilder(Context context) {
            super(context);
        }

        public void dismiss() {
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }
    }
}
