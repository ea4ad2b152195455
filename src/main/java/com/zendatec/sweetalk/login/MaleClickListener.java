package com.zendatec.sweetalk.login;

/** The male icon of the profile screen. */
public class MaleClickListener extends SexSelectListener {

    public MaleClickListener(RegisterMeInfoActivity activity) {
        super(activity, true);
    }
}
