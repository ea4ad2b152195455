package com.zendatec.sweetalk.callback;

/**
 * Implemented by the activity that hosts the older tab fragments: a tab reports one of its counts
 * (e.g. "find_num", new friend requests) so the host can show it on the tab.
 */
public interface StatsListener {
    void onCountChanged(String key, int count);
}
