package com.alvivan.voiceengine.mgr;

import android.content.Context;

/**
 * Stand-in for the Alvivan voice engine's manager (com.alvivan, not served): Init keeps the
 * application context; the calls themselves run on the Agora stand-in (LiveCallView).
 */
public final class AlviVanManager {

    private static Context context;

    private AlviVanManager() {
    }

    public static void Init(Context appContext) {
        context = appContext;
    }
}
