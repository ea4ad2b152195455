package com.alvivan.voiceengine.mgr;

import android.content.Context;

/**
 * Stand-in for the Alvivan voice engine's manager (com.alvivan, not served): there is no engine to
 * start, so Init does nothing; the calls themselves run on the Agora stand-in (LiveCallView).
 */
public final class AlviVanManager {

    private AlviVanManager() {
    }

    public static void Init(Context appContext) {
    }
}
