package com.zendatec.sweetalk.personal;

import com.alvotor.ui.SwitchView;

/** The voice format switch: on asks for "wav", off for "amr"; the switch moves once the server took it. */
public class VoiceSwitchListener implements SwitchView.OnStateChangedListener {
    private final VoiceFormatActivity activity;

    public VoiceSwitchListener(VoiceFormatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOpened(SwitchView view) {
        activity.updateVoiceFormat("wav");
    }

    @Override
    public void onClosed(SwitchView view) {
        activity.updateVoiceFormat("amr");
    }
}
