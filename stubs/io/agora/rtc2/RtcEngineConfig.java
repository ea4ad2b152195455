package io.agora.rtc2;

import android.content.Context;

/** Stand-in for Agora RTC's engine configuration (io.agora.rtc2.RtcEngineConfig): the fields the app sets. */
public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public int mAreaCode = AreaCode.AREA_CODE_GLOB;
    public IRtcEngineEventHandler mEventHandler;

    public static class AreaCode {
        public static final int AREA_CODE_CN = 1;
        public static final int AREA_CODE_NA = 2;
        public static final int AREA_CODE_EU = 4;
        public static final int AREA_CODE_AS = 8;
        public static final int AREA_CODE_JP = 16;
        public static final int AREA_CODE_IN = 32;
        public static final int AREA_CODE_GLOB = 0xFFFFFFFF;
    }
}
