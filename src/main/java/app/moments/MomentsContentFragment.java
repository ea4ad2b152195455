/*
 * Shows a paged list of moments in a RecyclerView and plays the video or picture row nearest the
 * screen middle through the app-wide player from APP. The first load waits until the view exists
 * and the page is visible. For categoryId "2" it first shows locally stored moments and a cached
 * first-page response, then asks the server; other categories go straight to the server.
 * requestMoments pages through results with pageIndex and lastEntityId, guarded by the loading
 * flag, and its callback replaces or appends the adapter's rows. Scroll listeners drive both
 * playback choice and load-more, EventBus events patch or redraw rows, and lifecycle and
 * visibility hooks pause, resume and tear down playback.
 */
package app.moments;

import cache.CacheManager2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.valrara.MomentTag;
import app.valrara.MomentsListRequest;
import app.valrara.MomentsListener;
import app.callback.RequestCallback;
import app.popup.BaseFragment;
import app.popup.DialogBuilder;
import app.util.ScreenUtils;
import app.util.FileUtils2;
import app.video.DualVideoPlayer;

import com.alvotor.json.JsonBuilder;
import com.alvotor.json.JsonArray;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.kaopiz.kprogresshud.KProgressHUD;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import userprofile.MomentsRecord;
import userprofile.PacketType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * State is kept in public fields, and the static accessors near the end read and write the same
 * fields for the anonymous request and scroll callbacks.
 */
