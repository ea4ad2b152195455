package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.view.View;

import com.zendatec.sweetalk.personal.PhoneContactsActivity;

/** FindFragment's "mail list" row: opens the phone's address book to find and invite friends. */
public class MailListClickListener implements View.OnClickListener {
    private final FindFragment fragment;

    public MailListClickListener(FindFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            fragment.startActivity(new Intent(fragment.getActivity(), PhoneContactsActivity.class));
        }
    }
}
