package cn.dreamtobe.kpswitch.util;

import android.view.View;

/**
 * Stand-in for the kpswitch library's KPSwitchConflictUtil (not served): switches between the soft
 * keyboard and a panel (e.g. emoji) that takes its place.
 */
public class KPSwitchConflictUtil {

    public interface SwitchClickListener {
        void onClickSwitch(View v, boolean switchToPanel);
    }

    public static class SubPanelAndTrigger {
        final View subPanelView;
        final View triggerView;

        public SubPanelAndTrigger(View subPanelView, View triggerView) {
            this.subPanelView = subPanelView;
            this.triggerView = triggerView;
        }
    }

    public static void attach(final View panelLayout, final View focusView, final SwitchClickListener listener,
                              SubPanelAndTrigger... subPanelAndTriggers) {
        for (final SubPanelAndTrigger pt : subPanelAndTriggers) {
            pt.triggerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean toPanel;
                    if (panelLayout.getVisibility() == View.VISIBLE && pt.subPanelView.getVisibility() == View.VISIBLE) {
                        showKeyboard(panelLayout, focusView);
                        toPanel = false;
                    } else {
                        showPanel(panelLayout);
                        // Other sub-panels bound to the same panel keep their visibility here,
                        // whereas the library hides every other bound sub-panel when one is shown.
                        pt.subPanelView.setVisibility(View.VISIBLE);
                        toPanel = true;
                    }
                    if (listener != null) listener.onClickSwitch(v, toPanel);
                }
            });
        }
    }

    public static void showPanel(View panelLayout) {
        if (panelLayout.getContext() != null) {
            View focus = panelLayout.getRootView().findFocus();
            if (focus != null) KeyboardUtil.hideKeyboard(focus);
        }
        panelLayout.setVisibility(View.VISIBLE);
    }

    public static void showKeyboard(View panelLayout, View focusView) {
        panelLayout.setVisibility(View.GONE);
        KeyboardUtil.showKeyboard(focusView);
    }

    public static void hidePanelAndKeyboard(View panelLayout) {
        View focus = panelLayout.getRootView().findFocus();
        if (focus != null) KeyboardUtil.hideKeyboard(focus);
        panelLayout.setVisibility(View.GONE);
    }
}
