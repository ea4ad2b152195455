package com.zendatec.sweetalk.login;

/** The female icon of the profile screen. */
public class FemaleClickListener extends SexSelectListener {

    public FemaleClickListener(RegisterMeInfoActivity activity) {
        super(activity, false);
    }
}
