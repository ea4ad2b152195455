package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * Stand-in for MagicIndicator's CommonNavigatorAdapter (not served): the count, a title view per
 * page and the indicator that CommonNavigator shows.
 */
public abstract class CommonNavigatorAdapter {
    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
