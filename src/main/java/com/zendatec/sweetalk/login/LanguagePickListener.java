package com.zendatec.sweetalk.login;

import android.app.Activity;
import android.content.Intent;

import com.zendatec.sweetalk.personal.MultiSelectDictionaryActivity;

/**
 * Opens the language picker (up to three languages); the codes picked, comma-separated, reach the
 * screen as the result of its request code under "key".
 */
public abstract class LanguagePickListener extends DictionaryPickListener {

    protected LanguagePickListener(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    @Override
    protected Intent pickerIntent() {
        Intent intent = new Intent(activity, MultiSelectDictionaryActivity.class);
        intent.putExtra("is_return_data", true);
        intent.putExtra("select_count", 3);
        intent.putExtra("dictionary_type", "language");
        intent.putExtra("field_name", "language");
        intent.putExtra("code", code);
        return intent;
    }

    /** The result intent the screen reads. */
    protected Intent resultOf(userprofile.ProfileItem item) {
        return new Intent().putExtra("key", item.name);
    }
}
