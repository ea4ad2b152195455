package app.valrara;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.moments.MomentsAdapter;

/**
 * What the moments feed adapter asks of its host (MomentsContentFragment): loading indicator,
 * starting a screen, the row whose video is to play, the shared player, mute and delete.
 */
public interface MomentsListener {
    void onShowLoading();

    void onHideLoading();

    void onStartActivity(Intent intent);

    void onPlayHolder(RecyclerView.ViewHolder holder);

    void onReleasePlayer();

    /** Flips the shared mute state; returns the new state. */
    boolean onToggleMute();

    void onDeleteMoment(MomentsAdapter.MomentHolder holder);
}
