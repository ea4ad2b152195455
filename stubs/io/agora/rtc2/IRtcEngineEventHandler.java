package io.agora.rtc2;

/** Stand-in for Agora RTC's event handler: no-op callbacks the app overrides. */
public abstract class IRtcEngineEventHandler {
    public static class ClientRole {
        public static final int CLIENT_ROLE_BROADCASTER = 1;
        public static final int CLIENT_ROLE_AUDIENCE = 2;
    }

    /**
     * Only uid and volume are kept here. Agora's AudioVolumeInfo also carries other fields, such
     * as vad, so code that reads them will not build against this stub.
     */
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    public void onAudioRouteChanged(int routing) {}
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
    public void onError(int err) {}
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onLocalAudioStateChanged(int state, int reason) {}
    public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error) {}
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onRequestToken() {}
    public void onTokenPrivilegeWillExpire(String token) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserMuteAudio(int uid, boolean muted) {}
    public void onUserMuteVideo(int uid, boolean muted) {}
    public void onUserOffline(int uid, int reason) {}
}
