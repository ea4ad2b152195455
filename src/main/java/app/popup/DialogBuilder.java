package app.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

/**
 * The app's one confirm dialog: a title (optional), a message, a negative and a positive
 * button. The listener hears 1 for the positive button and 0 for the negative one.
 */
public class DialogBuilder {

    public interface DialogListener {
        void onClick(int which);
    }

    private static final DialogBuilder INSTANCE = new DialogBuilder();

    public static DialogBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the dialog; a null or empty title, negative text or positive text leaves that part
     * out. negColor/posColor colour the button text (0 keeps the theme colour). Nothing is shown
     * over a finishing activity. Returns the dialog, or null when nothing was shown.
     */
    public AlertDialog show(Context context, String title, String message, String negText, int negColor,
                            String posText, int posColor, final DialogListener listener) {
        if (context == null || (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()))) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        if (!TextUtils.isEmpty(negText)) {
            builder.setNegativeButton(negText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(0);
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(posText)) {
            builder.setPositiveButton(posText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(1);
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        if (negColor != 0) {
            Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (b != null) {
                b.setTextColor(negColor);
            }
        }
        if (posColor != 0) {
            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (b != null) {
                b.setTextColor(posColor);
            }
        }
        return dialog;
    }
}
