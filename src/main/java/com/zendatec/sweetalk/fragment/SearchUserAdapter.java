/*
 * Binds a list of SearchUserEntity to item_user_list rows that show a name, an avatar and, when
 * the person has a country, a flag. The avatar URLs built from custId are also the keys that
 * release() removes from BitmapCache, so both must build URLs the same way.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.config.ApiUrls;
import app.util.ScreenUtils;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.entities.SearchUserEntity;

import java.util.List;

/** The rows of InterestPersonActivity's list: avatar, name and flag of each person (item_user_list). */
public class SearchUserAdapter extends BaseAdapter {
    private final Context context;
    private final List<SearchUserEntity> users;
    /**
     * 40 dp is converted to pixels once per adapter and used for both the avatar's width and its
     * height.
     */
    private final int iconSize = ScreenUtils.dpToPx(40.0f);

    public SearchUserAdapter(Context context, List<SearchUserEntity> users) {
        this.context = context;
        this.users = users;
    }

    /** Frees the avatars held in memory: all of them when the system is low on memory, else this list's. */
    public void release(boolean all) {
        // With all set, the whole memory cache is cleared, not just this list's avatars.
        if (all) {
            cache.BitmapCache.getInstance().clearMemory();
            return;
        }
        // This removes the avatar of each person in the list by the same URL that getView loads it
        // from. Flag images are not removed.
        for (int i = 0; i < getCount(); i++) {
            cache.BitmapCache.getInstance().remove(ApiUrls.getAvatarUrl(users.get(i).custId));
        }
    }

    @Override
    public int getCount() {
        // A null list counts as 0 rows. getItem, however, still reads the list directly.
        return users == null ? 0 : users.size();
    }

    @Override
    public SearchUserEntity getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every view in it must be set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_list, parent, false);
        }
        SearchUserEntity user = getItem(position);
        ((TextView) convertView.findViewById(R.id.nameTV)).setText(user.custName);
        MaskImageView avatar = convertView.findViewById(R.id.avatarIV);
        avatar.loadUrlSizedFlag(ApiUrls.getAvatarUrl(user.custId), iconSize, iconSize, true);
        MaskImageView flag = convertView.findViewById(R.id.countryIV);
        // A countryId of 0 or less hides the flag. GONE is set explicitly so a recycled row does
        // not keep the flag of its last person.
        if (user.countryId > 0) {
            flag.loadUrlSimple(ApiUrls.getFlagUrl("" + user.countryId));
            flag.setVisibility(View.VISIBLE);
        } else {
            flag.setVisibility(View.GONE);
        }
        return convertView;
    }
}
