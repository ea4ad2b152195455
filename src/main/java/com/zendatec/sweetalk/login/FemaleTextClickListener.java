package com.zendatec.sweetalk.login;

/** The female label of the profile screen. */
public class FemaleTextClickListener extends SexSelectListener {

    public FemaleTextClickListener(RegisterMeInfoActivity activity) {
        super(activity, false);
    }
}
