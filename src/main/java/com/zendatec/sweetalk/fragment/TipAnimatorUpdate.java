package com.zendatec.sweetalk.fragment;

/** Moves Home2Fragment's search-result tip to each animated bottom margin. */
public class TipAnimatorUpdate extends TipAnimatorUpdateListener {

    public TipAnimatorUpdate(Home2Fragment fragment) {
        super(fragment.searchResultTipLayout);
    }
}
