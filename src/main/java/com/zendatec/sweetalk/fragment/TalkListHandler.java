/*
 * Carries TalkListFragment's UI updates onto the main thread, switching on msg.what: it shows or
 * hides the connection banner, asks the fragment to reload, or binds the loaded topMsgs to the
 * list and recounts the unread.
 */
package com.zendatec.sweetalk.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.zendatec.sweetalk.R;

import java.lang.ref.WeakReference;

/**
 * TalkListFragment's main-thread handler: 1 the IM connection status changed (arg1 0 = connected), 2 reload the
 * list, 3 the list was loaded: show it and count the unread.
 */
public class TalkListHandler extends Handler {
    /**
     * Held weakly so queued messages don't keep a closed fragment alive; messages that arrive
     * after it is collected are dropped.
     */
    private final WeakReference<TalkListFragment> fragmentRef;

    public TalkListHandler(TalkListFragment fragment) {
        super(Looper.getMainLooper());
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        TalkListFragment f = fragmentRef.get();
        if (f == null) {
            return;
        }
        switch (msg.what) {
            case 1:
                if (f.connStatusView != null) {
                    // arg1 0 hides the banner; any other value shows the connecting text.
                    if (msg.arg1 == 0) {
                        f.connStatusView.setVisibility(View.GONE);
                    } else {
                        f.connStatusView.setText(R.string.connecting);
                        f.connStatusView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                f.reloadTalkList();
                break;
            case 3:
                // Skipped when the fragment has no activity or list view to show the data in.
                if (f.activity == null || f.talkList == null) {
                    return;
                }
                // The adapter is built on the first load only; later loads hand it the refreshed
                // list.
                if (f.talkAdapter == null) {
                    f.talkAdapter = new TalkAdapter(f.activity, f.topMsgs);
                    f.talkList.setAdapter(f.talkAdapter);
                } else {
                    f.talkAdapter.setData(f.topMsgs);
                }
                f.updateUnreadCount();
                break;
            default:
                break;
        }
    }
}
