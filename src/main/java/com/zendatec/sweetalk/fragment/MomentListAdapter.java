package com.zendatec.sweetalk.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.config.ApiUrls;

import cache.BitmapCache;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * MomentFragment's rows: author, text, time and up to four pictures of each moment (item_moment_old).
 */
public class MomentListAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<MomentsEntity> moments;
    final MomentFragment.MomentCallback callback;

    public MomentListAdapter(Activity activity, ArrayList<MomentsEntity> moments, MomentFragment.MomentCallback callback) {
        this.activity = activity;
        this.moments = moments;
        this.callback = callback;
    }

    public MomentsEntity getMoment(int index) {
        return index >= 0 && index < moments.size() ? moments.get(index) : null;
    }

    public void removeMoment(MomentsEntity moment) {
        if (moments.remove(moment)) {
            notifyDataSetChanged();
        }
    }

    /** Frees the pictures held in memory; all of them when the system is low on memory. */
    public void clearCache(boolean all) {
        if (all) {
            BitmapCache.getInstance().clearMemory();
        } else {
            for (MomentsEntity m : moments) {
                if (m.files != null) {
                    for (int i = 0; i < m.files.size(); i++) {
                        BitmapCache.getInstance().remove(m.files.get(i).label);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return moments.size();
    }

    @Override
    public MomentsEntity getItem(int position) {
        return moments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list's footer row can come back as the view to reuse; only a moment row is reused.
        if (convertView == null || convertView.findViewById(R.id.nameTV) == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_moment_old, parent, false);
            convertView.findViewById(R.id.voiceLL).setVisibility(View.GONE);
            convertView.findViewById(R.id.moreIV).setVisibility(View.GONE);
            convertView.findViewById(R.id.shareIV).setVisibility(View.GONE);
        }
        final MomentsEntity m = moments.get(position);
        ((TextView) convertView.findViewById(R.id.nameTV)).setText(m.custName);
        TextView content = convertView.findViewById(R.id.contentTV);
        content.setText(m.content);
        content.setVisibility(m.content == null || m.content.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.timeTV)).setText(m.creationDate > 0
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(m.creationDate * 1000L)) : "");
        int icon = ApiUrls.getIconSize();
        ((MaskImageView) convertView.findViewById(R.id.avatarIV)).loadUrlSizedFlag(ApiUrls.getAvatarUrl(m.custId), icon, icon, true);
        int[] ids = {R.id.pic1IV, R.id.pic2IV, R.id.pic3IV, R.id.pic4IV};
        int count = m.files == null ? 0 : Math.min(4, m.files.size());
        convertView.findViewById(R.id.mediaLL).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        int width = activity.getResources().getDisplayMetrics().widthPixels / Math.max(1, Math.min(count, 2));
        for (int i = 0; i < ids.length; i++) {
            MaskImageView pic = convertView.findViewById(ids[i]);
            if (i < count) {
                pic.setVisibility(View.VISIBLE);
                pic.loadUrlSized(m.files.get(i).label, width, width);
            } else {
                pic.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}
