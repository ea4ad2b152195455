/*
 * Click handler that starts TranslateActivity from its FindFragment, using the fragment's host
 * activity as the Intent context.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.view.View;

import com.zendatec.sweetalk.personal.TranslateActivity;

/** FindFragment's "translate" row: opens the text translator. */
public class TranslateClickListener implements View.OnClickListener {
    private final FindFragment fragment;

    public TranslateClickListener(FindFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A detached fragment has no activity, so clicks then are ignored rather than building an
        // Intent without a context.
        if (fragment.getActivity() != null) {
            fragment.startActivity(new Intent(fragment.getActivity(), TranslateActivity.class));
        }
    }
}
