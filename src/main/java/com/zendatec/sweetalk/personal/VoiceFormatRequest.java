package com.zendatec.sweetalk.personal;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** Saves the voice format ("wav" or "amr") of the user's spoken audio on the server (customer.setVoiceFormat). */
public class VoiceFormatRequest extends ApiResponse {
    public final String format;

    public VoiceFormatRequest(String format) {
        this.format = format;
        setTag(ApiUrls.getSecondaryTokenUrl() + "method=customer.setVoiceFormat&format=" + format);
    }
}
