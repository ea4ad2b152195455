/*
 * Callback interface for a call session with translation. It reports per-uid audio and video
 * events, mute, volume and network quality, errors, token expiry, audio route changes and
 * translation text, given either as a string or as a string map. getVideoSize is the only member
 * that returns a value, an int array for a uid.
 */
package com.alvotor.translation;

import android.view.View;

import java.util.Map;

public interface CallTranslationListener {
    void firstRemoteAudioFrameOfUid(int uid);

    void didOccurError(int error);

    void muteAudio(int uid, boolean value);

    void speakerVolume(int uid, int volume);

    void translating(String command, String data, double tta, boolean ispcm);

    void tokenPrivilegeWillExpire(String token);

    void networkQuality(int uid, int txQuality, int rxQuality);

    void translation(String command, String data, double tta, boolean ispcm);

    int[] getVideoSize(int uid);

    void didOfflineOfUid(int uid);

    void firstRemoteVideoDecodedOfUid(int uid, View view);

    void firstLocalVideoDecoded(View view);

    void didAudioRouteChanged(int audioRouting);

    void callRequestToken();

    void muteVideo(int uid, boolean value);

    void didJoinChannel(String channel, int uid);

    void translating(String command, Map<String, String> data, double tta, boolean ispcm);

    void translation(String command, Map<String, String> data, double tta, boolean ispcm);
}
