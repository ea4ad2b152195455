/*
 * Opens DictionaryActivity as a country picker tagged with the screen's countryRequestCode. The
 * pick is fed back through RegisterMeInfoActivity.onActivityResult as if the picker had returned a
 * result.
 */
package com.zendatec.sweetalk.login;

import android.app.Activity;
import android.content.Intent;

import com.zendatec.sweetalk.personal.DictionaryActivity;
import com.zendatec.sweetalk.personal.GetDictionaryInvokeItem;

import java.util.ArrayList;

import userprofile.ProfileItem;

/** The country row of the profile screen: picks a country and hands it back as the result under "value". */
public class CountryClickListener extends DictionaryPickListener {
    /**
     * A typed reference for calling the screen's result handler; the base class holds only an
     * Activity.
     */
    private final RegisterMeInfoActivity screen;

    public CountryClickListener(RegisterMeInfoActivity activity) {
        super(activity, activity.countryRequestCode);
        screen = activity;
    }

    @Override
    protected Intent pickerIntent() {
        Intent intent = new Intent(activity, DictionaryActivity.class);
        intent.putExtra("type", "country");
        intent.putExtra("code", code);
        return intent;
    }

    @Override
    protected void onPicked(ProfileItem item) {
        // The pick becomes a one-item Dictionary list, with its id from item.name and its name
        // from item.value, sent under "value" with RESULT_OK.
        GetDictionaryInvokeItem.Dictionary d = new GetDictionaryInvokeItem.Dictionary();
        d.id = item.name;
        d.name = item.value;
        ArrayList<GetDictionaryInvokeItem.Dictionary> list = new ArrayList<GetDictionaryInvokeItem.Dictionary>();
        list.add(d);
        screen.onActivityResult(code, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("value", list));
    }
}
