package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zendatec.sweetalk.activity.TabmenuPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment pager adapter for the tab screens: the pages of TabmenuPagerAdapter plus one title a page.
 */
public class TabPagerAdapter extends TabmenuPagerAdapter {

    private final List<String> titles;

    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, List<String> titles) {
        super(fm, fragments);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (titles == null || position < 0 || position >= titles.size()) {
            return null;
        }
        return titles.get(position);
    }
}
