/*
 * Keeps the moment's text from when the menu was built and copies it through TextUtil when the
 * first menu item is picked.
 */
package com.zendatec.sweetalk.fragment;

import app.util.TextUtil;

import com.zendatec.sweetalk.widget.ActionSheetDialog;

/** MomentFragment's copy menu: its one item copies the moment's text. */
public class CopyItemClickListener implements ActionSheetDialog.OnItemSelectedListener {
    private final MomentFragment fragment;
    private final String text;

    public CopyItemClickListener(MomentFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void onItemSelected(int position) {
        // Skipped when the fragment has no activity, since the clipboard copy needs a context.
        if (position == 0 && fragment.activity != null) {
            TextUtil.copyToClipboard(fragment.activity, text);
        }
    }
}
