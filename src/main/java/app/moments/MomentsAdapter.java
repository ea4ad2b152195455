/*
 * Supplies the rows of a moments feed to a RecyclerView, choosing each moment's layout from its
 * category and file count and adding one trailing row that is either the loading footer or an
 * empty-state panel. The holders nest: MomentHolder binds ownership controls, upload progress and
 * the tap into details, MomentContentHolder adds author, date, like and translation, and its
 * subclasses lay out a video cover or one to four images, while LocalAdHolder stands apart for
 * category 9 rows. Callers change the list through the append, prepend, replace, clear and remove
 * methods, and all but append first release the shared video player.
 */
package app.moments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.TextUtil;
import app.config.ApiUrls;
import app.api.AdClickRequest;
import app.api.AdViewRequest;
import app.chat.TranslateRequest;
import androidx.core.content.ContextCompat;
import app.country.ApkDownloader;
import app.date.DateFormatUtil;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.emoji.EmojiSpans;
import org.greenrobot.eventbus.EventBus;
import app.valrara.MomentDeleteParams;
import app.valrara.MomentTag;
import app.valrara.MomentsListener;
import app.valrara.MomentsSyncManager;
import app.callback.RequestCallback;
import app.popup.AnchoredPopupMenu;
import toast.ToastUtils;
import userprofile.MomentsRecord;

import android.text.util.Linkify;
import com.alvotor.recyclerview.LoadingMoreFooter;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.VideoPlayerActivity;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.help.InfoReportActivity;
import com.zendatec.sweetalk.moments.MomentDetailActivity;
import com.zendatec.sweetalk.moments.ValraRaListActivity;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.moments.PopReplyActivity;
import com.zendatec.sweetalk.moments.PublishMomentActivity;
import com.zendatec.sweetalk.moments.StoryInfo;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.views.NumberProgressBar;
import com.zendatec.sweetalk.views.PictureShowActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The adapter keeps its own copy of the moments in entries, so positions 0 to size-1 are moments
 * and position size is the one extra row. Each public mutator pairs its change to entries with a
 * notify call, so changes should go through them.
 */
public class MomentsAdapter extends RecyclerView.Adapter {
    /**
     * Receives loading, activity-start, delete, mute and autoplay callbacks. Every call site here
     * checks it for null first, so with a null listener those features do nothing; for instance
     * the picture viewer never opens.
     */
    private MomentsListener listener;
    /**
     * View-type codes. onCreateViewHolder and getItemViewType compare them only for equality, so
     * the values just have to stay distinct from each other.
     */
    final private int typeBlank = 8;
    final private int typeText = 0;
    final private int typeOnePic = 1;
    final private int typeTwoPic = 2;
    final private int typeThreePicLeft = 3;
    final private int typeThreePicTop = 4;
    final private int typeFourPicTall = 5;
    final private int typeFourPicWide = 6;
    final private int typeFooter = 10;
    final private int typeLocalAd = 13;
    final private int typeVideo = 19;
    private Activity activity;
    /**
     * Filled by copying the constructor's list, so later edits to the caller's list are not seen.
     * Every moment row position indexes straight into this list.
     */
    private ArrayList<MomentsEntity> entries = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * One footer view created up front and reused for the footer row. Its state changes only
     * through setNoMoreHint and the setFooter methods, because the footer holder is never bound.
     */
    private LoadingMoreFooter footer;
    /**
     * When non-empty, the list shows one user's moments: avatar taps do nothing, and the empty
     * panel's text depends on whether this id equals the current user's id.
     */
    private String profileUserId;
    /**
     * Read only by the empty panel, and only when profileUserId is empty; the value "2" shows the
     * publish prompt there.
     */
    private String listType;
    /**
     * Only consulted for an empty list, where mode 1 always shows the empty panel instead of the
     * loading footer.
     */
    private int listMode;
    /**
     * Ensures only the first VideoHolder bound after a reset is handed to listener.onPlayHolder.
     * removeMoment, replaceMoments and clearMoments set it back to false; prependMoment and
     * appendMoments leave it alone.
     */
    private boolean autoPlayed = false;
    /**
     * Starts false and is set true by replaceMoments and clearMoments, never back. Until one of
     * them runs, an empty list in a mode other than 1 shows the loading footer rather than the
     * empty panel.
     */
    private boolean refreshFlag = false;
    /**
     * Pixel size used as both width and height when loading avatars.
     */
    private int avatarSize;
    /**
     * Screen size is read once in the constructor, and every image and cover size below is derived
     * from these two values.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Only stores the arguments and reads the sizes; nothing is bound until the RecyclerView asks
     * for rows.
     */
    public MomentsAdapter(Activity activity, ArrayList<MomentsEntity> list, MomentsListener listener, String profileUserId, String listType, int listMode) {
        this.entries.addAll(list);
        this.activity = activity;
        avatarSize = ApiUrls.getIconSize();
        this.listener = listener;
        this.profileUserId = profileUserId;
        this.listType = listType;
        this.listMode = listMode;
        this.inflater = LayoutInflater.from(activity);
        footer = new LoadingMoreFooter(activity);
        mScreenWidth = APP.getInstance().getScreenWidth();
        mScreenHeight = APP.getInstance().getScreenHeight();
    }

    private void linkifyContent(ASWTextView textView, int colorId) {
        String regex = "(?i)(((http\\:\\/\\/)|(https\\:\\/\\/)|(www\\.))[a-zA-Z0-9\\./?%&amp;=\\#_\\+\\-\\:]+)";
        Pattern pattern = Pattern.compile(regex);
        String urlScheme = String.format("%s/?%s=", "com.example.app://url", "url");
        textView.setLinkTextColor(ContextCompat.getColor(activity, colorId));
        Linkify.addLinks(textView, pattern, urlScheme);
    }

    /**
     * Returns null only for an empty list. Otherwise the index must be 0 to size-1: the footer
     * position equals size, and ArrayList.get throws for it. onBindViewHolder reaches this only
     * for moment rows.
     */
    public MomentsEntity getMoment(int index) {
        if (entries.size() > 0) {
            return entries.get(index);
        } else
            return null;
    }

    /**
     * Derives a 50x50 variant of an image URL by rewriting the part after its single underscore.
     * Example: "p/abc_800x600.jpg" splits into "p/abc" and "800x600.jpg". The second half splits
     * on its dot into "800x600" and "jpg", giving "p/abc_50x50.jpg". An empty input returns null.
     * So does a URL with zero or several underscores, or a tail with zero or several dots: both
     * "a_b_c.jpg" and "p/abc_800x600" give null. Callers pass the result as the second URL to the
     * image loaders.
     */
    private String getSmallUrl(String big) {
        if (TextUtils.isEmpty(big)) {
            return null;
        }
        String[] bigs = big.split("_");
        if (bigs.length != 2) {
            return null;
        }
        String[] tmp = bigs[1].split("\\.");
        if (tmp.length != 2) {
            return null;
        }
        return bigs[0] + "_" + 50 + "x" + 50 + "." +tmp[1];
    }

