package com.zendatec.sweetalk.login;

/** The male label of the profile screen. */
public class MaleTextClickListener extends SexSelectListener {

    public MaleTextClickListener(RegisterMeInfoActivity activity) {
        super(activity, true);
    }
}
