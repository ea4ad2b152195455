/*
 * Re-evaluates the profile screen's complete button after every edit of the nickname field,
 * including deletions and pastes.
 */
package com.zendatec.sweetalk.login;

import android.text.Editable;
import android.text.TextWatcher;

/** The nickname field of the profile screen: the complete button follows the input. */
public class NameTextWatcher implements TextWatcher {
    private final RegisterMeInfoActivity activity;

    public NameTextWatcher(RegisterMeInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Calls through the static accessor on RegisterMeInfoActivity. The other two callbacks
        // stay empty because only the text as finally edited matters here.
        RegisterMeInfoActivity.accessUpdateCompleteButton(activity, true);
    }
}
