package cn.dreamtobe.kpswitch;

/**
 * Stand-in for the kpswitch library (JKeyboardPanelSwitch, not served): the view that takes the
 * soft keyboard's height.
 */
public interface IPanelHeightTarget {
    void refreshHeight(int panelHeight);

    int getHeight();

    void onKeyboardShowing(boolean showing);
}
