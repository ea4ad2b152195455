package com.alvotor.translation;

import android.view.TextureView;

/** A remote call participant's video view and its state, kept by CallTranslation. */
public class ViewState {
    public int viewId;
    public boolean selected;
    public boolean enabled;
    public TextureView view;
}
