package io.agora.rtc2;

/** Stand-in for Agora RTC's channel media options: the four switches the app sets. */
public class ChannelMediaOptions {
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
}
