package com.zendatec.sweetalk.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cache.BitmapCache;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;

/**
 * MomentFragment's rows: author, text, time and up to four pictures of each moment (item_moment_old, filled as
 * MomentsAdapter fills its rows).
 */
public class MomentListAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<MomentsEntity> moments;

    /** The rows ask nothing of the fragment, so the callback is not kept. */
    public MomentListAdapter(Activity activity, ArrayList<MomentsEntity> moments, MomentFragment.MomentCallback callback) {
        this.activity = activity;
        this.moments = moments;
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
        MomentsEntity m = moments.get(position);
        MomentsAdapter.bindRow(activity, convertView, m, m.files == null ? 0 : Math.min(4, m.files.size()));
        return convertView;
    }
}
