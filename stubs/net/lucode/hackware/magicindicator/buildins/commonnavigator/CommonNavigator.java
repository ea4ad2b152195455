package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * Stand-in for MagicIndicator's CommonNavigator (not served): a row of the adapter's title views with
 * its indicator under the selected one. Only the members the app calls.
 */
public class CommonNavigator extends FrameLayout {
    private CommonNavigatorAdapter adapter;
    private LinearLayout titleRow;
    private IPagerIndicator indicator;
    private int selected = -1;

    public CommonNavigator(Context context) {
        super(context);
    }

    /**
     * This only stores the adapter, because titles are laid out in build. So an adapter set after
     * MagicIndicator.setNavigator shows nothing until build runs again, whereas the library's
     * navigator rebuilds when it is given an adapter while attached.
     */
    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
    }

    public CommonNavigatorAdapter getAdapter() {
        return adapter;
    }

    /** Called by MagicIndicator.setNavigator: lays out one title per page and the indicator. */
    public void build() {
        removeAllViews();
        titleRow = new LinearLayout(getContext());
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(titleRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (adapter == null) {
            return;
        }
        for (int i = 0, n = adapter.getCount(); i < n; i++) {
            IPagerTitleView title = adapter.getTitleView(getContext(), i);
            if (title instanceof View) {
                titleRow.addView((View) title, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator instanceof View) {
            addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> moveIndicator(selected));
    }

    public void onPageSelected(int position) {
        if (titleRow == null) {
            return;
        }
        int n = titleRow.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = titleRow.getChildAt(i);
            if (child instanceof IPagerTitleView) {
                if (i == position) {
                    ((IPagerTitleView) child).onSelected(i, n);
                } else {
                    ((IPagerTitleView) child).onDeselected(i, n);
                }
            }
        }
        selected = position;
        moveIndicator(position);
    }

    private void moveIndicator(int position) {
        if (indicator == null || titleRow == null || position < 0 || position >= titleRow.getChildCount()) {
            return;
        }
        View title = titleRow.getChildAt(position);
        indicator.onPositionChanged(title.getLeft(), title.getRight());
    }
}
