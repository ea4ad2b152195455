package com.zendatec.sweetalk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * A list of actions to pick one from (e.g. take a photo, pick an image, copy). The picked row's
 * position goes to the listener; cancelling reports nothing.
 */
public class ActionSheetDialog {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /** titleResId: a string shown above the rows, or -1 for none. */
    public static AlertDialog show(Context context, int titleResId, List<String> items,
                                   final OnItemSelectedListener listener) {
        if (context == null || items == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleResId > 0) {
            builder.setTitle(titleResId);
        }
        builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemSelected(which);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.show();
    }
}