    /**
     * Opens a viewer for a moment's media. A category 4 moment with at least two files is played
     * as video from the file at index 1, preferring its value and falling back to its label. Every
     * other moment opens PictureShowActivity over all its files. Only the video path has the
     * fast-click guard and starts activities directly. The picture path goes through
     * listener.onStartActivity, so it does nothing without a listener.
     */
    private void openMedia(MomentsEntity entity, int index, ArrayList<Rect> rects) {
        // 视频播放
        if (entity.categoryId == 4 && entity.files.size() > 1) {
            if (ScreenUtils.isFastClick()) {
                return;
            }
            String destMp4Url;
            if (TextUtils.isEmpty(entity.files.get(1).value)) {
                destMp4Url = entity.files.get(1).label;
            } else {
                destMp4Url = entity.files.get(1).value;
            }
            // Any URL starting with "http", which includes "https", opens the list player with a
            // single StoryInfo holding this moment. Any other string goes to VideoPlayerActivity
            // as a plain url extra.
            if (destMp4Url.startsWith("http")) {
                ArrayList<StoryInfo> videoEntries = new ArrayList<>();
                StoryInfo videoEntity = new StoryInfo();
                videoEntity.moments.add(entity);
                videoEntries.add(videoEntity);

                Intent intent = new Intent(activity, ValraRaListActivity.class);
                Bundle data = new Bundle();
                data.putParcelableArrayList("data", videoEntries);
                intent.putExtra("data", data);
                intent.putExtra("is_load_more", false);
                intent.putExtra("page", 1);
                activity.startActivity(intent);

                // The fade transition is applied only below API 34 (UPSIDE_DOWN_CAKE), the release
                // that deprecated overridePendingTransition.
                if(activity != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                    activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            } else {
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("url", destMp4Url);
                activity.startActivity(intent);

                if(activity != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                    activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
            return;
        }
        // A moment with no files has nothing to show, so the tap is ignored.
        if (entity.files.size() == 0)
            return;
        // 图片查看
        if (index >= entity.files.size()) {
            // An index past the end falls back to the first picture: tapping index 3 of a two-file
            // moment opens at 0.
            index = 0;
        }
        ArrayList<MomentTag> tags = entity.files;
        // Two parallel lists are built in file order, with each tag's value as the full image and
        // its label as the smaller one, so position i in both refers to the same file.
        ArrayList<String> originalList = new ArrayList<>();
        ArrayList<String> smallerList = new ArrayList<>();
        for (MomentTag tag : tags) {
            originalList.add(tag.value);
            smallerList.add(tag.label);
        }
        Intent intent = new Intent(activity, PictureShowActivity.class);
        Bundle data = new Bundle();
        // Window rectangles of the tapped thumbnails. The list can be empty, as for the video
        // cover. It is also shorter than the image list when a four-image grid hides extra files,
        // so the viewer then gets fewer rectangles than images.
        data.putParcelableArrayList("view_position", rects);
        data.putStringArrayList("imgList", originalList);
        data.putStringArrayList("imgListSmall", smallerList);
        intent.putExtra("data", data);
        intent.putExtra("index", index);
        if (listener != null) {
            listener.onStartActivity(intent);
        }
    }

    /**
     * Shows a one-item popup anchored on the tapped view. Selecting item 0 opens
     * InfoReportActivity with the moment's infoKey as info_id and module_id "1". The entity is
     * captured when the menu opens, so the report targets that moment even if the row is rebound
     * meanwhile.
     */
    private void showReportMenu(View v, final MomentsEntity entity) {
        ArrayList<AnchoredPopupMenu.MenuItem> items = new ArrayList<>();
        AnchoredPopupMenu.MenuItem item = new AnchoredPopupMenu.MenuItem();
        item.iconRes = R.drawable.ic_pop_report;
        item.title = activity.getString(R.string.report_dynamic);
        items.add(item);
        AnchoredPopupMenu.getInstance().create().showWithListener(activity, v, items, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                if (position == 0) {
                    Intent intent = new Intent(activity, InfoReportActivity.class);
                    intent.putExtra("info_id", entity.infoKey);
                    intent.putExtra("module_id", "1");
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Finds the first entry whose infoKey equals the given one, ignoring case, and removes that
     * list instance through removeMoment. The argument can be a different object carrying the same
     * key. Null entries are skipped, and nothing happens when no key matches. The loop stops right
     * after the removal, which matters because the list shrinks while size was read up front.
     */
    public void removeMatchingMoment(MomentsEntity entity) {
        int size = entries.size();
        for (int i = 0; i < size; ++i) {
            MomentsEntity momentsEntity = entries.get(i);
            if (momentsEntity != null && momentsEntity.infoKey.equalsIgnoreCase(entity.infoKey)) {
                removeMoment(momentsEntity);
                break;
            }
        }
    }

    /**
     * Removes a moment from the feed and clears its local copy. The shared video player is
     * released first because row positions are about to shift. A moment with momentId above 0 is
     * deleted through ChatDao and gets momentId -1 before MomentsSyncManager.markPending sees it.
     * autoPlayed is cleared so the next bound video can autoplay again, and the whole list is
     * redrawn with notifyDataSetChanged.
     */
    public void removeMoment(final MomentsEntity entity) {
        APP.getInstance().getVideoPlayer().release();
        if (entity.momentId > 0) {
            ChatDao chatDao = new ChatDao();
            chatDao.deleteMoment(entity);
            entity.momentId = -1;
        }
        autoPlayed = false;
        entries.remove(entity);
        MomentsSyncManager.getInstance().markPending(entity);
        notifyDataSetChanged();
    }

    /**
     * Copies only isLike and extraText onto the first entry with the same infoKey, ignoring case,
     * then redraws everything. Other fields of the argument are not applied.
     */
    public void updateMoment(MomentsEntity entity) {
        int size = entries.size();
        for (int i = 0; i < size; ++i) {
            MomentsEntity momentsEntity = entries.get(i);
            if (momentsEntity != null && momentsEntity.infoKey.equalsIgnoreCase(entity.infoKey)) {
                momentsEntity.isLike = entity.isLike;
                momentsEntity.extraText = entity.extraText;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Adds a page at the end and notifies only the inserted range, starting at the old size.
     * Existing rows are not rebound and the video player is not released. With 10 entries and 5
     * new ones, rows 10 to 14 are inserted and the footer moves from 10 to 15.
     */
    public void appendMoments(ArrayList<MomentsEntity> list) {
        int index = entries.size();
        entries.addAll(list);
        notifyItemRangeInserted(index, list.size());
    }

    /**
     * Puts a moment at the top and releases the player because every row shifts down by one.
     * autoPlayed is left as it is, so no new autoplay hand-off happens if a video already got one.
     */
    public void prependMoment(MomentsEntity entity) {
        APP.getInstance().getVideoPlayer().release();
        entries.add(0, entity);
        notifyDataSetChanged();
    }

    /**
     * Swaps in a fresh list: releases the player, copies the new moments and re-arms autoplay. It
     * also sets refreshFlag, so an empty result shows the empty panel rather than the loading
     * footer, which mode 1 already does.
     */
    public void replaceMoments(ArrayList<MomentsEntity> list) {
        APP.getInstance().getVideoPlayer().release();
        entries.clear();
        entries.addAll(list);
        autoPlayed = false;
        refreshFlag = true;
        notifyDataSetChanged();
    }

    /**
     * Same reset as replaceMoments with an empty list: the player is released, autoplay is
     * re-armed and refreshFlag is set. The single remaining row is therefore always the empty
     * panel.
     */
    public void clearMoments() {
        APP.getInstance().getVideoPlayer().release();
        autoPlayed = false;
        refreshFlag = true;
        entries.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggles a moment between its original text and a translation. The source is urlTitle when
     * present, else content; with no source nothing happens. If extraText already holds a
     * translation, clearing it and refreshing shows the original again without a request.
     * Otherwise the loader is shown and a TranslateRequest into the app language is sent. A usable
     * result is stored in entity.extraText, so it survives rebinds and is what refreshContent
     * displays.
     */
    public void translateMoment(MomentContentHolder holder, final MomentsEntity entity, final int sourcePage) {
        String src = "";
        if (TextUtils.isEmpty(entity.urlTitle)) {
            src = entity.content;
        } else {
            src = entity.urlTitle;
        }
        if (TextUtils.isEmpty(src))
            return;
        // A translation is shown: switch back to the original text
        if (!TextUtils.isEmpty(entity.extraText)) {
            entity.extraText = "";
            holder.refreshContent();
            return;
        }
        if (listener != null) {
            listener.onShowLoading();
        }
        final String fSrc = src;
        TranslateRequest request = new TranslateRequest("", APP.getInstance().getLanguage(), fSrc, "moment");
        // sourcePage goes to setMaxLength. The translate button passes 1 and the cache retry below
        // passes 0, the same value the tracking and delete requests use.
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(sourcePage), new RequestCallback() {
            @Override
            public void onSuccess(Object referrer, ApiResponse response, boolean fromCache, String raw) {
                // Adapter state is read only after checking that referrer is a MomentsAdapter
                // whose activity is still set.
                if (referrer instanceof MomentsAdapter) {
                    MomentsAdapter adapter = (MomentsAdapter) referrer;
                    if (adapter.activity == null) {
                        return;
                    }
                    TranslateRequest translateRequest = (TranslateRequest) response;
                    // Success needs a non-null response with CODE_SUCCESS and non-empty content;
                    // only then is the loader hidden and the text refreshed.
                    if (translateRequest != null && translateRequest.code == ApiResponse.CODE_SUCCESS && !TextUtils.isEmpty(translateRequest.content)) {
                        if (adapter.listener != null) {
                            adapter.listener.onHideLoading();
                        }
                        entity.extraText = translateRequest.content;
                        holder.refreshContent();
                    } else if (fromCache) {
                        adapter.translateMoment(holder, entity, 0);
                    } else {
                        if (adapter.listener != null) {
                            adapter.listener.onHideLoading();
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object referrer, long total, long current, String url) {
            }

            @Override
            public void onFailure(Object referrer, boolean fromCache, String error, String url) {
                if (referrer instanceof MomentsAdapter) {
                    MomentsAdapter adapter = (MomentsAdapter) referrer;
                    if (adapter.activity == null) {
                        return;
                    }
                    if (adapter.listener != null) {
                        adapter.listener.onHideLoading();
                    }
                    // Errors on a cached response stay silent; only a failed fresh request shows
                    // its error text as a toast.
                    if (!fromCache) {
                        ToastUtils.show(adapter.activity, error);
                    }
                }
            }
        });

    }

    /**
     * Sets the text the footer shows in its no-more state.
     */
    public void setNoMoreHint(String error) {
        footer.setNoMoreHint(error);
    }

    /**
     * The footer row is never bound, so this method and the next two pass states 0, 1 and 2
     * straight to the shared footer view.
     */
    public void setFooterIdle() {
        footer.setState(0);
    }

    public void setFooterLoading() {
        footer.setState(1);
    }

    public void setFooterNoMore() {
        footer.setState(2);
    }

    // 埋点
    private void recordView(String infoId) {
        // Reports an ad impression for infoId and ignores the outcome, since all three callbacks
        // are empty. It runs on every LocalAdHolder bind, so scrolling an ad away and back reports
        // it again.
        AdViewRequest request = new AdViewRequest(infoId);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object referrer, ApiResponse response, boolean fromCache, String raw) {
            }

            @Override
            public void onProgress(Object referrer, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object referrer, boolean fromCache, String error, String url) {

            }
        });
    }

    private void trackClick(String infoId) {
        // Reports an ad click the same way and ignores the outcome. LocalAdHolder calls it before
        // starting a download, and only when no download from that holder is running.
        AdClickRequest request = new AdClickRequest(infoId);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object referrer, ApiResponse response, boolean fromCache, String raw) {
            }

            @Override
            public void onProgress(Object referrer, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object referrer, boolean fromCache, String error, String url) {

            }
        });
    }

    /**
     * There is always one row more than there are moments. An empty list has exactly 1 row, the
     * empty panel or the footer, and 3 moments give 4 rows with the footer at position 3.
     */
    @Override
    public int getItemCount() {
        if (entries.size() == 0) {
            return 1;
        }
        return entries.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the id, so ids change whenever rows shift and do not follow
        // a moment.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Picks the layout for a position. For an empty list, mode 1 or a completed replace or
        // clear gives the empty panel; otherwise it is the loading footer. Position size is the
        // footer, category 9 is a local ad, and category 1 renders as text whatever its files.
        // Category 4 with two or more files is a video. Other moments go by file count: none is
        // text, one is a single picture, two a pair. With three or more, the first file's size
        // decides the layout.
        if (entries.size() == 0) {
            if (listMode != 1) {
                if (refreshFlag) {
                    return typeBlank;
                } else {
                    return typeFooter;
                }
            }
            return typeBlank;
        }

        if (entries.size() == position) {
            return typeFooter;
        }
        MomentsEntity entity = entries.get(position);
        if (entity.categoryId == 9) {
            return typeLocalAd;
        }
        int count = entity.files.size();
        switch (count) {
            case 0:
                return typeText;
            case 1:
                // 视频
                if (entity.categoryId == 4 && entity.files.size() > 1) {
                    return typeVideo;
                }
                if (entity.categoryId == 1) {
                    return typeText;
                }
                return typeOnePic;
            case 2:
                if (entity.categoryId == 1) {
                    return typeText;
                }
                // 视频
                if (entity.categoryId == 4 && entity.files.size() > 1) {
                    return typeVideo;
                }
                return typeTwoPic;
            default:
                if (entity.categoryId == 1) {
                    return typeText;
                }
                // --------视频--------
                if (entity.categoryId == 4 && entity.files.size() > 1) {
                    return typeVideo;
                }
                // --------多图--------
                int[] size = ScreenUtils.getImageSize(entity.files.get(0).label);
                if (count == 3) {
                    if (size[0] > size[1]) {
                        return typeThreePicLeft;
                    } else {
                        return typeThreePicTop;
                    }
                } else if (count >= 4) {
                    if (size[0] > size[1]) {
                        return typeFourPicTall;
                    } else {
                        return typeFourPicWide;
                    }
                }
                return typeText;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the layout for a view type. The footer reuses the single footer view made in
        // the constructor instead of inflating one. Every other holder ends up as its view's tag,
        // with LocalAdHolder and EmptyStateHolder also setting it in their own constructors.
        RecyclerView.ViewHolder holder;
        if (viewType == typeFooter) {
            holder = new FooterHolder(footer);
        } else if (viewType == typeBlank) {
            View view = inflater.inflate(R.layout.item_user_footer_blank, parent, false);
            EmptyStateHolder viewHolder = new EmptyStateHolder(view);
            view.setTag(viewHolder);
            holder = viewHolder;
        } else if (viewType == typeLocalAd) {
            View view = inflater.inflate(R.layout.item_moment_local_ad, parent, false);
            LocalAdHolder viewHolder = new LocalAdHolder(view);
            holder = viewHolder;
        } else {
            switch (viewType) {
                case typeText: {
                    View view = inflater.inflate(R.layout.item_moment_text, parent, false);
                    TextHolder viewHolder = new TextHolder(view);
                    view.setTag(viewHolder);
                    holder = viewHolder;
                    break;
                }
                case typeOnePic: {
                    View view = inflater.inflate(R.layout.item_moment_one_pic, parent, false);
                    OnePicHolder viewHolder = new OnePicHolder(view);
                    view.setTag(viewHolder);
                    holder = viewHolder;
                    break;
                }
                case typeVideo: {
                    View view = inflater.inflate(R.layout.item_moment_video, parent, false);
                    VideoHolder viewHolder = new VideoHolder(view);
                    view.setTag(viewHolder);
                    holder = viewHolder;
                    break;
                }
                case typeTwoPic: {
                    View view = inflater.inflate(R.layout.item_moment_two_pic, parent, false);
                    TwoPicHolder viewHolder = new TwoPicHolder(view);
                    view.setTag(viewHolder);
                    holder = viewHolder;
                    break;
                }
                case typeThreePicLeft: {
                    View view = inflater.inflate(R.layout.item_moment_three_pic1, parent, false);
                    ThreePicLeftHolder viewHolder = new ThreePicLeftHolder(view);
                    view.setTag(viewHolder);
                    holder = viewHolder;
                    break;
                }
                case typeThreePicTop: {
                    View view = inflater.inflate(R.layout.item_moment_three_pic2, parent, false);
                    ThreePicTopHolder viewHolder = new ThreePicTopHolder(view);
                    view.setTag(viewHolder);
                    holder = viewHolder;
                    break;
                }
                case typeFourPicTall: {
                    View view = inflater.inflate(R.layout.item_moment_four_pic1, parent, false);
                    FourPicTallHolder viewHolder = new FourPicTallHolder(view);
                    view.setTag(viewHolder);
                    holder = viewHolder;
                    break;
                }
                case typeFourPicWide: {
                    View view = inflater.inflate(R.layout.item_moment_four_pic2, parent, false);
                    FourPicWideHolder viewHolder = new FourPicWideHolder(view);
                    view.setTag(viewHolder);
                    holder = viewHolder;
                    break;
                }
                default: {
                    holder = new MomentHolder(null);
                    break;
                }
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Binds a row. The footer needs nothing here because its state is pushed through the
        // setFooter methods. The empty panel picks its image, text and publish button from whose
        // list this is, and moment rows go to their holder's bind.
        if (viewHolder instanceof FooterHolder) {
            return;
        }
        if (viewHolder instanceof EmptyStateHolder) {
            EmptyStateHolder holder = (EmptyStateHolder) viewHolder;
            // The current user's empty profile invites a first post and shows the publish button.
            // Another user's empty profile only says nothing was published, and with no profile,
            // list type "2" gets the invitation. These branches set views but never hide them, so
            // an unmatched case keeps whatever the layout shows by default.
            if (!TextUtils.isEmpty(profileUserId)) {
                if (profileUserId != null && profileUserId.equalsIgnoreCase(APP.getInstance().getCustId())) {
                    holder.emptyImage.setVisibility(View.VISIBLE);
                    holder.emptyImage.setImageResource(R.drawable.no_sweets);
                    holder.emptyText.setText(R.string.publish_your_first_work);
                    holder.publishButton.setVisibility(View.VISIBLE);
                } else {
                    holder.emptyImage.setVisibility(View.VISIBLE);
                    holder.emptyImage.setImageResource(R.drawable.no_sweets);
                    holder.emptyText.setText(R.string.no_content_published);
                }
            } else if (listType.equalsIgnoreCase("2")) {
                holder.emptyImage.setVisibility(View.VISIBLE);
                holder.emptyImage.setImageResource(R.drawable.no_sweets);
                holder.emptyText.setText(R.string.publish_your_first_work);
                holder.publishButton.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Each subclass bind calls its parent's bind first, so the shared header, ownership
        // controls and text are set before the type-specific images.
        final MomentsEntity entity = getMoment(position);
        if (viewHolder instanceof TextHolder) {
            ((TextHolder)viewHolder).bind(entity);
        } else if (viewHolder instanceof OnePicHolder) {
            ((OnePicHolder)viewHolder).bind(entity);
        } else if (viewHolder instanceof VideoHolder) {
            ((VideoHolder)viewHolder).bind(entity);
        } else if (viewHolder instanceof TwoPicHolder) {
            ((TwoPicHolder)viewHolder).bind(entity);
        } else if (viewHolder instanceof ThreePicLeftHolder) {
            ((ThreePicLeftHolder)viewHolder).bind(entity);
        } else if (viewHolder instanceof ThreePicTopHolder) {
            ((ThreePicTopHolder)viewHolder).bind(entity);
        } else if (viewHolder instanceof FourPicTallHolder) {
            ((FourPicTallHolder)viewHolder).bind(entity);
        } else if (viewHolder instanceof FourPicWideHolder) {
            ((FourPicWideHolder)viewHolder).bind(entity);
        } else if (viewHolder instanceof LocalAdHolder) {
            ((LocalAdHolder)viewHolder).bind(entity);
        }
    }

    /**
     * Wraps the shared footer view; it has no fields because onBindViewHolder returns before
     * touching it.
     */
    public class FooterHolder extends RecyclerView.ViewHolder {

        public FooterHolder(View v) {
            super(v);
        }
    }

    /**
     * Empty-state row. Its publish button always opens PublishMomentActivity, and onBindViewHolder
     * sets the button visible in the own-profile and list type "2" cases.
     */
    public class EmptyStateHolder extends RecyclerView.ViewHolder {
        ASWImageView emptyImage;
        ASWTextView emptyText;
        ASWButton publishButton;

        public EmptyStateHolder(View v) {
            super(v);
            v.setTag(this);
            emptyImage = (ASWImageView)v.findViewById(R.id.noContentIV);
            emptyText = (ASWTextView)v.findViewById(R.id.noContentTV);
            publishButton = (ASWButton)v.findViewById(R.id.noPublishMoemntBtn);

            publishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClass(activity, PublishMomentActivity.class);
                    activity.startActivity(i);
                }
            });
        }
    }

    /**
     * Base holder for every moment row except ads. It keeps the last bound moment in entity. The
     * report and delete listeners are set once in the constructor and read that field at click
     * time, so they always act on the moment the row currently shows.
     */
    public class MomentHolder extends RecyclerView.ViewHolder {
        public View bgView;
        public NumberProgressBar uploadProgress;
        public ASWTextView deleteText;
        public View reportView;
        protected MomentsEntity entity;

        public MomentHolder(View v) {
            super(v);

            bgView = v.findViewById(R.id.bgLL);
            uploadProgress = (NumberProgressBar) v.findViewById(R.id.uploadPB);
            uploadProgress.setReachedBarColor(ContextCompat.getColor(activity, R.color.NormalColor));
            uploadProgress.setTextPreview(false);
            deleteText = (ASWTextView)v.findViewById(R.id.deleteTV);
            reportView = v.findViewById(R.id.reportLL);

            reportView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A moment with a local momentId but no infoId yet is the upload-in-progress
                    // state that bind shows with a progress bar. It cannot be reported, and the
                    // same test blocks detail, reply and like.
                    if (entity.momentId > 0 && TextUtils.isEmpty(entity.infoId)) {
                        return;
                    }
                    showReportMenu(v, entity);
                }
            });

            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is handed to the listener along with this holder. deleteMoment,
                    // which actually sends the request, is not called from this class.
                    notifyDelete();
                }
            });
        }

        /**
         * Applies upload progress for the moment with the same momentId, ignoring updates meant
         * for another moment after the holder was recycled. The bar fraction is reserved1 over
         * files*100+20: with 3 files and reserved1 = 150 it is 150/320, about 0.47. Once reserved1
         * passes files*100, which is 300 here, the moment gets the current time, content holders
         * refresh their date, and the bar is hidden.
         */
        public void updateProgress(MomentsEntity entity) {
            if (this.entity == null || this.entity.momentId != entity.momentId) {
                return;
            }
            // 20 extra steps are reserved for publishing after all files are uploaded
            uploadProgress.setProgress(entity.reserved1*1.0f/(entity.files.size()*100+20));
            // Keeps the holder's copy in step when an update arrives on a different object for the
            // same moment; in bind both are the same object.
            this.entity.reserved1 = entity.reserved1;
            if (entity.reserved1 > entity.files.size()*100) {
                this.entity.creationDate = ScreenUtils.getCurrentTimeSeconds();
                if (this instanceof MomentContentHolder) {
                    MomentContentHolder rawHolder = (MomentContentHolder)this;
                    rawHolder.dateText.setText(DateFormatUtil.formatTime(activity, entity.creationDate));
                }
                uploadProgress.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Asks the server to delete the bound moment by infoKey and shows the loader meanwhile. On
         * CODE_SUCCESS it posts a KIND_DELETED MomentsRecord on the default EventBus before
         * removing the moment here, so subscribers elsewhere learn of it. The loader is hidden
         * after any server answer, and a failed fresh request shows its error as a toast.
         */
        public void deleteMoment() {
            MomentDeleteParams request = new MomentDeleteParams(entity.infoKey, "");
            if (listener != null) {
                listener.onShowLoading();
            }
            RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
                @Override
                public void onSuccess(Object referrer, ApiResponse responses, boolean fromCache, String raw) {
                    // The answer is handled only when referrer is a MomentHolder and the adapter
                    // still has an activity.
                    if (referrer instanceof MomentHolder) {
                        MomentHolder holder = (MomentHolder)referrer;
                        if (activity == null) {
                            return;
                        }
                        MomentDeleteParams response = (MomentDeleteParams) responses;
                        if (response != null) {
                            if (response.code == ApiResponse.CODE_SUCCESS) {
                                EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_DELETED, holder.entity));
                                removeMoment(holder.entity);
                            }
                        }

                        if (listener != null) {
                            listener.onHideLoading();
                        }
                    }
                }

                @Override
                public void onProgress(Object referrer, long total, long current, String url) {
                }

                @Override
                public void onFailure(Object referrer, boolean fromCache, String error, String url) {
                    if (activity == null) {
                        return;
                    }
                    if (listener != null) {
                        listener.onHideLoading();
                    }
                    if (!fromCache) {
                        ToastUtils.show(activity, error);
                    }
                }
            });
        }

        private void notifyDelete() {
            if (listener != null) {
                listener.onDeleteMoment(this);
            }
        }

        /**
         * Binds the parts every moment row shares. Report and delete never show together: the
         * current user's own moments show delete and hide report, and everyone else's do the
         * opposite, compared by custId ignoring case. A moment still uploading shows the bar and
         * is passed to MomentsSyncManager.prepareUpload on every bind. Other moments get a reset,
         * hidden bar, and the background tap listener is replaced on each bind.
         */
        public void bind(final MomentsEntity entity) {
            this.entity = entity;
            if (APP.getInstance().getCustId().equalsIgnoreCase(entity.custId)) {
                reportView.setVisibility(View.GONE);
            } else {
                reportView.setVisibility(View.VISIBLE);
            }
            if (APP.getInstance().getCustId().equalsIgnoreCase(entity.custId)) {
                deleteText.setVisibility(View.VISIBLE);
            } else {
                deleteText.setVisibility(View.GONE);
            }
            // 上传任务
            if (entity.momentId > 0 && TextUtils.isEmpty(entity.infoId)) {
                uploadProgress.setVisibility(View.VISIBLE);
                updateProgress(entity);
                MomentsSyncManager.getInstance().prepareUpload(entity);
            } else {
                uploadProgress.setProgress(0);
                uploadProgress.setVisibility(View.INVISIBLE);
            }
            // 点击进入详情
            bgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ScreenUtils.isFastClick()) {
                        return;
                    }
                    if (entity.momentId > 0 && TextUtils.isEmpty(entity.infoId)) {
                        return;
                    }
                    if (activity == null) {
                        return;
                    }
                    if (entity.categoryId == 13 || entity.categoryId == 5 || entity.categoryId == 6) {
                        return;
                    }
                    // 视频播放
                    if (entity.categoryId == 4 && entity.files.size() > 1) {
                        String destMp4Url;
                        if (TextUtils.isEmpty(MomentHolder.this.entity.files.get(1).value)) {
                            destMp4Url = MomentHolder.this.entity.files.get(1).label;
                        } else {
                            destMp4Url = MomentHolder.this.entity.files.get(1).value;
                        }
                        if (destMp4Url.startsWith("http")) {
                            ArrayList<StoryInfo> videoEntries = new ArrayList<>();
                            StoryInfo videoEntity = new StoryInfo();
                            videoEntity.moments.add(MomentHolder.this.entity);
                            videoEntries.add(videoEntity);

                            Intent intent = new Intent(activity, ValraRaListActivity.class);
                            Bundle data = new Bundle();
                            data.putParcelableArrayList("data", videoEntries);
                            intent.putExtra("data", data);
                            intent.putExtra("is_load_more", false);
                            intent.putExtra("page", 1);
                            activity.startActivity(intent);

                            if(activity != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                                activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                            }
                        } else {
                            Intent intent = new Intent(activity, VideoPlayerActivity.class);
                            intent.putExtra("url", destMp4Url);
                            activity.startActivity(intent);

                            if(activity != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                                activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                            }
                        }
                        return;
                    }
                    if (MomentHolder.this.entity.isShowMenu != 0) {
                        Intent i = new Intent();
                        Bundle data = new Bundle();
                        data.putParcelable("data", MomentHolder.this.entity);
                        i.putExtra("data", data);
                        i.setClass(activity, MomentDetailActivity.class);
                        activity.startActivity(i);
                    }
                }
            });
        }
    }

    /**
     * Adds the author header, text and action bar to the base holder. Its click listeners, like
     * the base ones, read entity at click time, so translate, avatar, reply and like act on the
     * moment currently bound.
     */
    public class MomentContentHolder extends MomentHolder {
        public MaskImageView avatarImage;
        public ASWTextView nameText;
        public ASWTextView dateText;
        public ASWTextView authorText;
        public ASWTextView contentText;
        public ASWTextView translateText;
        public MaskImageView countryImage;
        public View operView;

        public ASWImageView replyIcon;
        public ASWImageView likeIcon;

        public View replyView;
        public View likeView;

        public MomentContentHolder(View v) {
            super(v);

            authorText = (ASWTextView)v.findViewById(R.id.authTV);
            translateText = (ASWTextView)v.findViewById(R.id.transTV);
            countryImage = (MaskImageView)v.findViewById(R.id.countryIV);
            replyView = v.findViewById(R.id.replyLL);
            likeView = v.findViewById(R.id.likeLL);
            operView = v.findViewById(R.id.operLL);
            replyIcon = (ASWImageView)v.findViewById(R.id.replyIV);
            likeIcon = (ASWImageView)v.findViewById(R.id.likeIV);
            avatarImage = (MaskImageView)v.findViewById(R.id.avatarIV);
            nameText = (ASWTextView)v.findViewById(R.id.nameTV);
            dateText = (ASWTextView)v.findViewById(R.id.dateTV);
            contentText = (ASWTextView)v.findViewById(R.id.contentTV);

            contentText.setLongClickable(false);

            translateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The 1 passed here is the value translateMoment hands to setMaxLength on a
                    // first request.
                    translateMoment(MomentContentHolder.this, MomentContentHolder.this.entity, 1);
                }
            });

            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On a profile list the avatar tap does nothing. Elsewhere it opens
                    // UserDetail2Activity with the author's id and name.
                    if (TextUtils.isEmpty(profileUserId)) {
                        Intent i = new Intent(activity, UserDetail2Activity.class);
                        i.putExtra("cust_id", entity.custId);
                        i.putExtra("cust_name", entity.custName);
                        activity.startActivity(i);
                    }
                }
            });

            replyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ScreenUtils.isFastClick()) {
                        return;
                    }
                    if (entity.momentId > 0 && TextUtils.isEmpty(entity.infoId)) {
                        return;
                    }
                    Intent i = new Intent(activity, PopReplyActivity.class);
                    Bundle data = new Bundle();
                    data.putParcelable("data", entity);
                    i.putExtra("data", data);
                    activity.startActivity(i);

                    // The reply screen opens with no transition animation below API 34, under the
                    // same version guard used for the fades.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                        activity.overridePendingTransition(0, 0);
                    }
                }
            });

            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uploading moments cannot be liked, and likeMoment itself ignores moments
                    // already liked.
                    if (entity.momentId > 0 && TextUtils.isEmpty(entity.infoId)) {
                        return;
                    }
                    likeMoment();
                }
            });
        }

        @Override
        public void bind(final MomentsEntity entity) {
            super.bind(entity);

            nameText.setText(entity.custName);
            dateText.setText(DateFormatUtil.formatTime(activity, entity.creationDate));
            if (entity.creationDate == 0) {
                dateText.setVisibility(View.GONE);
            } else {
                dateText.setVisibility(View.VISIBLE);
            }
            // Avatars load at avatarSize in both directions, and the final argument is true only
            // for other users' moments.
            avatarImage.loadUrlSizedFlag(ApiUrls.getAvatarUrl(entity.custId), avatarSize, avatarSize, !entity.custId.equalsIgnoreCase(APP.getInstance().getCustId()));
            if (entity.isLike == 1) {
                likeIcon.setImageResource(R.drawable.ic_moment_like);
            } else {
                likeIcon.setImageResource(R.drawable.ic_moments_unlike);
            }

            if (entity.isShowMenu == 0) {
                operView.setVisibility(View.GONE);
            } else {
                operView.setVisibility(View.VISIBLE);
            }

            // The name may take at most the screen width minus 120dp; at a density where 120dp is
            // 360 px, a 1080 px screen leaves 720 px.
            nameText.setMaxWidth(mScreenWidth - ScreenUtils.dpToPx(120));
            if (TextUtils.isEmpty(entity.countryId) || entity.countryId.equalsIgnoreCase("0")) {
                countryImage.setVisibility(View.GONE);
            } else {
                countryImage.loadUrlSimple(ApiUrls.getFlagUrl("" + entity.countryId));
                countryImage.setVisibility(View.VISIBLE);
            }

            if (entity.isAuth != 0) {
                authorText.setVisibility(View.VISIBLE);
            } else {
                authorText.setVisibility(View.GONE);
            }

            refreshContent();
        }

        @Override
        public void updateProgress(MomentsEntity entity) {
            super.updateProgress(entity);
            if (entity.creationDate == 0) {
                dateText.setVisibility(View.GONE);
            } else {
                dateText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows either the original text or the stored translation and sets the toggle label to
         * match. With no extraText, the original (urlTitle first, else content) shows with the
         * view_translation label in link color. With a translation, the toggle shows the
         * original_text label in normal text color. Content and toggle both hide when there is no
         * text. Links are re-added after each setText: white for category 1 moments that have
         * files, link color otherwise.
         */
        public void refreshContent() {
            if (TextUtils.isEmpty(entity.extraText)) {
                String src = "";
                if (TextUtils.isEmpty(entity.urlTitle)) {
                    src = entity.content;
                } else {
                    src = entity.urlTitle;
                }
                contentText.setText(EmojiSpans.buildEmojiText(activity, src));
                if (TextUtils.isEmpty(src)) {
                    contentText.setVisibility(View.GONE);
                    translateText.setVisibility(View.GONE);
                } else {
                    contentText.setVisibility(View.VISIBLE);
                    translateText.setVisibility(View.VISIBLE);
                }
                translateText.setText(R.string.view_translation);
                translateText.setTextColor(ContextCompat.getColor(activity, R.color.LinkColor));
            } else {
                contentText.setText(EmojiSpans.buildEmojiText(activity, entity.extraText));
                if (TextUtils.isEmpty(entity.extraText)) {
                    contentText.setVisibility(View.GONE);
                    translateText.setVisibility(View.GONE);
                } else {
                    contentText.setVisibility(View.VISIBLE);
                    translateText.setVisibility(View.VISIBLE);
                }
                translateText.setText(R.string.original_text);
                translateText.setTextColor(ContextCompat.getColor(activity, R.color.TextColor));
            }

            if (entity.categoryId == 1 && entity.files.size() > 0) {
                linkifyContent(contentText, R.color.WhiteColor);
            } else {
                linkifyContent(contentText, R.color.LinkColor);
            }
        }

        /**
         * Likes the moment once; an already-liked moment returns at once, so liking cannot be
         * undone here. The entity and icon switch to liked immediately. A 500 ms animation then
         * grows the icon to 1.5x while fading it out. The end listener restores full alpha and
         * scale 1, so the liked icon stays visible afterwards. The like goes out through
         * APP.sendLikeMessage, and no server answer is handled here.
         */
        public void likeMoment() {
            if (entity.isLike != 0) {
                return;
            }
            entity.isLike = 1;
            likeIcon.setImageResource(R.drawable.ic_moment_like);
            AnimatorSet likeAnim = new AnimatorSet();
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(likeIcon, "alpha", 1, 0f);
            ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(likeIcon, "scaleX", likeIcon.getScaleX(), 1.5f);
            ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(likeIcon, "scaleY", likeIcon.getScaleY(), 1.5f);
            likeAnim.setDuration(500);
            likeAnim.setInterpolator(new AccelerateInterpolator());
            likeAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    likeIcon.setAlpha(1);
                    likeIcon.setScaleX(1);
                    likeIcon.setScaleY(1);
                    likeIcon.requestLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            likeAnim.playTogether(scaleAnimationX, scaleAnimationY, alphaAnimation);
            likeAnim.start();
            // For categories 2 and 4 with files, the first file's label is passed along to
            // sendLikeMessage; other moments pass an empty string.
            String content = "";
            int categoryId = entity.categoryId;
            if ((categoryId == 2 || categoryId == 4) && entity.files.size() > 0) {
                content = entity.files.get(0).label;
            }
            APP.getInstance().sendLikeMessage(TextUtil.toIntOrZero(entity.custId), entity.custName, "[心]", entity.infoKey, entity.content, content, entity.categoryId);
        }
    }

    /**
     * Video row with a cover sized from the first file, a speaker toggle, a remaining-time label
     * and a loading indicator. Playback is not started here: the first bound video after a reset
     * is passed to listener.onPlayHolder. The time, speaker and loading methods are public so that
     * caller can update the row.
     */
    public class VideoHolder extends MomentContentHolder {
        public MaskImageView coverImage;
        public ASWTextView timeText;
        public RelativeLayout coverContainer;
        public LinearLayout playerContent;
        public MaskImageView loadingImage;
        public ASWImageView speakerIcon;

        public VideoHolder(View v) {
            super(v);

            coverImage = (MaskImageView)v.findViewById(R.id.pic1);
            coverImage.recycleOld = true;
            loadingImage = (MaskImageView)v.findViewById(R.id.loadingIV);
            loadingImage.timeoutEnabled = true;
            speakerIcon = (ASWImageView)v.findViewById(R.id.speakerIV);
            timeText = (ASWTextView)v.findViewById(R.id.timeTV);
            playerContent = (LinearLayout)v.findViewById(R.id.playerContentLL);
            coverContainer = (RelativeLayout)v.findViewById(R.id.pic1RL);

            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A cover tap opens the video through openMedia with no rectangles.
                    // getItemViewType routes only category 4 moments with two or more files to
                    // this holder, so it takes the video path there.
                    openMedia(entity, 0, new ArrayList());
                }
            });
            speakerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // onToggleMute returns the new mute state, which is stored in
                        // APP.videoMuted. Ad rows read the same field, so both kinds of row show
                        // the same speaker icon after their next update.
                        APP.videoMuted = listener.onToggleMute();

                        updateSpeakerIcon();
                    }
                }
            });
        }

        @Override
        public void bind(MomentsEntity entity) {
            super.bind(entity);
            timeText.setVisibility(View.GONE);
            updateSpeakerIcon();
            MomentTag tag = entity.files.get(0);
            int[] size = ScreenUtils.getImageSize(tag.label);
            if (size[1] > 0) {
                int width = mScreenWidth;
                int height = (int)(width/(size[0]*1.0f/size[1]));
                if (height > mScreenHeight - ScreenUtils.dpToPx(160)) {
                    height = mScreenHeight - ScreenUtils.dpToPx(160);
                }
                size = new int[2];
                size[0] = width;
                size[1] = height;
            } else {
                size = new int[2];
                size[0] = 0;
                size[1] = 0;
            }

            ViewGroup.LayoutParams params = coverContainer.getLayoutParams();
            params.height = size[1];
            coverContainer.setLayoutParams(params);
            coverContainer.setVisibility(View.VISIBLE);
            coverImage.loadImageSize(tag.label, getSmallUrl(tag.label), size[0], size[1]);
            // Only the first bound video is handed to the listener for autoplay
            if (!autoPlayed) {
                autoPlayed = true;
                if (listener != null) {
                    listener.onPlayHolder(this);
                }
            }
        }

        public void updateSpeakerIcon() {
            if (APP.videoMuted) {
                speakerIcon.setImageResource(R.drawable.ic_video_speaker_mute);
            } else {
                speakerIcon.setImageResource(R.drawable.ic_video_speaker);
            }
        }

        /**
         * Shows the remaining time as mm:ss from milliseconds. Example: duration 95000 and
         * position 20000 leave 75000, so m = 1, s = 15000, and the label reads "01:15". A duration
         * of 0 or less hides the label instead.
         */
        public void updateTimeText(int duration, int position) {
            if (duration <= 0) {
                timeText.setVisibility(View.GONE);
                return;
            }
            int restTime = duration - position;
            int m = restTime / (60*1000);
            int s = restTime % (60*1000);
            DecimalFormat df = new DecimalFormat("00");
            timeText.setText(df.format(m) + ":" + df.format(s/1000));
            timeText.setVisibility(View.VISIBLE);
        }

        public void setTimeVisibility(int visibility) {
            timeText.setVisibility(visibility);
        }

        public void showSpeaker() {
            updateSpeakerIcon();
            speakerIcon.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the loading image and starts its timeout, which the constructor enabled through
         * timeoutEnabled.
         */
        private void showLoading() {
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.startTimeout();
        }

        private void hideLoading() {
            loadingImage.setVisibility(View.GONE);
            loadingImage.onReset();
        }

        /**
         * Any state other than View.GONE shows the loader, so VISIBLE and INVISIBLE both count as
         * loading.
         */
        public void setLoadState(int state) {
            if (state == View.GONE) {
                hideLoading();
            } else {
                showLoading();
            }
        }

        public void onPlaybackState(int state) {
        }
    }

    /**
     * Text-only row. The header, text, translation and actions from MomentContentHolder are all it
     * needs, so bind just defers to them.
     */
    public class TextHolder extends MomentContentHolder {

        public TextHolder(View v) {
            super(v);
        }

        @Override
        public void bind(MomentsEntity entity) {
            super.bind(entity);
        }
    }

    /**
     * Single-picture row, sized like the video cover except that the height is capped at the
     * screen width, giving at most a square.
     */
    public class OnePicHolder extends MomentContentHolder {
        public RelativeLayout picContainer;
        public ASWImageView gifIcon;
        public MaskImageView picImage;

        public OnePicHolder(View v) {
            super(v);

            picImage = (MaskImageView)v.findViewById(R.id.pic1);
            picImage.timeoutEnabled = true;
            gifIcon = (ASWImageView)v.findViewById(R.id.gifIV1);
            picContainer = (RelativeLayout)v.findViewById(R.id.pic1RL);

            picImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The window rectangle of the tapped picture is the only rectangle passed to
                    // openMedia, together with index 0.
                    ArrayList<Rect> rects = new ArrayList<>();
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    Rect rect = new Rect();
                    rect.left = location[0];
                    rect.top = location[1];
                    rect.right = rect.left + picImage.getWidth();
                    rect.bottom = rect.top + picImage.getHeight();
                    rects.add(rect);
                    openMedia(entity, 0, rects);
                }
            });

            picImage.recycleOld = true;
        }

        @Override
        public void bind(MomentsEntity entity) {
            super.bind(entity);
            MomentTag tag = entity.files.get(0);
            int[] size = ScreenUtils.getImageSize(tag.label);
            if (size[1] > 0) {
                int width = mScreenWidth;
                int height = (int)(width/(size[0]*1.0f/size[1]));
                if (height > mScreenWidth) {
                    height = mScreenWidth;
                }
                size = new int[2];
                size[0] = width;
                size[1] = height;
            } else {
                size = new int[2];
                size[0] = 0;
                size[1] = 0;
            }

            // The picture gets RelativeLayout params and its container LinearLayout params, both
            // with the same computed height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size[1]);
            picImage.setLayoutParams(params);
            picImage.loadImageSize(tag.label, getSmallUrl(tag.label), size[0], size[1]);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size[1]);
            picContainer.setLayoutParams(params1);

            // The GIF badge follows ScreenUtils.isGifFile on the label and is hidden otherwise, so
            // a recycled row does not keep an old badge.
            if (ScreenUtils.isGifFile(tag.label)) {
                gifIcon.setVisibility(View.VISIBLE);
            } else {
                gifIcon.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Two equal squares, each half the screen width (540 x 540 on a 1080 px screen), sized once in
     * the constructor since nothing in them depends on the moment. The right container has a 1dp
     * left margin.
     */
    public class TwoPicHolder extends MomentContentHolder {
        public RelativeLayout leftContainer;
        public RelativeLayout rightContainer;
        public ASWImageView leftGif;
        public ASWImageView rightGif;
        public MaskImageView leftImage;
        public MaskImageView rightImage;

        public TwoPicHolder(View v) {
            super(v);

            leftImage = (MaskImageView)v.findViewById(R.id.pic1);
            leftGif = (ASWImageView)v.findViewById(R.id.gifIV1);
            rightImage = (MaskImageView)v.findViewById(R.id.pic2);
            rightGif = (ASWImageView)v.findViewById(R.id.gifIV2);
            leftContainer = (RelativeLayout)v.findViewById(R.id.pic1RL);
            rightContainer = (RelativeLayout)v.findViewById(R.id.pic2RL);

            leftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both rectangles are always collected, and the index tells the viewer which
                    // picture was tapped.
                    openMedia(entity, 0, collectRects());
                }
            });
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 1, collectRects());
                }
            });

            leftImage.recycleOld = true;
            rightImage.recycleOld = true;

            int width = mScreenWidth/2;
            int height = mScreenWidth/2;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            leftImage.setLayoutParams(params);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
            leftContainer.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
            rightImage.setLayoutParams(params2);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(width, height);
            params3.leftMargin = ScreenUtils.dpToPx(1);
            rightContainer.setLayoutParams(params3);
        }

        @Override
        public void bind(MomentsEntity entity) {
            super.bind(entity);

            leftImage.loadUrlIgnoringKey(entity.files.get(0).label, getSmallUrl(entity.files.get(0).label));
            rightImage.loadUrlIgnoringKey(entity.files.get(1).label, getSmallUrl(entity.files.get(1).label));

            if (ScreenUtils.isGifFile(entity.files.get(0).label)) {
                leftGif.setVisibility(View.VISIBLE);
            } else {
                leftGif.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(1).label)) {
                rightGif.setVisibility(View.VISIBLE);
            } else {
                rightGif.setVisibility(View.GONE);
            }
        }

        /**
         * Collects the window rectangles of both pictures in file order, matching the indices
         * openMedia receives.
         */
        private ArrayList<Rect> collectRects() {
            ArrayList<Rect> rects = new ArrayList<>();

            int[] location = new int[2];
            leftImage.getLocationInWindow(location);
            Rect rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + leftImage.getWidth();
            rect.bottom = rect.top + leftImage.getHeight();
            rects.add(rect);

            int[] location1 = new int[2];
            rightImage.getLocationInWindow(location1);
            Rect rect1 = new Rect();
            rect1.left = location1[0];
            rect1.top = location1[1];
            rect1.right = rect1.left + rightImage.getWidth();
            rect1.bottom = rect1.top + rightImage.getHeight();
            rects.add(rect1);

            return rects;
        }
    }

    /**
     * Three-picture layout whose first picture is a half-width column as tall as the screen is
     * wide: 540 x 1080 on a 1080 px screen. The other two are squares of (screen width - 1dp) / 2,
     * truncated; with 1dp = 3 px that is (1080 - 3) / 2 = 538. The third has a 1dp top margin.
     * getItemViewType picks this layout when the first picture is not wider than tall.
     */
    public class ThreePicTopHolder extends MomentContentHolder {
        public RelativeLayout container1;
        public ASWImageView gif1;
        public MaskImageView pic1Image;
        public RelativeLayout container2;
        public ASWImageView gif2;
        public MaskImageView pic2Image;
        public RelativeLayout container3;
        public ASWImageView gif3;
        public MaskImageView pic3Image;

        public ThreePicTopHolder(View v) {
            super(v);
            pic1Image = (MaskImageView)v.findViewById(R.id.pic1);
            pic1Image.timeoutEnabled = true;
            pic2Image = (MaskImageView)v.findViewById(R.id.pic2);
            pic3Image = (MaskImageView)v.findViewById(R.id.pic3);
            gif1 = (ASWImageView)v.findViewById(R.id.gifIV1);
            gif2 = (ASWImageView)v.findViewById(R.id.gifIV2);
            gif3 = (ASWImageView)v.findViewById(R.id.gifIV3);
            container1 = (RelativeLayout)v.findViewById(R.id.pic1RL);
            container2 = (RelativeLayout)v.findViewById(R.id.pic2RL);
            container3 = (RelativeLayout)v.findViewById(R.id.pic3RL);

            pic1Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 0, collectRects());
                }
            });
            pic2Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 1, collectRects());
                }
            });
            pic3Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 2, collectRects());
                }
            });

            pic1Image.recycleOld = true;
            pic2Image.recycleOld = true;
            pic3Image.recycleOld = true;

            // The loop only chooses sizes by index; nothing here depends on the moment, so it runs
            // once per holder.
            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    int height = mScreenWidth;
                    int width = (int)(height/2.0f);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    pic1Image.setLayoutParams(params);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                    container1.setLayoutParams(params1);
                } else {
                    int width = (int)((mScreenWidth - ScreenUtils.dpToPx(1))/2.0f);
                    int height = width;
                    if (i == 1) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        pic2Image.setLayoutParams(params);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                        container2.setLayoutParams(params1);
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        pic3Image.setLayoutParams(params);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                        params1.topMargin = ScreenUtils.dpToPx(1);
                        container3.setLayoutParams(params1);
                    }
                }
            }
        }

        @Override
        public void bind(MomentsEntity entity) {
            super.bind(entity);

            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    pic1Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else if (i == 1) {
                    pic2Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else {
                    pic3Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                }
            }

            if (ScreenUtils.isGifFile(entity.files.get(0).label)) {
                gif1.setVisibility(View.VISIBLE);
            } else {
                gif1.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(1).label)) {
                gif2.setVisibility(View.VISIBLE);
            } else {
                gif2.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(2).label)) {
                gif3.setVisibility(View.VISIBLE);
            } else {
                gif3.setVisibility(View.GONE);
            }
        }

        /**
         * Collects the three pictures' window rectangles in file order.
         */
        private ArrayList<Rect> collectRects() {
            ArrayList<Rect> rects = new ArrayList<>();

            int[] location = new int[2];
            pic1Image.getLocationInWindow(location);
            Rect rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + pic1Image.getWidth();
            rect.bottom = rect.top + pic1Image.getHeight();
            rects.add(rect);

            int[] location1 = new int[2];
            pic2Image.getLocationInWindow(location1);
            Rect rect1 = new Rect();
            rect1.left = location1[0];
            rect1.top = location1[1];
            rect1.right = rect1.left + pic2Image.getWidth();
            rect1.bottom = rect1.top + pic2Image.getHeight();
            rects.add(rect1);

            int[] location2 = new int[2];
            pic3Image.getLocationInWindow(location2);
            Rect rect2 = new Rect();
            rect2.left = location2[0];
            rect2.top = location2[1];
            rect2.right = rect2.left + pic3Image.getWidth();
            rect2.bottom = rect2.top + pic3Image.getHeight();
            rects.add(rect2);

            return rects;
        }
     }

     /**
      * Three-picture layout whose first picture spans the screen at three-quarters height, 1080 x
      * 810 on a 1080 px screen. The other two are squares of (screen width - 1dp) / 2, and the
      * third has a 1dp left margin. getItemViewType picks it when the first picture is wider than
      * tall.
      */
     public class ThreePicLeftHolder extends MomentContentHolder {
         public MaskImageView pic1Image;
         public MaskImageView pic2Image;
         public MaskImageView pic3Image;
         public ASWImageView gif1;
         public ASWImageView gif2;
         public ASWImageView gif3;
         public RelativeLayout container1;
         public RelativeLayout container2;
         public RelativeLayout container3;

         public ThreePicLeftHolder(View v) {
             super(v);
             pic1Image = (MaskImageView)v.findViewById(R.id.pic1);
             pic1Image.timeoutEnabled = true;
             pic2Image = (MaskImageView)v.findViewById(R.id.pic2);
             pic3Image = (MaskImageView)v.findViewById(R.id.pic3);
             gif1 = (ASWImageView)v.findViewById(R.id.gifIV1);
             gif2 = (ASWImageView)v.findViewById(R.id.gifIV2);
             gif3 = (ASWImageView)v.findViewById(R.id.gifIV3);
             container1 = (RelativeLayout)v.findViewById(R.id.pic1RL);
             container2 = (RelativeLayout)v.findViewById(R.id.pic2RL);
             container3 = (RelativeLayout)v.findViewById(R.id.pic3RL);

             pic1Image.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     openMedia(entity, 0, collectRects());
                 }
             });
             pic2Image.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     openMedia(entity, 1, collectRects());
                 }
             });
             pic3Image.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     openMedia(entity, 2, collectRects());
                 }
             });

             pic1Image.recycleOld = true;
             pic2Image.recycleOld = true;
             pic3Image.recycleOld = true;

             for (int i = 0; i < 3; i++) {
                 if (i == 0) {
                     int width = mScreenWidth;
                     int height = (int)(3.0f*width/4.0f);
                     RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                     pic1Image.setLayoutParams(params);
                     LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                     container1.setLayoutParams(params1);
                 } else {
                     int width = (int)((mScreenWidth - ScreenUtils.dpToPx(1))/2.0f);
                     int height = width;
                     if (i == 1) {
                         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                         pic2Image.setLayoutParams(params);
                         LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                         container2.setLayoutParams(params1);
                     } else {
                         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                         pic3Image.setLayoutParams(params);
                         LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                         params1.leftMargin = ScreenUtils.dpToPx(1);
                         container3.setLayoutParams(params1);
                     }
                 }
             }
         }

        @Override
        public void bind(MomentsEntity entity) {
            super.bind(entity);

            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    pic1Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else if (i == 1) {
                    pic2Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else {
                    pic3Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                }
            }

            if (ScreenUtils.isGifFile(entity.files.get(0).label)) {
                gif1.setVisibility(View.VISIBLE);
            } else {
                gif1.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(1).label)) {
                gif2.setVisibility(View.VISIBLE);
            } else {
                gif2.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(2).label)) {
                gif3.setVisibility(View.VISIBLE);
            } else {
                gif3.setVisibility(View.GONE);
            }
        }

        /**
         * Collects the three pictures' window rectangles in file order, matching the indices
         * openMedia receives.
         */
        private ArrayList<Rect> collectRects() {
            ArrayList<Rect> rects = new ArrayList<>();

            int[] location = new int[2];
            pic1Image.getLocationInWindow(location);
            Rect rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + pic1Image.getWidth();
            rect.bottom = rect.top + pic1Image.getHeight();
            rects.add(rect);

            int[] location1 = new int[2];
            pic2Image.getLocationInWindow(location1);
            Rect rect1 = new Rect();
            rect1.left = location1[0];
            rect1.top = location1[1];
            rect1.right = rect1.left + pic2Image.getWidth();
            rect1.bottom = rect1.top + pic2Image.getHeight();
            rects.add(rect1);

            int[] location2 = new int[2];
            pic3Image.getLocationInWindow(location2);
            Rect rect2 = new Rect();
            rect2.left = location2[0];
            rect2.top = location2[1];
            rect2.right = rect2.left + pic3Image.getWidth();
            rect2.bottom = rect2.top + pic3Image.getHeight();
            rects.add(rect2);

            return rects;
        }
    }

    /**
     * Grid for four or more files when the first picture is wider than tall. The first picture is
     * full width at three-quarters height, followed by three squares of (screen width - 2dp) / 3.
     * With 1dp = 3 px on a 1080 px screen the squares are (1080 - 6) / 3 = 358 px, and the fourth
     * is 1dp wider at 361. The constructor leaves the count label visible; bind then shows or
     * hides it.
     */
    public class FourPicTallHolder extends MomentContentHolder {

        public ASWTextView countText;
        public MaskImageView pic1Image;
        public RelativeLayout container1;
        public ASWImageView gif1;
        public MaskImageView pic2Image;
        public RelativeLayout container2;
        public ASWImageView gif2;
        public MaskImageView pic3Image;
        public RelativeLayout container3;
        public ASWImageView gif3;
        public MaskImageView pic4Image;
        public RelativeLayout container4;
        public ASWImageView gif4;

        public FourPicTallHolder(View v) {
            super(v);
            countText = (ASWTextView)v.findViewById(R.id.numTV);
            pic1Image = (MaskImageView)v.findViewById(R.id.pic1);
            pic1Image.timeoutEnabled = true;
            pic2Image = (MaskImageView)v.findViewById(R.id.pic2);
            pic3Image = (MaskImageView)v.findViewById(R.id.pic3);
            pic4Image = (MaskImageView)v.findViewById(R.id.pic4);
            gif1 = (ASWImageView)v.findViewById(R.id.gifIV1);
            gif2 = (ASWImageView)v.findViewById(R.id.gifIV2);
            gif3 = (ASWImageView)v.findViewById(R.id.gifIV3);
            gif4 = (ASWImageView)v.findViewById(R.id.gifIV4);
            container1 = (RelativeLayout)v.findViewById(R.id.pic1RL);
            container2 = (RelativeLayout)v.findViewById(R.id.pic2RL);
            container3 = (RelativeLayout)v.findViewById(R.id.pic3RL);
            container4 = (RelativeLayout)v.findViewById(R.id.pic4RL);

            pic1Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 0, collectRects());
                }
            });
            pic2Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 1, collectRects());
                }
            });
            pic3Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 2, collectRects());
                }
            });
            pic4Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 3, collectRects());
                }
            });

            pic1Image.recycleOld = true;
            pic2Image.recycleOld = true;
            pic3Image.recycleOld = true;
            pic4Image.recycleOld = true;

            int width;
            int height;
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    width = mScreenWidth;
                    height = (int)(3.0f*width/4.0f);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    pic1Image.setLayoutParams(params);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                    container1.setLayoutParams(params1);
                } else {
                    width = (int)((mScreenWidth - ScreenUtils.dpToPx(2))/3.0f);
                    height = width;
                    // The count label gets the fourth picture's size and is anchored to the
                    // bottom-right of its parent. The loop sets it on each of the three square
                    // passes with the same values.
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(height + ScreenUtils.dpToPx(1), height);
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    countText.setLayoutParams(params2);
                    countText.setVisibility(View.VISIBLE);
                    if (i == 1) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        pic2Image.setLayoutParams(params);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                        container2.setLayoutParams(params1);
                    } else if (i == 2) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        pic3Image.setLayoutParams(params);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                        params1.leftMargin = ScreenUtils.dpToPx(1);
                        container3.setLayoutParams(params1);
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width + ScreenUtils.dpToPx(1), height);
                        pic4Image.setLayoutParams(params);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width + ScreenUtils.dpToPx(1), height);
                        params1.leftMargin = ScreenUtils.dpToPx(1);
                        container4.setLayoutParams(params1);
                    }
                }
            }
        }

        @Override
        public void bind(MomentsEntity entity) {
            super.bind(entity);

            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    int width = mScreenWidth;
                    pic1Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else if (i == 1) {
                    pic2Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else if (i == 2) {
                    pic3Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else {
                    pic4Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                }
            }

            if (entity.files.size() > 4) {
                countText.setText("+" + (entity.files.size() - 4));
                countText.setVisibility(View.VISIBLE);
            } else {
                countText.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(0).label)) {
                gif1.setVisibility(View.VISIBLE);
            } else {
                gif1.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(1).label)) {
                gif2.setVisibility(View.VISIBLE);
            } else {
                gif2.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(2).label)) {
                gif3.setVisibility(View.VISIBLE);
            } else {
                gif3.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(3).label)) {
                gif4.setVisibility(View.VISIBLE);
            } else {
                gif4.setVisibility(View.GONE);
            }
        }

        /**
         * Collects the four pictures' window rectangles in file order; extra hidden files get
         * none.
         */
        private ArrayList<Rect> collectRects() {
            ArrayList<Rect> rects = new ArrayList<>();

            int[] location = new int[2];
            pic1Image.getLocationInWindow(location);
            Rect rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + pic1Image.getWidth();
            rect.bottom = rect.top + pic1Image.getHeight();
            rects.add(rect);

            int[] location1 = new int[2];
            pic2Image.getLocationInWindow(location1);
            Rect rect1 = new Rect();
            rect1.left = location1[0];
            rect1.top = location1[1];
            rect1.right = rect1.left + pic2Image.getWidth();
            rect1.bottom = rect1.top + pic2Image.getHeight();
            rects.add(rect1);

            int[] location2 = new int[2];
            pic3Image.getLocationInWindow(location2);
            Rect rect2 = new Rect();
            rect2.left = location2[0];
            rect2.top = location2[1];
            rect2.right = rect2.left + pic3Image.getWidth();
            rect2.bottom = rect2.top + pic3Image.getHeight();
            rects.add(rect2);

            int[] location3 = new int[2];
            pic4Image.getLocationInWindow(location3);
            Rect rect3 = new Rect();
            rect3.left = location3[0];
            rect3.top = location3[1];
            rect3.right = rect3.left + pic4Image.getWidth();
            rect3.bottom = rect3.top + pic4Image.getHeight();
            rects.add(rect3);

            return rects;
        }
     }

    /**
     * Grid for four or more files when the first picture is not wider than tall.
     * RelativeLayout.LayoutParams takes width first, so the first picture comes out two-thirds of
     * the screen wide and a full screen width tall: 720 x 1080 on a 1080 px screen. The other
     * three are squares of (screen width - 2dp) / 3, the third and fourth with a 1dp top margin.
     * The count label is as wide as a square and 1dp taller.
     */
    public class FourPicWideHolder extends MomentContentHolder {
        public ASWTextView countText;
        public MaskImageView pic1Image;
        public RelativeLayout container1;
        public ASWImageView gif1;
        public MaskImageView pic2Image;
        public RelativeLayout container2;
        public ASWImageView gif2;
        public MaskImageView pic3Image;
        public RelativeLayout container3;
        public ASWImageView gif3;
        public MaskImageView pic4Image;
        public RelativeLayout container4;
        public ASWImageView gif4;

        public FourPicWideHolder(View v) {
            super(v);
            countText = (ASWTextView)v.findViewById(R.id.numTV);
            pic1Image = (MaskImageView)v.findViewById(R.id.pic1);
            pic1Image.timeoutEnabled = true;
            pic2Image = (MaskImageView)v.findViewById(R.id.pic2);
            pic3Image = (MaskImageView)v.findViewById(R.id.pic3);
            pic4Image = (MaskImageView)v.findViewById(R.id.pic4);
            gif1 = (ASWImageView)v.findViewById(R.id.gifIV1);
            gif2 = (ASWImageView)v.findViewById(R.id.gifIV2);
            gif3 = (ASWImageView)v.findViewById(R.id.gifIV3);
            gif4 = (ASWImageView)v.findViewById(R.id.gifIV4);
            container1 = (RelativeLayout)v.findViewById(R.id.pic1RL);
            container2 = (RelativeLayout)v.findViewById(R.id.pic2RL);
            container3 = (RelativeLayout)v.findViewById(R.id.pic3RL);
            container4 = (RelativeLayout)v.findViewById(R.id.pic4RL);

            pic1Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 0, collectRects());
                }
            });
            pic2Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 1, collectRects());
                }
            });
            pic3Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 2, collectRects());
                }
            });
            pic4Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(entity, 3, collectRects());
                }
            });

            pic1Image.recycleOld = true;
            pic2Image.recycleOld = true;
            pic3Image.recycleOld = true;
            pic4Image.recycleOld = true;

            int width;
            int height;
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    width = mScreenWidth;
                    height = (int)(2.0f*width/3.0f);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, width);
                    pic1Image.setLayoutParams(params);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(height, width);
                    container1.setLayoutParams(params1);
                } else {
                    width = (int)((mScreenWidth - ScreenUtils.dpToPx(2))/3.0f);
                    height = width;
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height + ScreenUtils.dpToPx(1));
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    countText.setLayoutParams(params2);
                    countText.setVisibility(View.VISIBLE);
                    if (i == 1) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        pic2Image.setLayoutParams(params);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                        container2.setLayoutParams(params1);
                    } else if (i == 2) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        pic3Image.setLayoutParams(params);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                        params1.topMargin = ScreenUtils.dpToPx(1);
                        container3.setLayoutParams(params1);
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        pic4Image.setLayoutParams(params);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
                        params1.topMargin = ScreenUtils.dpToPx(1);
                        container4.setLayoutParams(params1);
                    }
                }
            }
        }

        @Override
        public void bind(MomentsEntity entity) {
            super.bind(entity);

            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    pic1Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else if (i == 1) {
                    pic2Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else if (i == 2) {
                    pic3Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                } else {
                    pic4Image.loadUrlIgnoringKey(entity.files.get(i).label, getSmallUrl(entity.files.get(i).label));
                }
            }

            if (entity.files.size() > 4) {
                countText.setText("+" + (entity.files.size() - 4));
                countText.setVisibility(View.VISIBLE);
            } else {
                countText.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(0).label)) {
                gif1.setVisibility(View.VISIBLE);
            } else {
                gif1.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(1).label)) {
                gif2.setVisibility(View.VISIBLE);
            } else {
                gif2.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(2).label)) {
                gif3.setVisibility(View.VISIBLE);
            } else {
                gif3.setVisibility(View.GONE);
            }

            if (ScreenUtils.isGifFile(entity.files.get(3).label)) {
                gif4.setVisibility(View.VISIBLE);
            } else {
                gif4.setVisibility(View.GONE);
            }
        }

        /**
         * Collects the four pictures' window rectangles in file order.
         */
        private ArrayList<Rect> collectRects() {
            ArrayList<Rect> rects = new ArrayList<>();

            int[] location = new int[2];
            pic1Image.getLocationInWindow(location);
            Rect rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + pic1Image.getWidth();
            rect.bottom = rect.top + pic1Image.getHeight();
            rects.add(rect);

            int[] location1 = new int[2];
            pic2Image.getLocationInWindow(location1);
            Rect rect1 = new Rect();
            rect1.left = location1[0];
            rect1.top = location1[1];
            rect1.right = rect1.left + pic2Image.getWidth();
            rect1.bottom = rect1.top + pic2Image.getHeight();
            rects.add(rect1);

            int[] location2 = new int[2];
            pic3Image.getLocationInWindow(location2);
            Rect rect2 = new Rect();
            rect2.left = location2[0];
            rect2.top = location2[1];
            rect2.right = rect2.left + pic3Image.getWidth();
            rect2.bottom = rect2.top + pic3Image.getHeight();
            rects.add(rect2);

            int[] location3 = new int[2];
            pic4Image.getLocationInWindow(location3);
            Rect rect3 = new Rect();
            rect3.left = location3[0];
            rect3.top = location3[1];
            rect3.right = rect3.left + pic4Image.getWidth();
            rect3.bottom = rect3.top + pic4Image.getHeight();
            rects.add(rect3);

            return rects;
        }
    }

    /**
     * Row for category 9 moments. It shows either a video area or a sized image, a text line from
     * custName, and an action button whose behavior depends on typeId. Unlike the moment holders
     * it keeps its own entity and a loading flag that blocks a second download from the same
     * holder. playerShown limits the speaker and loading indicator to video ads.
     */
    public class LocalAdHolder extends RecyclerView.ViewHolder {
        ASWImageView speakerIcon;
        LinearLayout playerContent;
        MaskImageView loadingImage;
        ASWTextView adText;
        private MaskImageView adImage;
        private ASWButton actionButton;
        public MomentsEntity entity;
        private boolean loading = false;
        private NumberProgressBar downloadProgress;
        private boolean playerShown = false;

        public LocalAdHolder(View v) {
            super(v);
            v.setTag(this);
            speakerIcon = (ASWImageView)v.findViewById(R.id.speakerIV);
            loadingImage = (MaskImageView)v.findViewById(R.id.loadingIV);
            loadingImage.timeoutEnabled = true;
            playerContent = (LinearLayout)v.findViewById(R.id.playerContentLL);
            adText = (ASWTextView)v.findViewById(R.id.tvLocalAdContent);
            adImage = (MaskImageView) v.findViewById(R.id.mivLocalAdimage);
            adImage.recycleOld = true;
            actionButton = (ASWButton)v.findViewById(R.id.btnLocalAdLoadMore);
            downloadProgress = (NumberProgressBar)v.findViewById(R.id.pbApkuploadPB);
            downloadProgress.setUnreachedBarColor(ContextCompat.getColor(activity, R.color.ProgressBackgroundColor));
            downloadProgress.setReachedBarColor(ContextCompat.getColor(activity, R.color.NormalColor));
            downloadProgress.setTextPreview(false);

            speakerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        APP.videoMuted = listener.onToggleMute();

                        updateSpeakerIcon();
                    }
                }
            });
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // typeId 1 opens urlLink in WebViewActivity. Any other typeId counts the
                    // click, downloads urlLink with ApkDownloader and installs the file when done.
                    // Nothing happens without an entity or a link.
                    if (entity != null && entity.urlLink != null) {
                        if (entity.typeId == 1) {
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("url", entity.urlLink);
                            activity.startActivity(intent);
                        } else {
                            if (loading) {
                                return;
                            }
                            loading = true;
                            trackClick(entity.infoId);
                            ApkDownloader apkDownloader = new ApkDownloader();
                            apkDownloader.download(entity.urlLink);
                            apkDownloader.setListener(new ApkDownloader.DownloadListener() {
                                @Override
                                public void onSuccess(String url, String path) {
                                    // Success and progress are applied only when the callback's
                                    // url equals the link of the ad currently bound, so a holder
                                    // recycled for another ad does not show the old download.
                                    if (entity.urlLink.equals(url)) {
                                        downloadProgress.setVisibility(View.INVISIBLE);
                                        downloadProgress.setProgress(0);
                                        loading = false;
                                        // The bar is reset and hidden and loading cleared before
                                        // ScreenUtils.installApk receives the downloaded path.
                                        ScreenUtils.installApk(activity, path);
                                    }
                                }

                                @Override
                                public void onProgress(long total, long downloaded, String url) {
                                    if (entity.urlLink.equals(url)) {
                                        downloadProgress.setVisibility(View.VISIBLE);
                                        // The bar receives downloaded / total as a fraction; 3 MB
                                        // of 12 MB shows 0.25.
                                        downloadProgress.setProgress(downloaded * 1.0f / total);
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    // An error only clears the flag so the next tap can try again;
                                    // the bar keeps its last state until the next bind.
                                    loading = false;
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Binds an ad and reports an impression each time. The download bar is reset on every
         * bind. When tag.value is a video file, the player area is shown at 0.75 times the screen
         * width (810 px on a 1080 px screen), along with the speaker. Otherwise the image is sized
         * at full width from the label's aspect ratio with no cap, and the speaker and loader are
         * hidden.
         */
        public void bind(final MomentsEntity entity) {
            this.entity = entity;
            recordView(entity.infoId);
            updateSpeakerIcon();
            adText.setText(entity.custName);
            downloadProgress.setVisibility(View.INVISIBLE);
            downloadProgress.setProgress(0);
            MomentTag tag = entity.files.get(0);
            if (entity.typeId == 1) {
                actionButton.setText(R.string.visit_url);
            } else {
                actionButton.setText(R.string.install_now);
            }
            int[] size = ScreenUtils.getImageSize(tag.label);
            if (size[1] > 0) {
                int width = mScreenWidth;
                int height = (int)(width/(size[0]*1.0f/size[1]));
                size = new int[2];
                size[0] = width;
                size[1] = height;
            } else {
                size = new int[2];
                size[0] = 0;
                size[1] = 0;
            }
            if (ScreenUtils.isVideoFile(tag.value)) {
                playerShown = true;
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (mScreenWidth * 0.75));
                playerContent.setLayoutParams(params);
                playerContent.setVisibility(View.VISIBLE);
                adImage.setVisibility(View.GONE);
                speakerIcon.setVisibility(View.VISIBLE);
            } else {
                playerShown = false;
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, size[1]);
                adImage.setLayoutParams(params);
                adImage.loadImageSize(tag.label, getSmallUrl(tag.label), size[0], size[1]);

                adImage.setVisibility(View.VISIBLE);
                playerContent.setVisibility(View.GONE);
                loadingImage.setVisibility(View.GONE);
                speakerIcon.setVisibility(View.GONE);
            }
        }

        public void updateSpeakerIcon() {
            if (APP.videoMuted) {
                speakerIcon.setImageResource(R.drawable.ic_video_speaker_mute);
            } else {
                speakerIcon.setImageResource(R.drawable.ic_video_speaker);
            }
        }

        /**
         * For image ads this method and showLoading return early, so calling them on such a row
         * changes nothing.
         */
        public void showSpeaker() {
            if (!playerShown) {
                return;
            }
            updateSpeakerIcon();
            speakerIcon.setVisibility(View.VISIBLE);
        }

        private void showLoading() {
            if (!playerShown) {
                return;
            }
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.startTimeout();
        }

        private void hideLoading() {
            loadingImage.setVisibility(View.GONE);
            loadingImage.onReset();
        }

        /**
         * As in VideoHolder, any state but View.GONE shows the loader, here only for video ads.
         */
        public void setLoadState(int state) {
            if (state == View.GONE) {
                hideLoading();
            } else {
                showLoading();
            }
        }
    }
}
