package com.zendatec.sweetalk.listener;

/**
 * Implemented by the activity that hosts VedioDynamicFragment: told when a refresh starts (key "refreshing",
 * state 1) and ends (state 0), so it can show or hide its refresh indicator.
 */
public interface RefreshStateListener {
    void onRefreshState(String key, int state);
}
