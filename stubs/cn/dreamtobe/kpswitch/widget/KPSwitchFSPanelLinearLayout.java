package cn.dreamtobe.kpswitch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dreamtobe.kpswitch.IPanelHeightTarget;

/**
 * Stand-in for the kpswitch library's full-screen panel layout (not served): a LinearLayout that
 * takes the last soft-keyboard height as its own height.
 */
public class KPSwitchFSPanelLinearLayout extends LinearLayout implements IPanelHeightTarget {

    public KPSwitchFSPanelLinearLayout(Context context) {
        super(context);
    }

    public KPSwitchFSPanelLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refreshHeight(int panelHeight) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && panelHeight > 0 && lp.height != panelHeight) {
            lp.height = panelHeight;
            requestLayout();
        }
    }

    @Override
    public void onKeyboardShowing(boolean showing) {
    }
}
