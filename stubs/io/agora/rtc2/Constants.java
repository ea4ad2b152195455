package io.agora.rtc2;

/** Stand-in for Agora RTC's constants: the video source type the local-video callback names. */
public class Constants {
    public enum VideoSourceType {
        VIDEO_SOURCE_CAMERA_PRIMARY, VIDEO_SOURCE_CAMERA_SECONDARY, VIDEO_SOURCE_SCREEN_PRIMARY
    }
}
