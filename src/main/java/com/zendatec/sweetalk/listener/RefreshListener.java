package com.zendatec.sweetalk.listener;

/**
 * Implemented by an activity that hosts one of the older moments or pictures fragments: the
 * fragment reports its state to the host, e.g. ("refreshing", 1) when a load starts and
 * ("refreshing", 0) when it ends, or a red-dot count such as ("moment_num", n).
 */
public interface RefreshListener {
    void onFragmentEvent(String event, int value);
}
