package com.zendatec.sweetalk.personal;

import com.zendatec.sweetalk.fragment.TipAnimatorUpdateListener;

/** Moves the result bar by its bottom margin as the slide animation runs. */
public class TranslateTipUpdateListener extends TipAnimatorUpdateListener {
    public TranslateTipUpdateListener(TranslateActivity activity) {
        super(activity.resultTipLayout);
    }
}
