package io.agora.rtc2.audio;

/** Stand-in for Agora RTC's audio frame parameters (sample rate, channels, mode, samples per call). */
public class AudioParams {
    public int sampleRate, channel, mode, samplesPerCall;

    public AudioParams(int sampleRate, int channel, int mode, int samplesPerCall) {
        this.sampleRate = sampleRate; this.channel = channel; this.mode = mode; this.samplesPerCall = samplesPerCall;
    }
}