public class MomentsContentFragment extends BaseFragment
{
    public RecyclerView recyclerView;
    public MomentsAdapter adapter;
    public View rootView;
    public Activity activity;
    /**
     * Read from the "fragment_index" argument. A value of 1 moves the load-more trigger from every
     * scroll step to the moment scrolling settles.
     */
    public int fragmentIndex;
    /**
     * Starts true so the first onResume gets past its early return. onPlayHolder and the scroll
     * listener ignore playback while it is true.
     */
    public boolean paused = true;
    /**
     * After selectHolder runs, at most one of videoHolder and pictureHolder is non-null. Setting
     * one clears the other, and an empty selection clears both.
     */
    public MomentsAdapter.VideoHolder videoHolder;
    public MomentsAdapter.MomentContentHolder headerHolder;
    public MomentsAdapter.LocalAdHolder pictureHolder;
    /**
     * Holds the single moment passed in the "data" argument or the locally stored moments. For
     * categoryId "2", its entries with a positive momentId and an empty infoId are put back at the
     * top of every first page.
     */
    public ArrayList<MomentsEntity> entities = new ArrayList();
    /**
     * Page 1 means the next response replaces the list, and any later page appends. It moves up by
     * one only after a non-empty response, so a failed or empty request asks for the same page
     * again.
     */
    public int pageIndex = 1;
    /**
     * Guards both loadFirstPageCache and requestMoments, so only one load runs at a time. It is
     * cleared again on every callback path.
     */
    public boolean loading = false;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Source of the locally stored moments that the first load reads for categoryId "2".
     */
    public ChatDao momentsStore = new ChatDao();
    public String categoryId = "";
    public String custId = "";
    /**
     * One-shot flag: tryInitialLoad clears it before doing any work, so the first load, including
     * attaching the scroll listeners, happens once.
     */
    public boolean needsInitialLoad = true;
    public boolean picturesOnly = false;
    public boolean videosOnly = false;
    /**
     * Set from setUserVisibleHint. Playback selection, pull-to-refresh and the refresh event all
     * do nothing while it is false.
     */
    public boolean visibleToUser = false;
    /**
     * Set in onCreateView just before tryInitialLoad, so a visibility change that comes first
     * cannot start the load before the views exist.
     */
    public boolean viewReady = false;
    /**
     * Cleared when a response carries no moments, which stops scroll-triggered loads. It is
     * restored only when a non-empty first page arrives.
     */
    public boolean canLoadMore = true;
    public ASWLinearLayoutManager layoutManager;
    /**
     * The object whose identity tags every list request, so onDestroy can cancel them all with
     * cancelTarget.
     */
    public Object requestTag = new Object();
    /**
     * Cursor sent with each request. "0" starts from the top, and after each non-empty response it
     * is set to the infoId picked from that page.
     */
    public String lastEntityId = "0";
    /**
     * Delays the progress HUD. hideLoading and onDestroy remove its pending callbacks.
     */
    public Handler uiHandler = new Handler();
    public KProgressHUD progressHud;
    /**
     * Reads loadingMessage when it runs rather than when it is posted, so the latest message set
     * by onShowLoading is the one shown.
     */
    public Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            showLoading(loadingMessage);
        }
    };
    public String loadingMessage;

    /**
     * Runs the first load once all three gates are open. Both onCreateView and setUserVisibleHint
     * call it, because either one may come last.
     */
    private void tryInitialLoad()
    {
        if ((this.needsInitialLoad == false) ||
                (this.visibleToUser == false) ||
                (this.viewReady == false))
        {
            return;
        }
        // Cleared before the work so that a second caller during this call returns at the gate
        // above.
        this.needsInitialLoad = false;
        // Attaching here rather than in initViews ties the listeners to the one-shot first load,
        // so they are added once.
        this.attachScrollListeners();
        // For categoryId "2", local rows are shown first. An empty store deletes the cached media
        // files, and a non-empty store seeds entities. A null store does neither, and the flow
        // goes on to the cached page.
        if (this.categoryId.equalsIgnoreCase("2") == true)
        {
            this.applyRefreshingState(true);
            ArrayList<MomentsEntity> tempMomentsArray = this.momentsStore.getMoments();
            if ((tempMomentsArray != null) &&
                    (tempMomentsArray.size() == 0))
            {
                this.clearCacheFiles();
            }
            else if ((tempMomentsArray != null) &&
                    (tempMomentsArray.size() > 0))
            {
                this.entities.addAll(tempMomentsArray);
            }
            // loadFirstPageCache ends by calling requestMoments itself, so this branch also
            // reaches the server.
            this.loadFirstPageCache();
        }
        else
        {
            // Cleared so the requestMoments call below is not blocked by an earlier flag.
            this.loading = false;
            if (this.adapter != null)
            {
                this.adapter.replaceMoments(this.entities);
            }
            else
            {
                // Builds the adapter from entities, which holds either the single argument moment
                // or nothing. createAdapter returns without an adapter when no activity is
                // attached.
                this.createAdapter(this.entities);
            }
            // When there are rows already and an adapter to show them, the footer goes idle
            // instead of the pull spinner. Without rows, or when the adapter could not be built,
            // the spinner is shown while the request runs.
            if ((this.entities != null) &&
                    (this.entities.size() > 0))
            {
                if (this.adapter != null)
                {
                    this.adapter.setFooterIdle();
                }
                else
                {
                    this.applyRefreshingState(true);
                }
            }
            else
            {
                this.applyRefreshingState(true);
            }
            this.requestMoments();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only an Activity context is kept, and every later use of activity depends on it.
        this.attachActivity(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    /**
     * A null activity counts as destroyed, which is the case before onAttach and after onDetach
     * clears it.
     */
    private boolean isHostActivityDestroyed()
    {
        if (this.activity == null)
        {
            return true;
        }
        return this.activity.isDestroyed();
    }

    /**
     * This does nothing when custId is set, so a single user's list never turns on
     * pull-to-refresh. Turning refreshing on is skipped when swipeRefresh.isRefreshing() returns true.
     * Turning it off always goes through.
     */
    private void applyRefreshingState(boolean isRefreshing)
    {
        if (TextUtils.isEmpty(this.custId) == false)
        {
            return;
        }
        if (this.swipeRefresh != null)
        {
            // initViews starts the layout disabled, so the first call here is what turns
            // pull-to-refresh on for lists that are not tied to a custId.
            this.swipeRefresh.setEnabled(true);
            if (isRefreshing == true)
            {
                if (this.swipeRefresh.isRefreshing() == false)
                {
                    this.swipeRefresh.setRefreshing(isRefreshing);
                }
            }
            else
            {
                this.swipeRefresh.setRefreshing(isRefreshing);
            }
        }
    }

    /**
     * Pauses the shared player and removes the player views from both current holders, but leaves
     * the holder fields set. Callers that switch holders null the fields themselves.
     */
    private void resetHolders()
    {
        APP.getInstance().getVideoPlayer().pause();
        if (this.pictureHolder != null)
        {
            this.pictureHolder.setLoadState(View.GONE);
            this.pictureHolder.playerContent.removeAllViews();
        }
        if (this.videoHolder != null)
        {
            // Sets the playback state back to visible, undoing the GONE that onRenderStart sets
            // once frames render.
            this.videoHolder.onPlaybackState(View.VISIBLE);
            this.videoHolder.setLoadState(View.GONE);
            this.videoHolder.setTimeVisibility(View.GONE);
            this.videoHolder.playerContent.removeAllViews();
        }
    }

    /**
     * This is the single listener this fragment installs on the app-wide player. selectHolder and
     * onDestroy compare the player's current listener to it by identity to tell whether this
     * fragment owns playback.
     */
    public DualVideoPlayer.PlaybackListener playerListener = new DualVideoPlayer.PlaybackListener() {
        @Override
        public void onBufferingStart()
        {
            // Both holders are checked, because the listener does not know which of the two kinds
            // is playing.
            if (pictureHolder != null)
            {
                pictureHolder.setLoadState(View.VISIBLE);
            }
            if (videoHolder != null)
            {
                videoHolder.setLoadState(View.VISIBLE);
            }
        }

        @Override
        public void onRenderStart()
        {
            if (videoHolder != null)
            {
                // Once the first frame renders, the video holder's playback state is hidden again.
                videoHolder.onPlaybackState(View.GONE);
            }
        }

        @Override
        public void onProgress(int percentage, int currentByte)
        {
            if (null == videoHolder)
            {
                return;
            }
            // Progress goes only to a video holder. A picture holder has no time text to update.
            videoHolder.updateTimeText(percentage, currentByte);
        }

        @Override
        public void onBufferingEnd()
        {
            // Cancels the pending 3-second task from selectHolder, so an indicator queued for slow
            // starts does not appear after buffering has already ended.
            controlsHandler.removeCallbacks(showControlsRunnable);
            if (pictureHolder != null)
            {
                pictureHolder.setLoadState(View.GONE);
            }
            if (videoHolder != null)
            {
                videoHolder.setLoadState(View.GONE);
            }
        }

        @Override
        public void onStop()
        {

        }

        @Override
        public void onStart()
        {

        }

        @Override
        public void onCompletion()
        {

        }

        @Override
        public void onPause()
        {

        }
    };

    /**
     * Runs the delayed indicator that selectHolder queues 3000 ms after each new selection.
     * onBufferingEnd and every new selection remove it first.
     */
    public Handler controlsHandler = new Handler();
    public Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoHolder != null)
            {
                videoHolder.setLoadState(View.VISIBLE);
            }
            if (pictureHolder != null)
            {
                pictureHolder.setLoadState(View.VISIBLE);
            }
        }
    };

    /**
     * Remembered so the dialog's click callback can still reach the row after the dialog returns.
     */
    public MomentsAdapter.MomentHolder deleteTarget;
    /**
     * Set while the delete dialog is up, so a pause and resume of the host in that time leave
     * playback alone. onResume clears it again.
     */
    public boolean suppressResume = false;
    public Handler cleanupHandler = new Handler();

    /**
     * Callbacks the adapter's rows use to reach the fragment for loading UI, navigation, playback,
     * mute and deletion.
     */
    public MomentsListener holderListener = new MomentsListener() {
        @Override
        public void onHideLoading()
        {
            // Also cancels a HUD that is still waiting its 500 ms, so a short operation never
            // shows one.
            hideLoading();
        }

        @Override
        public void onShowLoading()
        {
            // Returns early because the message is read from activity, which may already be gone.
            if ((isDetached() == true) ||
                    (isHostActivityDestroyed() == true))
            {
                return;
            }
            loadingMessage = activity.getString(R.string.loading);
            showLoadingDelayed();
        }

        @Override
        public void onStartActivity(Intent intent)
        {
            startIntent(intent);
        }

        @Override
        public void onPlayHolder(RecyclerView.ViewHolder holder)
        {
            // Rows can ask for playback while the page is hidden or paused, and such requests are
            // dropped.
            if (visibleToUser == false ||
                    paused == true)
            {
                return;
            }
            // The current holders are stripped before the switch. selectHolder then checks
            // ownership and playing state against the cleared views.
            resetHolders();
            selectHolder(holder);
        }

        @Override
        public void onReleasePlayer()
        {
            // Releases the shared player outright, not just the part this fragment uses.
            APP.getInstance().getVideoPlayer().release();
        }

        // The mute state is global in APP.videoMuted and shared by every list. The new
        // value is returned so the caller can update its icon.
        @Override
        public boolean onToggleMute()
        {
            APP.videoMuted = (APP.videoMuted == false);
            APP.getInstance().getVideoPlayer().setMuted(APP.videoMuted);
            return APP.videoMuted;
        }

        @Override
        public void onDeleteMoment(MomentsAdapter.MomentHolder holder)
        {
            suppressResume = true;
            deleteTarget = holder;
            // The dialog takes the activity, the message, a cancel label, the number 0, a delete
            // label and a red colour. The listener acts only on the position it reports.
            DialogBuilder.getInstance().show(activity, null,
                    getString(R.string.delete_confirm),
                    getString(R.string.cancel),
                    0,
                    getString(R.string.delete),
                    ContextCompat.getColor(activity, R.color.RedColor),
                    new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int pos)
                        {
                            // Only position 1 deletes the remembered holder's moment. Any other
                            // position leaves it in place.
                            if (pos == 1)
                            {
                                deleteTarget.deleteMoment();
                            }
                        }
                    });
        }
    };

    /**
     * Makes one holder the active player target. The do/while(false) works as a block that break
     * can leave early. It does nothing for holders other than LocalAdHolder and VideoHolder.
     */
    public final void selectHolder(RecyclerView.ViewHolder holder)
    {
        do
        {
            // Skips the restart when the same holder with the same entity is already playing under
            // this fragment's listener. The cast is reached only after the identity check passes,
            // so it cannot fail.
            if (this.videoHolder == holder &&
                    ((MomentsAdapter.VideoHolder)holder).entity == this.videoHolder.entity &&
                    APP.getInstance().getVideoPlayer().getListener() == this.playerListener &&
                    APP.getInstance().getVideoPlayer().isPlaying() == true)
            {
                break;
            }
            if (this.pictureHolder == holder &&
                    ((MomentsAdapter.LocalAdHolder)holder).entity == this.pictureHolder.entity &&
                    APP.getInstance().getVideoPlayer().getListener() == this.playerListener &&
                    APP.getInstance().getVideoPlayer().isPlaying() == true)
            {
                break;
            }
            // Picture rows play the value of their first file with mode argument 3. entity.files
            // needs at least one element, or get(0) throws.
            if (holder instanceof MomentsAdapter.LocalAdHolder)
            {
                this.resetHolders();
                this.controlsHandler.removeCallbacks(this.showControlsRunnable);
                this.videoHolder = null;
                this.pictureHolder = (MomentsAdapter.LocalAdHolder)holder;
                this.pictureHolder.showSpeaker();
                MomentTag momentTag = this.pictureHolder.entity.files.get(0);
                // Queues the load indicator for 3 seconds later. If buffering ends first,
                // onBufferingEnd cancels it.
                this.controlsHandler.postDelayed(this.showControlsRunnable, 3000);
                APP.getInstance().getVideoPlayer().setListener(this.playerListener);
                // playUrl returns an object that setMuted is chained on, so every new playback
                // picks up the shared APP.videoMuted state.
                APP.getInstance().getVideoPlayer().playUrl(momentTag.value, this.pictureHolder.playerContent, 3, true).setMuted(APP.videoMuted);
                break;
            }
            // Video rows play the label of their second file with mode argument 2, so entity.files
            // needs at least two elements.
            if (holder instanceof MomentsAdapter.VideoHolder)
            {
                this.resetHolders();
                this.controlsHandler.removeCallbacks(this.showControlsRunnable);
                this.pictureHolder = null;
                this.videoHolder = (MomentsAdapter.VideoHolder)holder;
                this.videoHolder.showSpeaker();
                MomentTag momentTag = this.videoHolder.entity.files.get(1);
                this.controlsHandler.postDelayed(this.showControlsRunnable, 3000);
                APP.getInstance().getVideoPlayer().setListener(this.playerListener);
                APP.getInstance().getVideoPlayer().playUrl(momentTag.label, this.videoHolder.playerContent, 2, true).setMuted(APP.videoMuted);
                break;
            }
        } while (false);
    }

    /**
     * Picks the media row to play from the rows on screen. A row that crosses the screen middle
     * wins at once. Otherwise the row whose nearer edge is closest to the middle wins, inside a
     * band from 70 dp below the top to 50 dp above the bottom. Example with 3 px per dp on a 2000
     * px screen: the band is 210 to 1850 and the middle is 1000. A current video at y 1200 that is
     * 600 px tall qualifies with a distance of 200, and a row at y 300 that is 500 px tall ends at
     * 800, also 200 away, so the current video is kept because ties do not replace.
     */
    public final void selectCenteredHolder(boolean isForced)
    {
        if (this.layoutManager == null)
        {
            return;
        }
        int adviceOffscreenDistance = ScreenUtils.dpToPx(60);
        RecyclerView.ViewHolder bestHolder = null;
        // Starts at 60 dp, so when the current holder does not qualify, a new row is chosen only
        // if one of its edges gets within 60 dp of the middle.
        float adviceOffscreenCrossPercent = adviceOffscreenDistance;
        int [] tempLoc = new int[2];
        int holderHeightForAdvice = 0;
        boolean isHolderChosenAdvice = false;
        int adviceOffscreenBottom = (APP.getInstance().getScreenHeight() - ScreenUtils.dpToPx(50));
        int adviceOffscreenTop = ScreenUtils.dpToPx(70);
        int midPoint = APP.getInstance().getScreenHeight() / 2;
        // A forced call skips measuring the current holder. holderHeightForAdvice then stays 0,
        // and the current holder gets no head start.
        if (isForced == false)
        {
            if (this.videoHolder != null)
            {
                this.videoHolder.coverContainer.getLocationOnScreen(tempLoc);
                holderHeightForAdvice = this.videoHolder.coverContainer.getHeight();
            }
            else if (this.pictureHolder != null)
            {
                this.pictureHolder.playerContent.getLocationOnScreen(tempLoc);
                holderHeightForAdvice = this.pictureHolder.playerContent.getHeight();
            }
        }
        if (holderHeightForAdvice != 0)
        {
            // The current holder qualifies if its top or its bottom lies in the half-open band
            // from adviceOffscreenTop to adviceOffscreenBottom.
            if (((tempLoc[1] >= adviceOffscreenTop) && (tempLoc[1] < adviceOffscreenBottom)) ||
                    (((tempLoc[1] + holderHeightForAdvice) >= adviceOffscreenTop) && ((tempLoc[1] + holderHeightForAdvice) < adviceOffscreenBottom)))
            {
                bestHolder = this.videoHolder != null ? this.videoHolder : this.pictureHolder;
                // Distance is measured from the edge facing the middle: the top for a row below
                // the middle, and the bottom for one above it.
                if (tempLoc[1] >= midPoint)
                {
                    adviceOffscreenCrossPercent = Math.abs(tempLoc[1] - midPoint);
                }
                else
                {
                    adviceOffscreenCrossPercent = Math.abs(tempLoc[1] + holderHeightForAdvice - midPoint);
                }
                isHolderChosenAdvice = true;
            }
        }
        int checkedHolderCount;
        int offscreenPercent = 0;
        int tempViewHeight = 0;
        View tempView = null;
        int firstVisiblePos = this.layoutManager.findFirstVisibleItemPosition();
        // This holds the number of visible rows minus one and is used as the last child index. For
        // example, visible positions 4 to 7 give 3, and the loop checks children 0 to 3.
        int lastVisiblePos = this.layoutManager.findLastVisibleItemPosition() - firstVisiblePos;
        // Counts the visible media rows. Each non-media child subtracts one, so a screen of text
        // rows alone ends at 0 and stops playback below.
        int availableCount = lastVisiblePos + 1;
        for (checkedHolderCount = 0; checkedHolderCount <= lastVisiblePos; checkedHolderCount ++)
        {
            tempView = this.layoutManager.getChildAt(checkedHolderCount);
            if (tempView == null)
            {
                continue;
            }
            if (tempView.getTag() instanceof MomentsAdapter.VideoHolder)
            {
                MomentsAdapter.VideoHolder holder = (MomentsAdapter.VideoHolder)tempView.getTag();
                holder.coverContainer.getLocationOnScreen(tempLoc);
                tempViewHeight = holder.coverContainer.getHeight();
            }
            else if (tempView.getTag() instanceof MomentsAdapter.LocalAdHolder)
            {
                MomentsAdapter.LocalAdHolder holder = (MomentsAdapter.LocalAdHolder)tempView.getTag();
                holder.playerContent.getLocationOnScreen(tempLoc);
                tempViewHeight = holder.playerContent.getHeight();
            }
            else
            {
                availableCount--;
                continue;
            }
            // A media row that spans the middle is chosen at once, and the loop ends without
            // comparing distances.
            if (tempLoc[1] <= midPoint &&
                    (tempLoc[1] + tempViewHeight) >= midPoint)
            {
                bestHolder = (RecyclerView.ViewHolder)tempView.getTag();
                break;
            }
            // Once the current holder qualified, a candidate must lie fully inside the band
            if (isHolderChosenAdvice == true)
            {
                if (((tempLoc[1] < adviceOffscreenTop) || ((tempLoc[1] + tempViewHeight) > adviceOffscreenBottom)))
                {
                    continue;
                }
            }
            else if ((tempLoc[1] < adviceOffscreenTop) || (tempLoc[1] >= adviceOffscreenBottom))
            {
                if (((tempLoc[1] + tempViewHeight) < adviceOffscreenTop) || ((tempLoc[1] + tempViewHeight) >= adviceOffscreenBottom))
                {
                    continue;
                }
            }

            offscreenPercent = 0;
            if (tempLoc[1] >= midPoint)
            {
                offscreenPercent = Math.abs(tempLoc[1] - midPoint);
            }
            else
            {
                offscreenPercent = Math.abs(tempLoc[1] + tempViewHeight - midPoint);
            }
            // Only a strictly smaller distance replaces the choice, so ties keep the current
            // holder or the earlier child.
            if (offscreenPercent < adviceOffscreenCrossPercent)
            {
                adviceOffscreenCrossPercent = offscreenPercent;
                bestHolder = (RecyclerView.ViewHolder)tempView.getTag();
            }
        }
        // With no choice or no media rows visible, playback stops and both holder fields are
        // forgotten.
        if (bestHolder == null ||
                availableCount <= 0)
        {
            this.resetHolders();
            this.videoHolder = null;
            this.pictureHolder = null;
        }
        else if (isForced == false &&
                this.videoHolder == bestHolder &&
                ((MomentsAdapter.VideoHolder)bestHolder).entity == this.videoHolder.entity)
        {
            //DO NOTHING
        }
        else if (isForced == false &&
                this.pictureHolder == bestHolder &&
                ((MomentsAdapter.LocalAdHolder)bestHolder).entity == this.pictureHolder.entity)
        {
            //DO NOTHING
        }
        else
        {
            // selectHolder makes its own check for a holder that is already playing, so a forced
            // call on the current holder restarts it only when the player is not playing it.
            this.selectHolder(bestHolder);
        }
    }

    /**
     * Unlike resetHolders, this keeps the player views and the holder fields, so
     * resumeSelectedHolder can restart the same row later.
     */
    public final void pauseHolders()
    {
        APP.getInstance().getVideoPlayer().pause();
        if (this.pictureHolder != null)
        {
            this.pictureHolder.setLoadState(View.GONE);
        }
        if (this.videoHolder != null)
        {
            this.videoHolder.setLoadState(View.GONE);
        }
    }

    /**
     * Deletes every plain file directly inside the moments cache directory and leaves
     * subdirectories alone. Names are collected before any deletion, so the directory is not
     * changed while it is being listed. A missing directory, or a null listing, deletes nothing.
     */
    public void clearCacheFiles()
    {
        File cacheFolder = APP.getInstance().getMomentsCacheDir();
        if (FileUtils2.isDirectory(cacheFolder) == false)
        {
            return;
        }
        ArrayList<String> tempFilesArray = new ArrayList<String>();
        File [] cacheFiles = cacheFolder.listFiles();
        if (cacheFiles != null)
        {
            for (File tempFile : cacheFiles)
            {
                if (tempFile.isDirectory() == false)
                {
                    tempFilesArray.add(tempFile.getName());
                }
            }
        }
        for (int index = tempFilesArray.size() - 1; index >= 0; index--)
        {
            FileUtils2.deleteFile(cacheFolder + "/" + tempFilesArray.get(index));
        }
    }

    public void loadFirstPageCache()
    {
        if (this.loading == true)
        {
            return;
        }
        // Set so a requestMoments call that comes in during parsing is turned away. It is cleared
        // before the request at the end of each path.
        this.loading = true;
        String responseBody = CacheManager2.getInstance().getString("MomentsFirstPageCache" + APP.setCurrentActivity.getCustId(), 0L);
        if (TextUtils.isEmpty(responseBody) == false)
        {
            JsonBuilder responseJson = null;
            try
            {
                responseJson = new JsonBuilder(responseBody);
            }
            catch (JSONException e)
            {
                this.loading = false;
                this.requestMoments();
                return;
            }
            // Only a code of 2000 is shown. Any other code is handled like a parse failure and
            // goes straight to the network request.
            if (responseJson.getInt("code") != 2000)
            {
                this.loading = false;
                this.requestMoments();
                return;
            }
            else
            {
                JsonArray messagesJson = responseJson.getArray("data");
                if (messagesJson != null)
                {
                    ArrayList<MomentsEntity> tempMomentsArray = MomentsEntity.parseList(messagesJson);
                    if ((tempMomentsArray != null) &&
                            (tempMomentsArray.size() > 0))
                    {
                        // An existing adapter gets the cached list as it is. Pinned moments are
                        // added to the top only when a new adapter is built here.
                        if (this.adapter != null)
                        {
                            this.adapter.replaceMoments(tempMomentsArray);
                        }
                        else
                        {
                            // For categoryId "2", the moments in entities with a positive momentId
                            // and an empty infoId are kept on top of the cached rows, in their
                            // existing order.
                            ArrayList<MomentsEntity> pinnedMoments = null;
                            if (this.categoryId.equalsIgnoreCase("2") == true)
                            {
                                pinnedMoments = new ArrayList<MomentsEntity>();
                                for (int i = 0; i < this.entities.size(); i++)
                                {
                                    MomentsEntity temp = this.entities.get(i);
                                    if (temp.momentId <= 0)
                                    {
                                        continue;
                                    }
                                    if (TextUtils.isEmpty(temp.infoId) == false)
                                    {
                                        continue;
                                    }
                                    pinnedMoments.add(temp);
                                }
                            }
                            if (pinnedMoments != null)
                            {
                                tempMomentsArray.addAll(0, pinnedMoments);
                            }
                            this.createAdapter(tempMomentsArray);
                        }
                    }
                }
            }
        }
        this.loading = false;
        this.requestMoments();
    }

    /**
     * Sends one list request for the current page, cursor and filters. A call while loading is
     * true returns silently, so a refresh or load-more during a running request is dropped.
     */
    public void requestMoments()
    {
        if (this.loading == true)
        {
            return;
        }
        this.loading = true;
        // An empty cursor, for example from a page whose moments had no matching category, is sent
        // as "0".
        if (TextUtils.isEmpty(this.lastEntityId) == true)
        {
            this.lastEntityId = "0";
        }
        // Each boolean filter is sent as "1" or "0". The global APP.playbackRate and
        // APP.volumeLevel values are sent as strings.
        MomentsListRequest momentsRequest = new MomentsListRequest(
                this.pageIndex,
                this.categoryId,
                this.custId,
                this.lastEntityId,
                this.videosOnly == true ? "1" : "0",
                APP.playbackRate + "",
                APP.volumeLevel + "",
                this.picturesOnly == true ? "1" : "0",
                "");
        // Submitted under requestTag so onDestroy can cancel it. The callback gets this fragment
        // back as target and checks its type before touching it.
        RequestManager.getInstance().submitTarget(this.requestTag, new TextRequestBuilder(this, momentsRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean isCache, String raw)
            {
                if (target instanceof MomentsContentFragment)
                {
                    MomentsContentFragment targetFragment = (MomentsContentFragment)target;
                    // A result that arrives after detach is thrown away, and only the loading flag
                    // is cleared.
                    if (targetFragment.isDetached() == true)
                    {
                        loading = false;
                        return;
                    }
                    // The pull spinner stops before any outcome is handled, including error codes.
                    setRefreshingFlag(targetFragment, false);
                    MomentsListRequest tempResponse = (MomentsListRequest) response;
                    if (tempResponse != null &&
                            tempResponse.code == ApiResponse.CODE_SUCCESS)
                    {
                        if (tempResponse.moments != null &&
                                tempResponse.moments.size() > 0)
                        {
                            int categoryIdInt = 0;
                            // Scans from the end for the last moment whose categoryId is 1, 2, 3
                            // or 4, and uses its infoId as the next cursor. For categoryIds [1, 3,
                            // 7] it skips index 2 and takes index 1. If none match, the cursor is
                            // left as it was.
                            for (int i = tempResponse.moments.size() - 1; i >= 0; i--)
                            {
                                categoryIdInt = tempResponse.moments.get(i).categoryId;
                                if (categoryIdInt == 1 ||
                                        categoryIdInt == 2 ||
                                        categoryIdInt == 3 ||
                                        categoryIdInt == 4)
                                {
                                    setLastEntityId(targetFragment, tempResponse.moments.get(i).infoId);
                                    break;
                                }
                            }
                            // Only a fresh, non-cached first page clears the unread state. For
                            // categoryId "2" its raw body is also saved under the key that
                            // loadFirstPageCache reads.
                            if (getPageIndex(targetFragment) == 1 &&
                                    isCache == false)
                            {
                                triggerCategoryNotify(targetFragment);
                                if (getCategoryId(MomentsContentFragment.this).equalsIgnoreCase("2") == true)
                                {
                                    CacheManager2.getInstance().putString("MomentsFirstPageCache" + APP.setCurrentActivity.getCustId(), tempResponse.body);
                                }
                            }
                            // A first page replaces the list. Pinned moments go on top, holders
                            // are stripped because their rows are about to rebind, load-more is
                            // turned back on, and the list scrolls to the top.
                            if (getPageIndex(targetFragment) == 1)
                            {
                                ArrayList<MomentsEntity> pinnedMoments = null;
                                if (getCategoryId(targetFragment).equalsIgnoreCase("2") == true)
                                {
                                    pinnedMoments = new ArrayList<MomentsEntity>();
                                    for (int i = 0; i < getEntities(MomentsContentFragment.this).size(); i++)
                                    {
                                        MomentsEntity temp = (MomentsEntity)getEntities(MomentsContentFragment.this).get(i);
                                        if (temp.momentId <= 0)
                                        {
                                            continue;
                                        }
                                        if (TextUtils.isEmpty(temp.infoId) == false)
                                        {
                                            continue;
                                        }
                                        pinnedMoments.add(temp);
                                    }
                                }
                                if (pinnedMoments != null)
                                {
                                    tempResponse.moments.addAll(0, pinnedMoments);
                                }
                                resetHolders();
                                setCanLoadMore(targetFragment, true);
                                if (getAdapter(targetFragment) != null)
                                {
                                    getAdapter(targetFragment).replaceMoments(tempResponse.moments);
                                }
                                else
                                {
                                    applyAdapter(targetFragment, tempResponse.moments);
                                }
                                getLayoutManager(MomentsContentFragment.this).scrollToPosition(0);
                            }
                            else
                            {
                                // Later pages are appended after the rows already shown.
                                getAdapter(targetFragment).appendMoments(tempResponse.moments);
                            }
                            if (getAdapter(targetFragment) != null)
                            {
                                getAdapter(targetFragment).setFooterLoading();
                            }
                            // The page moves up only here, after a non-empty success. Page 1
                            // becomes 2, so the next trigger asks for page 2.
                            incrementPageIndex(targetFragment);
                        }
                        else
                        {
                            // An empty first page clears the rows, or builds the adapter from
                            // entities when none exists. Any empty page then turns load-more off
                            // and shows the end-of-list footer.
                            if (getPageIndex(targetFragment) == 1)
                            {
                                if (getAdapter(targetFragment) != null)
                                {
                                    getAdapter(targetFragment).clearMoments();
                                }
                                else
                                {
                                    applyAdapter(targetFragment, getEntities(MomentsContentFragment.this));
                                }
                            }
                            setCanLoadMore(targetFragment, false);
                            if (getAdapter(targetFragment) != null)
                            {
                                getAdapter(targetFragment).setFooterNoMore();
                            }
                        }
                    }
                    // Cleared on every path that is still attached, including an unsuccessful
                    // code, so the next scroll or refresh can try again.
                    setLoading(targetFragment, false);
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url)
            {

            }

            @Override
            public void onFailure(Object target, boolean fromCache, String errorText, String url)
            {
                if (target instanceof MomentsContentFragment)
                {
                    MomentsContentFragment targetFragment = (MomentsContentFragment)target;
                    if (targetFragment.isDetached() == true)
                    {
                        loading = false;
                        return;
                    }
                    // On failure the spinner stops and the footer goes back to its loading state.
                    // pageIndex is unchanged, so the next trigger repeats the same page.
                    setRefreshingFlag(targetFragment, false);
                    if (getAdapter(targetFragment) != null)
                    {
                        getAdapter(targetFragment).setFooterLoading();
                    }
                    setLoading(targetFragment, false);
                }
            }
        });
    }

    public void hideLoading()
    {
        // Removes the delayed show first, so a hide that comes within 500 ms of onShowLoading
        // means the HUD never appears.
        this.uiHandler.removeCallbacks(this.showLoadingRunnable);
        if (this.progressHud == null)
        {
            return;
        }
        this.progressHud.dismiss();
    }

    /**
     * Builds a new adapter over the given list and installs it on recyclerView, which initViews
     * must already have created. Without an attached activity it returns and leaves adapter as it
     * was.
     */
    public final void createAdapter(ArrayList<MomentsEntity> momentEntities)
    {
        if (this.activity == null)
        {
            return;
        }
        this.adapter = new MomentsAdapter(
                this.activity,
                momentEntities,
                this.holderListener,
                this.custId,
                this.categoryId,
                this.fragmentIndex);
        // getString needs the fragment to be added, so the end-of-list hint is set only then. A
        // custId equal to the current user's id gets one text, and any other list gets the other.
        if (this.isAdded() == true)
        {
            if ((TextUtils.isEmpty(this.custId) == false) &&
                    this.custId.equalsIgnoreCase(APP.setCurrentActivity.getCustId()))
            {
                this.adapter.setNoMoreHint(getString(R.string.only_show_latest_content));
            }
            else
            {
                this.adapter.setNoMoreHint(getString(R.string.show_all_content));
            }
        }
        this.recyclerView.setAdapter(this.adapter);
    }

    public void attachScrollListeners()
    {
        this.recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view)
            {

            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view)
            {

            }
        });
        // Each scroll step reselects the centred row while the page is visible and resumed. The
        // load-more check runs here only when fragmentIndex is not 1.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                if (visibleToUser == true &&
                        paused == false)
                {
                    selectCenteredHolder(false);
                }
                if (isLoading(MomentsContentFragment.this) == true ||
                        getFragmentIndex(MomentsContentFragment.this) == 1)
                {
                    return;
                }
                int lastVisiblePos = getLayoutManager(MomentsContentFragment.this).findLastVisibleItemPosition();
                if (getLayoutManager(MomentsContentFragment.this).getChildCount() <= 0)
                {
                    return;
                }
                if (canLoadMore(MomentsContentFragment.this) == false)
                {
                    return;
                }
                int itemCount = getLayoutManager(MomentsContentFragment.this).getItemCount();
                // Loading waits until the last adapter position is visible. With 20 items, a last
                // visible position of 18 returns, and 19 goes on.
                if (itemCount >= 1 &&
                        lastVisiblePos < (itemCount - 1))
                {
                    return;
                }
                if (itemCount < getLayoutManager(MomentsContentFragment.this).getChildCount())
                {
                    return;
                }
                if (getAdapter(MomentsContentFragment.this) != null)
                {
                    // The footer goes idle just before the next page is requested. The request
                    // callback then sets the footer again from its result.
                    getAdapter(MomentsContentFragment.this).setFooterIdle();
                }
                requestMoments();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state)
            {
                super.onScrollStateChanged(recyclerView, state);
                // When fragmentIndex is 1, the same load-more test runs only once scrolling has
                // come to rest.
                if (state != RecyclerView.SCROLL_STATE_IDLE)
                {
                    return;
                }
                if (isLoading(MomentsContentFragment.this) == false &&
                        getFragmentIndex(MomentsContentFragment.this) == 1)
                {
                    int lastVisiblePos = getLayoutManager(MomentsContentFragment.this).findLastVisibleItemPosition();
                    if (getLayoutManager(MomentsContentFragment.this).getChildCount() <= 0)
                    {
                        return;
                    }
                    if (canLoadMore(MomentsContentFragment.this) == false)
                    {
                        return;
                    }
                    int itemCount = getLayoutManager(MomentsContentFragment.this).getItemCount();
                    if (itemCount >= 1 &&
                            lastVisiblePos < (itemCount - 1))
                    {
                        return;
                    }
                    if (itemCount < getLayoutManager(MomentsContentFragment.this).getChildCount())
                    {
                        return;
                    }
                    if (getAdapter(MomentsContentFragment.this) != null)
                    {
                        getAdapter(MomentsContentFragment.this).setFooterIdle();
                    }
                    requestMoments();
                }
            }
        });
    }

    public void initViews()
    {
        // Needs rootView to be inflated and activity to be attached, because both the colours and
        // the layout manager use activity.
        this.swipeRefresh = (SwipeRefreshLayout)this.rootView.findViewById(R.id.swipeRefreshLayout);
        this.swipeRefresh.setColorSchemeResources(R.color.NormalColor);
        this.swipeRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this.activity, R.color.ItemBgColor));
        // Starts disabled. applyRefreshingState turns it on later for lists without a custId.
        this.swipeRefresh.setEnabled(false);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // A pull on a hidden page is ignored. The spinner it started is stopped by the
                // next request result.
                if (visibleToUser == false)
                {
                    return;
                }
                refreshList();
            }
        });
        this.recyclerView = (RecyclerView)this.rootView.findViewById(R.id.recyclerView);
        this.layoutManager = new ASWLinearLayoutManager(this.activity);
        this.layoutManager.setOrientation(RecyclerView.VERTICAL);
        this.recyclerView.setLayoutManager(this.layoutManager);
    }

    public void attachActivity(Context context)
    {
        if (context instanceof Activity)
        {
            this.activity = (Activity)context;
        }
    }

    public final void startIntent(Intent intent)
    {
        if (this.activity == null)
        {
            return;
        }
        this.activity.startActivity(intent);
        // The fade transition is applied only below UPSIDE_DOWN_CAKE (API 34).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            this.activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    public void showLoadingDelayed()
    {
        // Each call posts the runnable again, and hideLoading's removeCallbacks clears every
        // pending copy.
        this.uiHandler.postDelayed(this.showLoadingRunnable, 500);
    }

    /**
     * A new HUD is built only when none exists or progressHud.isShowing() returns false. The message comes
     * from loadingMessage, which is set when the delayed task is posted.
     */
    public void showLoading(String message)
    {
        if (this.progressHud == null || this.progressHud.isShowing() == false)
        {
            this.progressHud = KProgressHUD.create(this.activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(message)
                .setCancellable(true)
                .setCornerRadius(8.0f)
                .show();
        }
    }

    /**
     * The events with minor codes 156 and 16 redraw the list. Code 145 refreshes the speaker
     * icons. Code 214 with major 1 jumps to the top and refreshes, but only while the page is
     * visible, resumed and its swipeRefresh exists. It is skipped when swipeRefresh.isRefreshing() returns
     * true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType info)
    {
        if (info == null)
        {
            return;
        }
        if (info.minor == 156)
        {
            if (null != this.adapter)
            {
                this.adapter.notifyDataSetChanged();
            }
        }
        else if (info.minor == 16)
        {
            if (null != this.adapter)
            {
                this.adapter.notifyDataSetChanged();
            }
        }
        else if (info.minor == 145)
        {
            if (null != this.videoHolder)
            {
                this.videoHolder.updateSpeakerIcon();
            }
            if (null != this.pictureHolder)
            {
                this.pictureHolder.updateSpeakerIcon();
            }
        }
        else if (info.minor == 214 &&
                info.major == 1)
        {
            // The refresh event is handled only by the visible, resumed page whose views exist.
            if (this.swipeRefresh == null ||
                    this.visibleToUser == false ||
                    this.paused == true)
            {
                return;
            }
            // A pull refresh already in progress makes the event a no-op. Otherwise the list jumps
            // to the top before reloading.
            if (this.swipeRefresh.isRefreshing() != true)
            {
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(0);
                }
                this.refreshList();
            }
        }
    }

    /**
     * Applies changes to moments made elsewhere. Records without moments are ignored for every
     * kind.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void momentEventBus(MomentsRecord momentsRecord)
    {
        if (momentsRecord == null ||
                momentsRecord.moments == null)
        {
            return;
        }
        switch (momentsRecord.kind)
        {
            case MomentsRecord.KIND_PUBLISHED:
            {
                // Only the categoryId "2" list shows newly published moments, and only once its
                // view and adapter exist. The list then scrolls to the top to show the new row.
                if (this.categoryId != null &&
                        this.categoryId.equalsIgnoreCase("2") == false)
                {
                    break;
                }
                if (null == this.adapter ||
                        null == this.recyclerView)
                {
                    break;
                }
                if (this.viewReady == false)
                {
                    break;
                }
                this.adapter.prependMoment(momentsRecord.moments);
                this.layoutManager.scrollToPosition(0);
                break;
            }
            case MomentsRecord.KIND_UPDATED:
            {
                if (null == this.adapter)
                {
                    break;
                }
                this.adapter.updateMoment(momentsRecord.moments);
                break;
            }
            case MomentsRecord.KIND_DELETED:
            {
                if (null == this.adapter)
                {
                    break;
                }
                // Playback is stopped and the player views are detached before the adapter removes
                // the matching row.
                this.resetHolders();
                this.adapter.removeMatchingMoment(momentsRecord.moments);
                // A page left without moments (e.g. one opened on a single moment) asks its host
                // to close.
                if (this.adapter.getItemCount() <= 1 && this.onCloseListener != null)
                {
                    this.onCloseListener.onClose();
                }
                break;
            }
            case MomentsRecord.KIND_SYNCED:
            {
                break;
            }
            case MomentsRecord.KIND_PROGRESS:
            {
                if (null == momentsRecord.moments)
                {
                    break;
                }
                // The moment's reserved1 is compared with files.size() times 100. With 3 files, a
                // reserved1 of 301 posts a KIND_SYNCED record and 300 does not.
                if (momentsRecord.moments.reserved1 > momentsRecord.moments.files.size() * 100)
                {
                    EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_SYNCED, momentsRecord.moments));
                }
                if (null == this.layoutManager)
                {
                    break;
                }
                // Only visible rows bound to the same momentId get the update. Rows that are not
                // on screen are skipped.
                int visibleCount = this.layoutManager.getChildCount();
                for (int i = 0; i < visibleCount; i++)
                {
                    View tempView = this.layoutManager.getChildAt(i);
                    if (tempView == null)
                    {
                        continue;
                    }
                    if (tempView.getTag() instanceof MomentsAdapter.MomentHolder == false)
                    {
                        continue;
                    }
                    MomentsAdapter.MomentHolder tempHolder = (MomentsAdapter.MomentHolder)tempView.getTag();
                    if (tempHolder == null)
                    {
                        continue;
                    }
                    if (tempHolder.entity == null)
                    {
                        continue;
                    }
                    if (tempHolder.entity.momentId != momentsRecord.moments.momentId)
                    {
                        continue;
                    }
                    tempHolder.updateProgress(momentsRecord.moments);
                }
                break;
            }
            default:
            {

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null)
        {
            // Missing argument strings come back null and are turned into "" below, so the later
            // equalsIgnoreCase and isEmpty calls on them are safe.
            this.categoryId = args.getString("category_id");
            this.custId = args.getString("cust_id");
            this.fragmentIndex = args.getInt("fragment_index");
            this.picturesOnly = args.getBoolean("is_pic");
            this.videosOnly = args.getBoolean("is_video");
            MomentsEntity tempEntity = args.getParcelable("data");
            if (tempEntity != null)
            {
                this.entities.add(tempEntity);
                // With one moment already shown, starting at page 2 makes the first server
                // response append after it instead of replacing it.
                this.pageIndex = 2;
            }
        }
        if (this.categoryId == null)
        {
            this.categoryId = "";
        }
        if (this.custId == null)
        {
            this.custId = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated once and reused when the fragment's view is recreated, so
        // initViews, the first load and EventBus registration happen once.
        if (this.rootView == null)
        {
            this.rootView = inflater.inflate(R.layout.activity_moments_content, null);
            this.viewReady = true;
            this.initViews();
            this.tryInitialLoad();
            if (EventBus.getDefault().isRegistered(this) == false)
            {
                EventBus.getDefault().register(this);
            }
        }
        ViewGroup parent = (ViewGroup)this.rootView.getParent();
        // A reused rootView may still be attached to its old container, and Android does not allow
        // a view to have two parents, so it is removed first.
        if (parent != null)
        {
            parent.removeView(this.rootView);
        }
        return this.rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing activity makes isHostActivityDestroyed report true, and it makes createAdapter,
        // startIntent and the loading HUD callbacks return early.
        this.activity = null;
    }

    @Override
    public void onDestroy()
    {
        this.controlsHandler.removeCallbacksAndMessages(null);
        // The shared player is paused and unhooked only if this fragment's listener still owns it.
        // Another page may have taken over the player.
        if (APP.getInstance().getVideoPlayer().getListener() == this.playerListener)
        {
            APP.getInstance().getVideoPlayer().pause();
            APP.getInstance().getVideoPlayer().setListener(null);
        }
        if (this.pictureHolder != null)
        {
            this.pictureHolder.playerContent.removeAllViews();
        }
        if (this.videoHolder != null)
        {
            this.videoHolder.playerContent.removeAllViews();
        }
        // Cancelling the requests and clearing the handlers stops later callbacks from reaching a
        // fragment that has been destroyed.
        RequestManager.getInstance().cancelTarget(this.requestTag);
        if (this.uiHandler != null)
        {
            this.uiHandler.removeCallbacksAndMessages(null);
        }
        if (this.cleanupHandler != null)
        {
            this.cleanupHandler.removeCallbacksAndMessages(null);
        }
        EventBus.getDefault().unregister(this);
        // Releases the image views of the rows still attached to the layout manager, depending on
        // the holder type. Rows that are not attached are not touched here.
        if (this.layoutManager != null)
        {
            int visibleCount = this.layoutManager.getChildCount();
            for ( int i = 0; i < visibleCount; i++)
            {
                View tempView = this.layoutManager.getChildAt(i);
                if (tempView == null)
                {
                    continue;
                }
                if (tempView.getTag() instanceof MomentsAdapter.TextHolder)
                {
                    MomentsAdapter.TextHolder holder = (MomentsAdapter.TextHolder)tempView.getTag();
                    if (holder.avatarImage != null)
                    {
                        holder.avatarImage.release();
                    }
                    if (holder.countryImage != null)
                    {
                        holder.countryImage.release();
                    }
                }
                else if (tempView.getTag() instanceof MomentsAdapter.OnePicHolder)
                {
                    MomentsAdapter.OnePicHolder holder = (MomentsAdapter.OnePicHolder)tempView.getTag();
                    if (holder.avatarImage != null)
                    {
                        holder.avatarImage.release();
                    }
                    if (holder.countryImage != null)
                    {
                        holder.countryImage.release();
                    }
                    if (holder.picImage != null)
                    {
                        holder.picImage.release();
                    }
                }
                else if (tempView.getTag() instanceof MomentsAdapter.VideoHolder)
                {
                    MomentsAdapter.VideoHolder holder = (MomentsAdapter.VideoHolder)tempView.getTag();
                    if (holder.avatarImage != null)
                    {
                        holder.avatarImage.release();
                    }
                    if (holder.countryImage != null)
                    {
                        holder.countryImage.release();
                    }
                    if (holder.coverImage != null)
                    {
                        holder.coverImage.release();
                    }
                }
                else if (tempView.getTag() instanceof MomentsAdapter.TwoPicHolder)
                {
                    MomentsAdapter.TwoPicHolder holder = (MomentsAdapter.TwoPicHolder)tempView.getTag();
                    if (holder.avatarImage != null)
                    {
                        holder.avatarImage.release();
                    }
                    if (holder.countryImage != null)
                    {
                        holder.countryImage.release();
                    }
                    if (holder.leftImage != null)
                    {
                        holder.leftImage.release();
                    }
                    if (holder.rightImage != null)
                    {
                        holder.rightImage.release();
                    }
                }
                else if (tempView.getTag() instanceof MomentsAdapter.ThreePicLeftHolder)
                {
                    MomentsAdapter.ThreePicLeftHolder holder = (MomentsAdapter.ThreePicLeftHolder)tempView.getTag();
                    if (holder.avatarImage != null)
                    {
                        holder.avatarImage.release();
                    }
                    if (holder.countryImage != null)
                    {
                        holder.countryImage.release();
                    }
                    if (holder.pic1Image != null)
                    {
                        holder.pic1Image.release();
                    }
                    if (holder.pic2Image != null)
                    {
                        holder.pic2Image.release();
                    }
                    if (holder.pic3Image != null)
                    {
                        holder.pic3Image.release();
                    }
                }
                else if (tempView.getTag() instanceof MomentsAdapter.ThreePicTopHolder)
                {
                    MomentsAdapter.ThreePicTopHolder holder = (MomentsAdapter.ThreePicTopHolder)tempView.getTag();
                    if (holder.avatarImage != null)
                    {
                        holder.avatarImage.release();
                    }
                    if (holder.countryImage != null)
                    {
                        holder.countryImage.release();
                    }
                    if (holder.pic1Image != null)
                    {
                        holder.pic1Image.release();
                    }
                    if (holder.pic2Image != null)
                    {
                        holder.pic2Image.release();
                    }
                    if (holder.pic3Image != null)
                    {
                        holder.pic3Image.release();
                    }
                }
                else if (tempView.getTag() instanceof MomentsAdapter.FourPicTallHolder)
                {
                    MomentsAdapter.FourPicTallHolder holder = (MomentsAdapter.FourPicTallHolder)tempView.getTag();
                    if (holder.avatarImage != null)
                    {
                        holder.avatarImage.release();
                    }
                    if (holder.countryImage != null)
                    {
                        holder.countryImage.release();
                    }
                    if (holder.pic1Image != null)
                    {
                        holder.pic1Image.release();
                    }
                    if (holder.pic2Image != null)
                    {
                        holder.pic2Image.release();
                    }
                    if (holder.pic3Image != null)
                    {
                        holder.pic3Image.release();
                    }
                    if (holder.pic4Image != null)
                    {
                        holder.pic4Image.release();
                    }
                }
                else if (tempView.getTag() instanceof MomentsAdapter.FourPicWideHolder)
                {
                    MomentsAdapter.FourPicWideHolder holder = (MomentsAdapter.FourPicWideHolder)tempView.getTag();
                    if (holder.avatarImage != null)
                    {
                        holder.avatarImage.release();
                    }
                    if (holder.countryImage != null)
                    {
                        holder.countryImage.release();
                    }
                    if (holder.pic1Image != null)
                    {
                        holder.pic1Image.release();
                    }
                    if (holder.pic2Image != null)
                    {
                        holder.pic2Image.release();
                    }
                    if (holder.pic3Image != null)
                    {
                        holder.pic3Image.release();
                    }
                    if (holder.pic4Image != null)
                    {
                        holder.pic4Image.release();
                    }
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A second onResume without an onPause in between does nothing.
        if (this.paused == false)
        {
            return ;
        }
        // Playback restarts only when the page is visible and no delete dialog is up. Either
        // branch leaves paused and suppressResume false.
        if (this.visibleToUser == true && this.suppressResume == false)
        {
            this.resumeSelectedHolder();
            this.paused = false;
            this.suppressResume = false;
        }
        else
        {
            this.suppressResume = false;
            this.paused = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.paused = true;
        // Playback is left running while the delete dialog is up, and a hidden page has nothing to
        // pause.
        if (this.suppressResume == false && this.visibleToUser == true)
        {
            this.pauseHolders();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        // Becoming visible may run the first load, then restarts or chooses a playing row and
        // marks the page as resumed.
        if (isVisibleToUser == true)
        {
            this.tryInitialLoad();
            this.resumeSelectedHolder();
            this.suppressResume = false;
            this.paused = false;
        }
        else
        {
            // Pauses only once the first load has run. Before that, no row can have been selected.
            if (this.needsInitialLoad == false)
            {
                this.pauseHolders();
            }
        }
    }

    /**
     * Static wrappers used by the request and scroll callbacks. Each one reads or writes a single
     * field or calls the matching instance method, and the setters return the value they store.
     */
    public static boolean isActivityDestroyed(MomentsContentFragment fragment)
    {
        return fragment.isHostActivityDestroyed();
    }

    public static void selectHolder(MomentsContentFragment fragment, RecyclerView.ViewHolder holder)
    {
        fragment.selectHolder(holder);
    }

    public static void startIntent(MomentsContentFragment fragment, Intent intent)
    {
        fragment.startIntent(intent);
    }

    public static MomentsAdapter.LocalAdHolder getPictureHolder(MomentsContentFragment fragment)
    {
        return fragment.pictureHolder;
    }

    public static boolean isVisibleToUser(MomentsContentFragment fragment)
    {
        return fragment.visibleToUser;
    }

    public static boolean isLoading(MomentsContentFragment fragment)
    {
        return fragment.loading;
    }

    public static boolean setLoading(MomentsContentFragment fragment, boolean value)
    {
        fragment.loading = value;
        return value;
    }

    public static int getFragmentIndex(MomentsContentFragment fragment)
    {
        return fragment.fragmentIndex;
    }

    public static ASWLinearLayoutManager getLayoutManager(MomentsContentFragment fragment)
    {
        return fragment.layoutManager;
    }

    public static boolean canLoadMore(MomentsContentFragment fragment)
    {
        return fragment.canLoadMore;
    }

    public static boolean setCanLoadMore(MomentsContentFragment fragment, boolean value)
    {
        fragment.canLoadMore = value;
        return value;
    }

    public static MomentsAdapter getAdapter(MomentsContentFragment fragment)
    {
        return fragment.adapter;
    }

    public static String getLoadingMessage(MomentsContentFragment fragment)
    {
        return fragment.loadingMessage;
    }

    public static String setLoadingMessage(MomentsContentFragment fragment, String message)
    {
        fragment.loadingMessage = message;
        return message;
    }

    public static MomentsAdapter.VideoHolder getVideoHolder(MomentsContentFragment fragment)
    {
        return fragment.videoHolder;
    }

    public static boolean isPaused(MomentsContentFragment fragment)
    {
        return fragment.paused;
    }

    public static void refreshCenteredHolder(MomentsContentFragment fragment, boolean value)
    {
        fragment.selectCenteredHolder(value);
    }

    public static void setRefreshingFlag(MomentsContentFragment fragment, boolean value)
    {
        fragment.applyRefreshingState(value);
    }

    public static String setLastEntityId(MomentsContentFragment fragment, String value)
    {
        fragment.lastEntityId = value;
        return value;
    }

    public static int getPageIndex(MomentsContentFragment fragment)
    {
        return fragment.pageIndex;
    }

    public static int incrementPageIndex(MomentsContentFragment fragment)
    {
        // Returns the value before the increment: a pageIndex of 1 returns 1 and leaves 2.
        int value = fragment.pageIndex;
        fragment.pageIndex++;
        return value;
    }

    public static void triggerCategoryNotify(MomentsContentFragment fragment)
    {
        fragment.notifyCategoryChanged();
    }

    public static String getCategoryId(MomentsContentFragment fragment)
    {
        return fragment.categoryId;
    }

    public static ArrayList getEntities(MomentsContentFragment fragment)
    {
        return fragment.entities;
    }

    public static void clearHolders(MomentsContentFragment fragment)
    {
        fragment.resetHolders();
    }

    public static void applyAdapter(MomentsContentFragment fragment, ArrayList list)
    {
        fragment.createAdapter(list);
    }

    public static Handler getControlsHandler(MomentsContentFragment fragment)
    {
        return fragment.controlsHandler;
    }

    public static boolean setSuppressResume(MomentsContentFragment fragment, boolean value)
    {
        fragment.suppressResume = value;
        return value;
    }

    public static MomentsAdapter.MomentHolder getDeleteTarget(MomentsContentFragment fragment)
    {
        return fragment.deleteTarget;
    }

    public static MomentsAdapter.MomentHolder setDeleteTarget(MomentsContentFragment fragment, MomentsAdapter.MomentHolder holder)
    {
        fragment.deleteTarget = holder;
        return holder;
    }

    public static Activity getActivity(MomentsContentFragment fragment)
    {
        return fragment.activity;
    }

    /**
     * For categoryId "1", "2" or "4", sets the unread count for that number to 0 and posts
     * PacketType(12, 0). Other ids, or a detached fragment, do nothing.
     */
    public final void notifyCategoryChanged()
    {
        if (this.activity == null ||
                this.isDetached() == true)
        {
            return;
        }
        if (this.categoryId.equalsIgnoreCase("1"))
        {
            APP.getCurrentActivity.setMomentsUnread(1, 0);
            EventBus.getDefault().post(new PacketType(12, 0));
        }
        else if (this.categoryId.equalsIgnoreCase("2"))
        {
            APP.getCurrentActivity.setMomentsUnread(2, 0);
            EventBus.getDefault().post(new PacketType(12, 0));
        }
        else if (this.categoryId.equalsIgnoreCase("4"))
        {
            APP.getCurrentActivity.setMomentsUnread(4, 0);
            EventBus.getDefault().post(new PacketType(12, 0));
        }
    }

    /**
     * Resets paging to page 1 with cursor "0", so the response replaces the whole list. If a
     * request is already running, requestMoments returns, and that request's callback then sees
     * the reset pageIndex of 1.
     */
    public void refreshList()
    {
        if (this.isDetached() == true)
        {
            return;
        }
        if (this.recyclerView == null)
        {
            return;
        }
        this.applyRefreshingState(true);
        this.lastEntityId = "0";
        this.pageIndex = 1;
        this.requestMoments();
    }

    /**
     * Resumes the remembered picture row first, then the video row. Without either, it makes a
     * forced centred choice that ignores any former holder.
     */
    public void resumeSelectedHolder()
    {
        if (this.pictureHolder != null)
        {
            this.selectHolder(this.pictureHolder);
        }
        else if (this.videoHolder != null)
        {
            this.selectHolder(this.videoHolder);
        }
        else
        {
            this.selectCenteredHolder(true);
        }
    }

    /** Told when the page has nothing left to show, so its host can close. */
    public interface OnCloseListener
    {
        void onClose();
    }

    /**
     * Stays null unless the host sets it, and in that case an emptied list does not ask anyone to
     * close.
     */
    private OnCloseListener onCloseListener;

    public void setOnCloseListener(OnCloseListener listener)
    {
        this.onCloseListener = listener;
    }
}
