/*
 * Shows a dialog of the language names in LanguageData.langCodes, sorted. The picked name is
 * looked up back to its code. Depending on source, that code is written to the activity's fromLang
 * or toLang and to the matching setting, and then the flags are redrawn.
 */
package com.zendatec.sweetalk.personal;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.LanguageData;

import java.util.ArrayList;
import java.util.Collections;

/** The language list of the translator's flags: a pick becomes its source or target language (kept in the settings). */
final class TranslateLangPicker {
    /**
     * The private constructor leaves only the static show to call.
     */
    private TranslateLangPicker() {
    }

    static void show(final TranslateActivity activity, final boolean source) {
        LanguageData.load();
        final ArrayList<String> names = new ArrayList<>(LanguageData.langCodes.keySet());
        // Sorting fixes the order, so the which index from the dialog maps through the captured
        // names list back to the right key.
        Collections.sort(names);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.language_select)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = LanguageData.langCodes.get(names.get(which));
                        // A name missing from the map, or a page closed while the dialog was open,
                        // leaves everything unchanged.
                        if (code == null || activity.isActivityDestroyed()) {
                            return;
                        }
                        if (source) {
                            activity.fromLang = code;
                            APP.getCurrentActivity.setFromLang(code);
                        } else {
                            activity.toLang = code;
                            APP.getCurrentActivity.setToLang(code);
                        }
                        // The flags are redrawn after both the field and the setting hold the new
                        // code.
                        activity.updateLangIcons();
                    }
                })
                .show();
    }
}
