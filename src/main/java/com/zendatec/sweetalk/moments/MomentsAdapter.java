/*
 * Shows a single moment, held in entity, as the only row of a RecyclerView. The row has a header
 * with avatar, name, date and flag, then the text or its translation, a picture grid picked from
 * the file count and the first image's shape, and like, reply, report, delete and translate
 * controls. onCreateViewHolder and the MomentViewHolder constructor pick and size the layout from
 * entity, and bindData fills it on each bind. Clicks go out through MomentsListener, start other
 * activities, or send RequestManager requests whose callbacks get the adapter back from target,
 * check isHostDestroyed, then update entity and call notifyDataSetChanged. The entity is shared
 * state: playLikeAnimation writes isLike and toggleTranslation writes extraText, and bindData
 * reads both back.
 */
package com.zendatec.sweetalk.moments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.TranslateRequest;
import app.config.ApiUrls;
import app.date.DateFormatUtil;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.emoji.EmojiSpans;
import app.valrara.MomentDeleteParams;
import app.valrara.MomentTag;
import app.popup.AnchoredPopupMenu;
import app.callback.RequestCallback;
import toast.ToastUtils;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.VideoPlayerActivity;
import com.zendatec.sweetalk.help.InfoReportActivity;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.views.PictureShowActivity;

import java.util.ArrayList;

/**
 * The adapter always has exactly one row, the moment in entity. Every layout and binding decision
 * reads entity directly instead of using the position or view type.
 */
public class MomentsAdapter extends RecyclerView.Adapter {

    /**
     * getItemViewType returns this for the single row, so RecyclerView only ever sees one view
     * type. The picture layout is not carried by the view type; it is worked out again from entity
     * wherever it is needed.
     */
    public final int typeReserved = 2;
    /**
     * The constants from typeText onward are what computePicLayoutType returns. Each Wide and Tall
     * pair differs only in whether the first image is wider than it is tall, which decides how the
     * grid is arranged around that image.
     */
    public final int typeText = 3;
    public final int typeOnePic = 4;
    public final int typeTwoPic = 5;
    public final int typeThreePicWide = 6;
    public final int typeThreePicTall = 7;
    public final int typeFourPicWide = 8;
    public final int typeFourPicTall = 9;

    /**
     * Used to inflate views, start activities, show toasts and resolve resources. isHostDestroyed
     * treats a null or non-Activity context as destroyed, so request callbacks stop early for such
     * a context.
     */
    public Context context;
    /**
     * The moment on display. Its files list and categoryId drive the picture layout. isLike and
     * extraText are written back by the like and translation actions before the row is bound
     * again.
     */
    public MomentsEntity entity;
    /**
     * Optional. Every call through it is null-checked, so a null listener turns off the loading
     * indicator and the delete and reply handling without any error.
     */
    public MomentsListener listener;
    /**
     * Pixel size from ApiUrls.getIconSize, used as both the width and the height when bindData
     * loads the avatar.
     */
    public int imgSize;

    public LayoutInflater inflater;

    /**
     * Callbacks to the host screen. showLoading comes before the delete and translate requests.
     * hideLoading follows failures and unusable replies. A successful delete calls onDeleteSuccess
     * instead of hideLoading, so hiding the indicator is then up to the host.
     */
    public interface MomentsListener {
        void showLoading();
        void hideLoading();
        void onDeleteClick();
        void onDeleteSuccess();
        void onReplyClick();
    }

    /**
     * Stores the context, entity and listener and caches an inflater. No views are built here, so
     * entity must be filled in before the RecyclerView asks for its first holder.
     */
    public MomentsAdapter(Context context, MomentsEntity entity, MomentsListener listener) {
        this.context = context;
        imgSize = ApiUrls.getIconSize();
        this.entity = entity;
        this.listener = listener;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A single row: this adapter shows one moment, not a list.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return typeReserved;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored. The layout file is chosen from entity using the same tests, in the
        // same order, as computePicLayoutType, so the inflated file matches the case the holder
        // constructor sizes. A null files list counts as zero files and falls through to the text
        // layout at the end.
        int n = 0;
        if (entity.files != null) {
            n = entity.files.size();
        }
        // Category 1 always gets the text layout, even when it has files. Example: three files
        // with categoryId 1 skip this block and reach the final text branch.
        if (n != 0 && entity.categoryId != 1) {
            // Category 4 takes the one-picture layout whatever the file count, so a category 4
            // moment with two files still inflates item_moment_one_pic. The holder looks up the
            // video icon only for this case.
            if (n == 1 || entity.categoryId == 4) {
                int imageRes = R.layout.item_moment_one_pic;
                View contentView = inflater.inflate(imageRes, parent, false);
                MomentViewHolder viewHolder = new MomentViewHolder(contentView);
                // Stores the holder as the item view's tag, as every branch below also does.
                contentView.setTag(viewHolder);
                return viewHolder;
            } else if (n == 2) {
                int imageRes = R.layout.item_moment_two_pic;
                View contentView = inflater.inflate(imageRes, parent, false);
                MomentViewHolder viewHolder = new MomentViewHolder(contentView);
                contentView.setTag(viewHolder);
                return viewHolder;
            } else {
                // Only the first file's size, as reported by ScreenUtils.getImageSize for its
                // label, picks between the wide and tall grids. The other images' shapes are never
                // checked, and equal width and height counts as tall.
                int[] photoWH = ScreenUtils.getImageSize(entity.files.get(0).label);
                if (n == 3) {
                    if (photoWH[0] > photoWH[1]) {
                        int imageRes = R.layout.item_moment_three_pic1;
                        View contentView = inflater.inflate(imageRes, parent, false);
                        MomentViewHolder viewHolder = new MomentViewHolder(contentView);
                        contentView.setTag(viewHolder);
                        return viewHolder;
                    }
                    int imageRes = R.layout.item_moment_three_pic2;
                    View contentView = inflater.inflate(imageRes, parent, false);
                    MomentViewHolder viewHolder = new MomentViewHolder(contentView);
                    contentView.setTag(viewHolder);
                    return viewHolder;
                } else {
                    // Five or more files also land here. The grid shows four, and bindData adds a
                    // count badge for the rest.
                    if (n >= 4) {
                        if (photoWH[0] > photoWH[1]) {
                            int imageRes = R.layout.item_moment_four_pic1;
                            View contentView = inflater.inflate(imageRes, parent, false);
                            MomentViewHolder viewHolder = new MomentViewHolder(contentView);
                            contentView.setTag(viewHolder);
                            return viewHolder;
                        }
                        int imageRes = R.layout.item_moment_four_pic2;
                        View contentView = inflater.inflate(imageRes, parent, false);
                        MomentViewHolder viewHolder = new MomentViewHolder(contentView);
                        contentView.setTag(viewHolder);
                        return viewHolder;
                    }
                    int imageRes = R.layout.item_moment_text;
                    View contentView = inflater.inflate(imageRes, parent, false);
                    MomentViewHolder viewHolder = new MomentViewHolder(contentView);
                    contentView.setTag(viewHolder);
                    return viewHolder;
                }
            }
        }
        int imageRes = R.layout.item_moment_text;
        View contentView = inflater.inflate(imageRes, parent, false);
        MomentViewHolder viewHolder = new MomentViewHolder(contentView);
        contentView.setTag(viewHolder);
        return viewHolder;
    }

    /**
     * The position is ignored because there is only one row; bindData reads entity directly.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MomentViewHolder) holder).bindData();
    }

    /**
     * Holds the views of one inflated layout. Which picture fields get set follows the same
     * file-count and category rules used for inflating, so fields for missing slots stay null, and
     * the click and bounds code checks them before use.
     */
    public class MomentViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up only for the one-picture layout, so it stays null in every other case.
         */
        public ASWImageView videoIcon;
        public MaskImageView avatarImage;
        /**
         * Picture slots in display order, with pic1 always showing the first file. A null field
         * means that slot is not in the inflated layout.
         */
        public MaskImageView pic1, pic2, pic3, pic4;
        /**
         * Looked up only for four or more files. It shows how many files there are beyond the
         * fourth.
         */
        public ASWTextView moreCountText;
        public ASWTextView nameText;
        public ASWTextView dateText;
        public ASWTextView contentText;
        public ASWTextView translateText;
        public ASWTextView deleteText;
        public RelativeLayout pic1Container, pic2Container, pic3Container, pic4Container;
        public MaskImageView countryIcon;

        public View likeLayout;
        public View replyLayout;
        public View reportLayout;
        public View operationLayout;

        public ASWImageView likeIcon;
        public ASWImageView replyIcon;
        public ASWImageView gifIcon1, gifIcon2, gifIcon3, gifIcon4;
        public View contentBackground;

        public MomentViewHolder(View itemView) {
            super(itemView);
            // Counts files the same way onCreateViewHolder did. If the two ever disagreed, fields
            // the sizing switch below dereferences would be left null.
            int n = 0;
            if (entity.files != null) {
                n = entity.files.size();
            }
            if (n != 0 && entity.categoryId != 1) {
                if (n == 1 || entity.categoryId == 4) {
                    pic1 = itemView.findViewById(R.id.pic1);
                    // pic1 gets timeoutEnabled in the one-, three- and four-picture layouts. Only
                    // the one-picture layout turns on GIF decoding for it.
                    pic1.timeoutEnabled = true;
                    gifIcon1 = itemView.findViewById(R.id.gifIV1);
                    pic1.gifDecodeEnabled = true;
                    pic1Container = itemView.findViewById(R.id.pic1RL);
                    videoIcon = itemView.findViewById(R.id.videoIV1);
                } else if (n == 2) {
                    pic1 = itemView.findViewById(R.id.pic1);
                    pic2 = itemView.findViewById(R.id.pic2);
                    pic1Container = itemView.findViewById(R.id.pic1RL);
                    pic2Container = itemView.findViewById(R.id.pic2RL);
                    gifIcon1 = itemView.findViewById(R.id.gifIV1);
                    gifIcon2 = itemView.findViewById(R.id.gifIV2);
                } else {
                    // The n == 3 and n >= 4 checks are separate ifs rather than else-if, but they
                    // cannot both be true, so only one set of lookups runs.
                    if (n == 3) {
                        pic1 = itemView.findViewById(R.id.pic1);
                        pic1.timeoutEnabled = true;
                        pic2 = itemView.findViewById(R.id.pic2);
                        pic3 = itemView.findViewById(R.id.pic3);

                        gifIcon1 = itemView.findViewById(R.id.gifIV1);
                        gifIcon2 = itemView.findViewById(R.id.gifIV2);
                        gifIcon3 = itemView.findViewById(R.id.gifIV3);

                        pic1Container = itemView.findViewById(R.id.pic1RL);
                        pic2Container = itemView.findViewById(R.id.pic2RL);
                        pic3Container = itemView.findViewById(R.id.pic3RL);
                    }
                    if (n >= 4) {
                        pic1 = itemView.findViewById(R.id.pic1);
                        pic1.timeoutEnabled = true;
                        pic2 = itemView.findViewById(R.id.pic2);
                        pic3 = itemView.findViewById(R.id.pic3);
                        pic4 = itemView.findViewById(R.id.pic4);
                        gifIcon1 = itemView.findViewById(R.id.gifIV1);
                        gifIcon2 = itemView.findViewById(R.id.gifIV2);
                        gifIcon3 = itemView.findViewById(R.id.gifIV3);
                        gifIcon4 = itemView.findViewById(R.id.gifIV4);
                        moreCountText = itemView.findViewById(R.id.numTV);
                        pic1Container = itemView.findViewById(R.id.pic1RL);
                        pic2Container = itemView.findViewById(R.id.pic2RL);
                        pic3Container = itemView.findViewById(R.id.pic3RL);
                        pic4Container = itemView.findViewById(R.id.pic4RL);
                    }
                }
            }

            // Sets explicit pixel sizes on each picture and its container, worked out from the
            // screen width. Each case assumes the matching fields found above are non-null.
            // typeText matches no case, so nothing is sized.
            switch (computePicLayoutType()) {
                case typeOnePic:
                    // Scales the first image to the full screen width and keeps its aspect ratio.
                    // Example: an 800x600 image on a 1080-wide screen gives mh = 1080 / (800 /
                    // 600) = 810. The height is capped at the screen height minus 120dp, so a very
                    // tall image never goes beyond that.
                    int[] imgWH = ScreenUtils.getImageSize(entity.files.get(0).label);

                    // A height that is not positive gives no usable ratio, so both sides become 0
                    // and the picture and its container get zero height.
                    if (imgWH[1] > 0) {
                        int mw = APP.getInstance().getScreenWidth();
                        int mh = (int) (mw / (imgWH[0] * 1.0f / imgWH[1]));
                        if (mh > APP.getInstance().getScreenHeight() - ScreenUtils.dpToPx(120)) {
                            mh = APP.getInstance().getScreenHeight() - ScreenUtils.dpToPx(120);
                        }
                        imgWH[0] = mw;
                        imgWH[1] = mh;
                    } else {
                        imgWH[0] = 0;
                        imgWH[1] = 0;
                    }

                    // The single picture and its container span the full width at the computed
                    // height.
                    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imgWH[1]);
                    pic1.setLayoutParams(rllp);

                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgWH[1]);
                    pic1Container.setLayoutParams(llp);
                    break;
                case typeTwoPic:
                    // Two equal squares side by side. Example: screen width 1080 with dpToPx(1) =
                    // 3 gives picWith = (1080 - 3) / 2 = 538 using integer division. The second
                    // container's 1dp left margin makes the gap.
                    int with = APP.getInstance().getScreenWidth();
                    int picWith = (with - ScreenUtils.dpToPx(1)) / 2;
                    rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                    pic1.setLayoutParams(rllp);
                    rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                    pic2.setLayoutParams(rllp);
                    llp = new LinearLayout.LayoutParams(picWith, picWith);
                    pic1Container.setLayoutParams(llp);
                    llp = new LinearLayout.LayoutParams(picWith, picWith);
                    llp.leftMargin = ScreenUtils.dpToPx(1);
                    pic2Container.setLayoutParams(llp);
                    break;
                case typeThreePicWide:

                    // pic1 takes the full width at a fixed 4:3 height, whatever the image's own
                    // ratio, and the other two are equal squares. Example: width 1080 gives pic1
                    // 1080x810.
                    for (int i = 0; i < 3; i ++) {
                         if (i == 0) {
                             with = APP.getInstance().getScreenWidth();
                             int h = (int) (with * 3.0f / 4.0f);
                             rllp = new RelativeLayout.LayoutParams(with, h);
                             pic1.setLayoutParams(rllp);

                             llp = new LinearLayout.LayoutParams(with, h);
                             pic1Container.setLayoutParams(llp);

                         } else {
                             // The float result is truncated. Example: (1080 - 3) / 2.0f = 538.5
                             // becomes 538. Only the third container gets the 1dp left margin
                             // between the squares.
                             picWith = (int) ((APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(1)) / 2.0f);
                             if (i == 1) {
                                 rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                                 pic2.setLayoutParams(rllp);

                                 llp = new LinearLayout.LayoutParams(picWith, picWith);
                                 pic2Container.setLayoutParams(llp);
                             } else {
                                 rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                                 pic3.setLayoutParams(rllp);

                                 llp = new LinearLayout.LayoutParams(picWith, picWith);
                                 llp.leftMargin = ScreenUtils.dpToPx(1);
                                 pic3Container.setLayoutParams(llp);
                             }
                         }
                    }
                    break;
                case typeThreePicTall:

                    // Tall variant: pic1 is half the screen wide and a full screen width high. The
                    // other two are squares, and the 1dp top margin on the third separates them
                    // vertically. Example: width 1080 gives pic1 540x1080 and squares of 538.
                    for (int i = 0; i < 3; i ++) {
                        if (i == 0) {
                            with = APP.getInstance().getScreenWidth();
                            picWith = (int) (with / 2.0f);
                            rllp = new RelativeLayout.LayoutParams(picWith, with);
                            pic1.setLayoutParams(rllp);

                            llp = new LinearLayout.LayoutParams(picWith, with);
                            pic1Container.setLayoutParams(llp);

                        } else {
                            picWith = (int) ((APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(1)) / 2.0f);
                            if (i == 1) {
                                rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                                pic2.setLayoutParams(rllp);

                                llp = new LinearLayout.LayoutParams(picWith, picWith);
                                pic2Container.setLayoutParams(llp);
                            } else {
                                rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                                pic3.setLayoutParams(rllp);

                                llp = new LinearLayout.LayoutParams(picWith, picWith);
                                llp.topMargin = ScreenUtils.dpToPx(1);
                                pic3Container.setLayoutParams(llp);
                            }
                        }
                    }
                    break;
                case typeFourPicWide:

                    // Wide four-picture grid: pic1 is full width at 4:3 as in the three-picture
                    // case, then three tiles of (width - 2dp) / 3. Example: width 1080 with
                    // dpToPx(2) = 6 gives (int)(1074 / 3.0f) = 358. pic4 and its container are 1dp
                    // wider, 361 when dpToPx(1) = 3.
                    for (int i = 0; i < 4; i ++) {
                        if (i == 0) {
                            with = APP.getInstance().getScreenWidth();
                            int h = (int) (with * 3.0f / 4.0f);
                            rllp = new RelativeLayout.LayoutParams(with, h);
                            pic1.setLayoutParams(rllp);

                            llp = new LinearLayout.LayoutParams(with, h);
                            pic1Container.setLayoutParams(llp);

                        } else {
                            // moreCountText gets pic4's size, 1dp wider than the other tiles, and
                            // is pinned to its parent's bottom-right corner. It is set on each of
                            // the three passes with the same values.
                            picWith = (int) ((APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(2)) / 3.0f);
                            rllp = new RelativeLayout.LayoutParams(picWith + ScreenUtils.dpToPx(1), picWith);
                            rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            moreCountText.setLayoutParams(rllp);
                            if (i == 1) {
                                rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                                pic2.setLayoutParams(rllp);

                                llp = new LinearLayout.LayoutParams(picWith, picWith);
                                pic2Container.setLayoutParams(llp);
                            } else if (i == 2) {
                                rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                                pic3.setLayoutParams(rllp);

                                llp = new LinearLayout.LayoutParams(picWith, picWith);
                                llp.leftMargin = ScreenUtils.dpToPx(1);
                                pic3Container.setLayoutParams(llp);
                            } else {
                                rllp = new RelativeLayout.LayoutParams(picWith + ScreenUtils.dpToPx(1), picWith);
                                pic4.setLayoutParams(rllp);
                                llp = new LinearLayout.LayoutParams(picWith + ScreenUtils.dpToPx(1), picWith);
                                llp.leftMargin = ScreenUtils.dpToPx(1);
                                pic4Container.setLayoutParams(llp);
                            }
                        }
                    }
                    break;
                case typeFourPicTall:

                    // Tall four-picture grid: pic1 is two thirds of the screen wide and a full
                    // screen width high, for example 720x1080 at width 1080. The other three are
                    // squares of (width - 2dp) / 3, with 1dp top margins between them. Here
                    // moreCountText is 1dp taller, not wider.
                    for (int i = 0; i < 4; i ++) {
                        if (i == 0) {
                            with = APP.getInstance().getScreenWidth();
                            picWith = with;
                            int w = (int) (picWith * 2.0f / 3.0f);
                            rllp = new RelativeLayout.LayoutParams(w, picWith);
                            pic1.setLayoutParams(rllp);

                            llp = new LinearLayout.LayoutParams(w, picWith);
                            pic1Container.setLayoutParams(llp);

                        } else {
                            picWith = (int) ((APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(2)) / 3.0f);
                            rllp = new RelativeLayout.LayoutParams(picWith, picWith + ScreenUtils.dpToPx(1));
                            rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            moreCountText.setLayoutParams(rllp);
                            if (i == 1) {
                                rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                                pic2.setLayoutParams(rllp);

                                llp = new LinearLayout.LayoutParams(picWith, picWith);
                                pic2Container.setLayoutParams(llp);
                            } else if (i == 2) {
                                rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                                pic3.setLayoutParams(rllp);

                                llp = new LinearLayout.LayoutParams(picWith, picWith);
                                llp.topMargin = ScreenUtils.dpToPx(1);
                                pic3Container.setLayoutParams(llp);
                            } else {
                                rllp = new RelativeLayout.LayoutParams(picWith, picWith);
                                pic4.setLayoutParams(rllp);
                                llp = new LinearLayout.LayoutParams(picWith, picWith);
                                llp.topMargin = ScreenUtils.dpToPx(1);
                                pic4Container.setLayoutParams(llp);
                            }
                        }
                    }
                    break;
            }

            // The video icon and pic1 both open index 0. For a category 4 moment with a second
            // file, launchPictureViewer opens a video screen instead of the picture viewer.
            if (videoIcon != null) {
                videoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchPictureViewer(0, collectPictureBounds());
                    }
                });
            }
            // Each picture passes its own index plus the window bounds of all pictures. The bounds
            // are measured at click time, so they match where the views are when tapped.
            if (pic1 != null) {
                pic1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchPictureViewer(0, collectPictureBounds());
                    }
                });
            }
            if (pic2 != null) {
                pic2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchPictureViewer(1, collectPictureBounds());
                    }
                });
            }
            if (pic3 != null) {
                pic3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchPictureViewer(2, collectPictureBounds());
                    }
                });
            }
            if (pic4 != null) {
                pic4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchPictureViewer(3, collectPictureBounds());
                    }
                });
            }

            // The views from here on are looked up for every layout, so each inflated file must
            // contain these ids or the listener setup below fails.
            countryIcon = itemView.findViewById(R.id.countryIV);
            contentBackground = itemView.findViewById(R.id.bgLL);

            replyLayout     = itemView.findViewById(R.id.replyLL);
            likeLayout      = itemView.findViewById(R.id.likeLL);
            replyLayout     = itemView.findViewById(R.id.replyLL);

            avatarImage     = itemView.findViewById(R.id.avatarIV);
            nameText        = itemView.findViewById(R.id.nameTV);
            dateText        = itemView.findViewById(R.id.dateTV);
            contentText     = itemView.findViewById(R.id.contentTV);
            contentText.setLongClickable(false);

            deleteText      = itemView.findViewById(R.id.deleteTV);
            operationLayout = itemView.findViewById(R.id.operLL);
            reportLayout    = itemView.findViewById(R.id.reportLL);

            replyIcon       = itemView.findViewById(R.id.replyIV);
            likeIcon        = itemView.findViewById(R.id.likeIV);

            translateText   = itemView.findViewById(R.id.transTV);

            // Report, reply and like ignore the click when momentId is positive but infoId is
            // empty. Delete, translate and the avatar have no such check.
            reportLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity.momentId > 0 && TextUtils.isEmpty(entity.infoId)) {
                        return;
                    }
                    showReportMenu(v, entity, 0);
                }
            });

            // Opens the author's profile, passing entity.custId as the cust_id extra.
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, UserDetail2Activity.class);
                    i.putExtra("cust_id", entity.custId);
                    context.startActivity(i);
                }
            });

            replyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity.momentId > 0 && TextUtils.isEmpty(entity.infoId)) {
                        return;
                    }
                    if (listener != null) {
                        listener.onReplyClick();
                    }
                }
            });

            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerDelete();
                }
            });

            // A user click passes mode 1. toggleTranslation retries by itself with 0 when a cached
            // reply is unusable.
            translateText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleTranslation(1);
                }
            });

            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity.momentId > 0 && TextUtils.isEmpty(entity.infoId)) {
                        return;
                    }
                    // Only an unliked moment reacts. Once playLikeAnimation sets isLike to 1, more
                    // taps do nothing, and this handler has no way to unlike.
                    if (entity.isLike == 0) {
                        playLikeAnimation();
                    }
                }
            });
        }

        /**
         * Builds one window-coordinate rectangle per existing picture, in pic1 to pic4 order, so
         * list index i lines up with the index passed to launchPictureViewer. Example: a view at
         * window position (0, 300) sized 538x538 gives left 0, top 300, right 538, bottom 838. A
         * view that has not been laid out yet reports zero width and height.
         */
        private ArrayList<Rect> collectPictureBounds() {
            ArrayList<Rect> viewPos = new ArrayList<>();
            if (pic1 != null) {
                int[] location = new int[2];
                pic1.getLocationInWindow(location);

                Rect rect =new Rect();
                rect.left = location[0];
                rect.top=location[1];

                rect.right= rect.left+ pic1.getWidth();
                rect.bottom=rect.top+ pic1.getHeight();
                viewPos.add(rect);
            }
            if (pic2 != null) {
                int[] location = new int[2];
                pic2.getLocationInWindow(location);

                Rect rect =new Rect();
                rect.left = location[0];
                rect.top=location[1];

                rect.right= rect.left+ pic2.getWidth();
                rect.bottom=rect.top+ pic2.getHeight();
                viewPos.add(rect);
            }
            if (pic3 != null) {
                int[] location = new int[2];
                pic3.getLocationInWindow(location);

                Rect rect =new Rect();
                rect.left = location[0];
                rect.top=location[1];

                rect.right= rect.left+ pic3.getWidth();
                rect.bottom=rect.top+ pic3.getHeight();
                viewPos.add(rect);
            }
            if (pic4 != null) {
                int[] location = new int[2];
                pic4.getLocationInWindow(location);

                Rect rect =new Rect();
                rect.left = location[0];
                rect.top=location[1];

                rect.right= rect.left+ pic4.getWidth();
                rect.bottom=rect.top+ pic4.getHeight();
                viewPos.add(rect);
            }
            return viewPos;
        }

        /**
         * Fills the holder from entity on every bind, including the rebind after toggleTranslation
         * calls notifyDataSetChanged. Each toggled view is set in both directions, visible or gone
         * and liked or unliked icon, so a rebind never keeps what an earlier bind set.
         */
        public void bindData() {
            // An empty countryId or the literal "0" hides the flag. Any other value is passed to
            // ApiUrls.getFlagUrl.
            if (!TextUtils.isEmpty(entity.countryId) &&
                    !entity.countryId.equalsIgnoreCase("0")) {
                countryIcon.loadUrlSimple(ApiUrls.getFlagUrl("" + entity.countryId));
                countryIcon.setVisibility(View.VISIBLE);
            } else {
                countryIcon.setVisibility(View.GONE);
            }

            nameText.setText(entity.custName);
            dateText.setText(DateFormatUtil.formatTime(context, entity.creationDate));

            // Loads the avatar as an imgSize square. The last argument is true for any author
            // whose custId differs, ignoring case, from the app's current custId. entity.custId
            // must be non-null here.
            avatarImage.loadUrlSizedFlag(ApiUrls.getAvatarUrl(entity.custId), imgSize, imgSize, !entity.custId.equalsIgnoreCase(APP.getInstance().getCustId()));

            if (entity.isLike == 1) {
                likeIcon.setImageResource(R.drawable.ic_moment_like);
            } else {
                likeIcon.setImageResource(R.drawable.ic_moments_unlike);
            }

            // An empty extraText means no translation is showing. The text then comes from
            // urlTitle when it is present and from content otherwise, the same choice
            // toggleTranslation makes, and the toggle reads view_translation in the link colour. A
            // non-empty extraText shows the translation, with the original_text label in the
            // normal text colour.
            if (TextUtils.isEmpty(entity.extraText)) {
                String temp;
                if (TextUtils.isEmpty(entity.urlTitle)) {
                    temp = entity.content;
                } else {
                    temp = entity.urlTitle;
                }

                contentText.setText(EmojiSpans.buildEmojiText(context, temp));
                // When there is no text at all, both the text and the translate toggle are hidden,
                // since there is nothing to translate.
                if (TextUtils.isEmpty(temp)) {
                    contentText.setVisibility(View.GONE);
                    translateText.setVisibility(View.GONE);
                } else {
                    contentText.setVisibility(View.VISIBLE);
                    translateText.setVisibility(View.VISIBLE);
                }

                translateText.setText(R.string.view_translation);
                translateText.setTextColor(ContextCompat.getColor(context, R.color.LinkColor));
            } else {
                contentText.setText(EmojiSpans.buildEmojiText(context, entity.extraText));
                if (TextUtils.isEmpty(entity.extraText)) {
                    contentText.setVisibility(View.GONE);
                    translateText.setVisibility(View.GONE);
                } else {
                    contentText.setVisibility(View.VISIBLE);
                    translateText.setVisibility(View.VISIBLE);
                }

                translateText.setText(R.string.original_text);
                translateText.setTextColor(ContextCompat.getColor(context, R.color.TextColor));
            }

            /**
             * Delete button is shown when own dynamic.
             */
            if (APP.getInstance().getCustId().equalsIgnoreCase(entity.custId)) {
                deleteText.setVisibility(View.VISIBLE);
            } else {
                deleteText.setVisibility(View.GONE);
            }

            // Loads images into the layout type the constructor sized, reading files by fixed
            // indexes. The counts computePicLayoutType guarantees (at least 2, 3 or 4 files) keep
            // those indexes in range. A GIF badge is shown for each file whose label
            // ScreenUtils.isGifFile accepts.
            switch (MomentsAdapter.this.computePicLayoutType()) {
                case typeOnePic:
                    // For category 4 only the first file is shown here, with the video icon over
                    // it. launchPictureViewer reads the second file as the video.
                    MomentTag tag = entity.files.get(0);
                    pic1.loadUrlSimple(tag.label);
                    if (ScreenUtils.isGifFile(tag.label)) {
                        gifIcon1.setVisibility(View.VISIBLE);
                    } else {
                        gifIcon1.setVisibility(View.GONE);
                    }
                    if (videoIcon != null) {
                        if (entity.categoryId == 4) {
                            videoIcon.setVisibility(View.VISIBLE);
                        } else {
                            videoIcon.setVisibility(View.GONE);
                        }
                    }
                    break;
                case typeTwoPic:
                    pic1.loadUrlSimple(entity.files.get(0).label);
                    pic2.loadUrlSimple(entity.files.get(1).label);
                    gifIcon1.setVisibility(ScreenUtils.isGifFile(entity.files.get(0).label) ? View.VISIBLE : View.GONE);
                    gifIcon2.setVisibility(ScreenUtils.isGifFile(entity.files.get(1).label) ? View.VISIBLE : View.GONE);
                    break;
                case typeThreePicWide:
                    for (int i = 0; i < 3; i ++) {
                        if (i == 0) {
                            pic1.loadUrlSimple(entity.files.get(i).label);
                        } else if (i == 1){
                            pic2.loadUrlSimple(entity.files.get(i).label);
                        } else {
                            pic3.loadUrlSimple(entity.files.get(i).label);
                        }
                    }
                    gifIcon1.setVisibility(ScreenUtils.isGifFile(entity.files.get(0).label) ? View.VISIBLE : View.GONE);
                    gifIcon2.setVisibility(ScreenUtils.isGifFile(entity.files.get(1).label) ? View.VISIBLE : View.GONE);
                    gifIcon3.setVisibility(ScreenUtils.isGifFile(entity.files.get(2).label) ? View.VISIBLE : View.GONE);
                    break;
                case typeThreePicTall:
                    for (int i = 0; i < 3; i ++) {
                        if (i == 0) {
                            pic1.loadUrlSimple(entity.files.get(i).label);
                        } else if (i == 1){
                            pic2.loadUrlSimple(entity.files.get(i).label);
                        } else {
                            pic3.loadUrlSimple(entity.files.get(i).label);
                        }
                    }
                    gifIcon1.setVisibility(ScreenUtils.isGifFile(entity.files.get(0).label) ? View.VISIBLE : View.GONE);
                    gifIcon2.setVisibility(ScreenUtils.isGifFile(entity.files.get(1).label) ? View.VISIBLE : View.GONE);
                    gifIcon3.setVisibility(ScreenUtils.isGifFile(entity.files.get(2).label) ? View.VISIBLE : View.GONE);
                    break;
                case typeFourPicWide:
                    for (int i = 0; i < 4; i ++) {
                        if (i == 0) {
                            pic1.loadUrlSimple(entity.files.get(i).label);
                        } else if (i == 1){
                            pic2.loadUrlSimple(entity.files.get(i).label);
                        } else if (i == 2){
                            pic3.loadUrlSimple(entity.files.get(i).label);
                        } else {
                            pic4.loadUrlSimple(entity.files.get(i).label);
                        }
                    }
                    // Files past the fourth are not loaded; the badge counts them instead.
                    // Example: 7 files show "+3", while exactly 4 hide the badge.
                    if (entity.files.size() > 4) {
                        moreCountText.setText("+" + (entity.files.size() - 4));
                        moreCountText.setVisibility(View.VISIBLE);
                    } else {
                        moreCountText.setVisibility(View.GONE);
                    }
                    gifIcon1.setVisibility(ScreenUtils.isGifFile(entity.files.get(0).label) ? View.VISIBLE : View.GONE);
                    gifIcon2.setVisibility(ScreenUtils.isGifFile(entity.files.get(1).label) ? View.VISIBLE : View.GONE);
                    gifIcon3.setVisibility(ScreenUtils.isGifFile(entity.files.get(2).label) ? View.VISIBLE : View.GONE);
                    gifIcon4.setVisibility(ScreenUtils.isGifFile(entity.files.get(3).label) ? View.VISIBLE : View.GONE);
                    break;
                case typeFourPicTall:
                    for (int i = 0; i < 4; i ++) {
                        if (i == 0) {
                            pic1.loadUrlSimple(entity.files.get(i).label);
                        } else if (i == 1){
                            pic2.loadUrlSimple(entity.files.get(i).label);
                        } else if (i == 2){
                            pic3.loadUrlSimple(entity.files.get(i).label);
                        } else {
                            pic4.loadUrlSimple(entity.files.get(i).label);
                        }
                    }
                    if (entity.files.size() > 4) {
                        moreCountText.setText("+" + (entity.files.size() - 4));
                        moreCountText.setVisibility(View.VISIBLE);
                    } else {
                        moreCountText.setVisibility(View.GONE);
                    }
                    gifIcon1.setVisibility(ScreenUtils.isGifFile(entity.files.get(0).label) ? View.VISIBLE : View.GONE);
                    gifIcon2.setVisibility(ScreenUtils.isGifFile(entity.files.get(1).label) ? View.VISIBLE : View.GONE);
                    gifIcon3.setVisibility(ScreenUtils.isGifFile(entity.files.get(2).label) ? View.VISIBLE : View.GONE);
                    gifIcon4.setVisibility(ScreenUtils.isGifFile(entity.files.get(3).label) ? View.VISIBLE : View.GONE);
                    break;
            }
        }

        /**
         * Only notifies the listener; no request is sent here, so whether and when to call
         * deleteMoment is up to the host.
         */
        private void triggerDelete() {
            if (listener != null) {
                listener.onDeleteClick();
            }
        }

        /**
         * Marks the moment liked and swaps the icon before animating, so the isLike check in the
         * like handler already blocks a second tap. The icon grows to 1.5x and fades out over
         * 500ms, then onAnimationEnd resets alpha and scale to 1 so the liked icon stays visible.
         */
        public void playLikeAnimation() {
            entity.isLike = 1;
            likeIcon.setImageResource(R.drawable.ic_moment_like);

            AnimatorSet animatorSet = new AnimatorSet();

            ObjectAnimator alpha = ObjectAnimator.ofFloat(likeIcon, "alpha", 1, 0);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(likeIcon, "scaleX", likeIcon.getScaleX(), 1.5f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(likeIcon, "scaleY", likeIcon.getScaleY(), 1.5f);
            animatorSet.setDuration(500);
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.addListener(new Animator.AnimatorListener() {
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

            animatorSet.playTogether(scaleX, scaleY, alpha);
            animatorSet.start();
            // The first file's label is sent as a URL only for categories 2 and 4; other
            // categories send an empty string.
            String url = "";
            if ((entity.categoryId == 2 || entity.categoryId == 4) && entity.files.size() > 0) {
                url = entity.files.get(0).label;
            }
            // The author's custId is converted with TextUtil.toIntOrZero. The message also carries
            // the author's name, infoKey, content, the URL above and the category.
            APP.getInstance().sendLikeMessage(TextUtil.toIntOrZero(entity.custId), entity.custName,
                    "[\u5fc3]", entity.infoKey, entity.content, url,
                    entity.categoryId);
            // The feed shows the like too.
            org.greenrobot.eventbus.EventBus.getDefault().post(new userprofile.MomentsRecord(userprofile.MomentsRecord.KIND_UPDATED, entity));
        }
    }

    /**
     * Picks the picture layout from the file list; a null list counts as zero files. Category 1 is
     * checked before category 4, so category 1 with files is always text. For 3 or more files, the
     * first image being wider than tall picks the wide variant.
     */
    public final int computePicLayoutType() {
        int n = entity.files == null ? 0 : entity.files.size();
        if (n == 0 || entity.categoryId == 1) {
            return typeText;
        }
        if (n == 1 || entity.categoryId == 4) {
            return typeOnePic;
        }
        if (n == 2) {
            return typeTwoPic;
        }
        // Reached only with at least three files and a category other than 1 and 4.
        int[] photoWH = ScreenUtils.getImageSize(entity.files.get(0).label);

        if (n == 3) {
            if (photoWH[0] > photoWH[1]) {
                return typeThreePicWide;
            }
            return typeThreePicTall;
        }
        if (n >= 4) {
            if (photoWH[0] > photoWH[1]) {
                return typeFourPicWide;
            }
            return typeFourPicTall;
        }
        return  typeText;
    }

    /**
     * Sends a delete request keyed by the given moment's infoKey, using the parameter rather than
     * the adapter's own entity. showLoading is called first. On a success code the listener gets
     * onDeleteSuccess and is left to hide loading; any other reply or a failure calls hideLoading
     * instead.
     */
    public void deleteMoment(final MomentsEntity entity) {
        MomentDeleteParams deleteParams = new MomentDeleteParams(entity.infoKey, "");
        if (listener != null) {
            listener.showLoading();
        }
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, deleteParams).setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object target, long total, long current, String url) {

            }

            @Override
            public void onSuccess(Object target, ApiResponse result, boolean fromCache, String raw) {

                // The callback works from target cast back to the adapter, and it returns without
                // touching the listener or toast when the host counts as destroyed.
                if (target instanceof MomentsAdapter) {
                    MomentsAdapter adapter = (MomentsAdapter) target;
                    if (adapter.isHostDestroyed()) {
                        return;
                    }

                    MomentDeleteParams response = (MomentDeleteParams) result;
                    // A null result or any code other than ApiResponse.CODE_SUCCESS only hides
                    // loading, with no toast, unlike onFailure.
                    if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                        if (adapter.listener != null) {
                            adapter.listener.onDeleteSuccess();
                        }
                    } else {
                        if (adapter.listener != null) {
                            adapter.listener.hideLoading();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String errorMsg, String url) {

                if (target instanceof MomentsAdapter) {
                    MomentsAdapter adapter = (MomentsAdapter) target;
                    if (adapter.isHostDestroyed()) {
                        return;
                    }

                    if (adapter.listener != null) {
                        adapter.listener.hideLoading();
                    }
                    // A failed delete always shows errorMsg, whereas a failed translation skips
                    // the toast for cached results.
                    ToastUtils.show(adapter.context, errorMsg);
                }
            }
        });
    }

    /**
     * A null context, or any context that is not an Activity, is reported as destroyed, so the
     * request callbacks return before updating anything. For an Activity the result is
     * Activity.isDestroyed().
     */
    public boolean isHostDestroyed() {
        if (context == null) {
            return true;
        }
        if (context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        }
        return true;
    }

    /**
     * Chooses between video and picture viewing. Category 4 with more than one file is a video
     * whose address is the second file's value, or its label when value is empty. Example:
     * category 4 with exactly one file skips this branch and opens the picture viewer with that
     * single file.
     */
    public final void launchPictureViewer(int currenPosition, ArrayList<Rect> viewPosition) {
        if (entity.categoryId == 4 && entity.files.size() > 1) {
            String videoUrl = null;
            if (TextUtils.isEmpty(entity.files.get(1).value)) {
                videoUrl = entity.files.get(1).label;
            } else {
                videoUrl = entity.files.get(1).value;
            }
            // An address starting with http opens ValraRaListActivity with a one-item list: a
            // StoryInfo wrapping this entity, load-more off, page 1. Any other address goes
            // straight to VideoPlayerActivity as the url extra.
            if (videoUrl.startsWith("http")) {
                ArrayList<StoryInfo> data = new ArrayList<>();
                StoryInfo story = new StoryInfo();
                story.moments.add(entity);
                data.add(story);
                Intent i = new Intent(context, ValraRaListActivity.class);
                Bundle b = new  Bundle();
                b.putParcelableArrayList("data", data);
                i.putExtra("data", b);
                i.putExtra("is_load_more", false);
                i.putExtra("page", 1);
                context.startActivity(i);
                // The fade transition is applied only when the context is an Activity and only
                // below API level 34.
                if (context instanceof Activity) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE/*34*/) {
                        ((Activity) context).overridePendingTransition(R.anim.fade_out,
                                R.anim.fade_in);
                    }
                }
            } else {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("url", videoUrl);
                context.startActivity(intent);
                if (context instanceof Activity) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE/*34*/) {
                        ((Activity) context).overridePendingTransition(R.anim.fade_out,
                                R.anim.fade_in);
                    }
                }
            }
        } else {
            // Picture viewing passes every file, not just the four shown: values go into imgList
            // and labels into imgListSmall, in file order, with the bounds and the tapped index.
            // Example: 6 files and a tap on pic3 send index 2, six entries in each list, and four
            // rectangles.
            ArrayList<MomentTag> files = entity.files;
            ArrayList<String> imgList = new ArrayList<>();
            ArrayList<String> imgListSmall = new ArrayList<>();

            for (MomentTag tag : files) {
                imgList.add(tag.value);
                imgListSmall.add(tag.label);
            }

            Intent intent = new Intent(context, PictureShowActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("view_position", viewPosition);
            bundle.putStringArrayList("imgList", imgList);
            bundle.putStringArrayList("imgListSmall", imgListSmall);
            intent.putExtra("data", bundle);
            intent.putExtra("index", currenPosition);
            context.startActivity(intent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE/*34*/) {
                ((Activity) context).overridePendingTransition(R.anim.fade_out,
                        R.anim.fade_in);
            }
        }
    }

    /**
     * Shows a one-item popup anchored at refView. Choosing that item, index 0, opens
     * InfoReportActivity with the moment's infoKey as info_id and module_id "1".
     */
    public void showReportMenu(View refView, final MomentsEntity entity,
                               final int pos) {
        ArrayList<AnchoredPopupMenu.MenuItem> item = new ArrayList<AnchoredPopupMenu.MenuItem>();
        AnchoredPopupMenu.MenuItem temp = new AnchoredPopupMenu.MenuItem();
        temp.iconRes = R.drawable.ic_pop_report;
        temp.title = context.getString(R.string.report_dynamic);
        item.add(temp);

        AnchoredPopupMenu.getInstance().create().showWithListener(context, refView,
                item, new AnchoredPopupMenu.OnMenuItemSelectedListener() {

                    @Override
                    public void onItemSelected(int which) {
                        if (which == 0) {
                            Intent intent=new Intent(context, InfoReportActivity.class);
                            intent.putExtra("info_id",entity.infoKey);
                            intent.putExtra("module_id","1");
                            context.startActivity(intent);
                        }

                    }
                });
    }

    /**
     * Switches between original and translated text, using entity.extraText as the state:
     * non-empty means a translation is showing. Otherwise it shows loading and requests a
     * translation into APP's language of urlTitle, or of content when urlTitle is empty, passing
     * mode to setMaxLength.
     */
    public void toggleTranslation(final int mode) {
        String content;
        if (TextUtils.isEmpty(entity.urlTitle)) {
            content = entity.content;
        } else {
            content = entity.urlTitle;
        }

        // With no source text it returns before touching state or loading; bindData hides the
        // toggle in this case anyway.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // A translation is already showing, so clearing extraText and rebinding brings back the
        // original text, with no request and no loading indicator.
        if (!TextUtils.isEmpty( entity.extraText)) {
            entity.extraText = "";
            MomentsAdapter.this.notifyDataSetChanged();
            return;
        }

        if (listener != null) {
            listener.showLoading();
        }
        TranslateRequest translate = new TranslateRequest("",
                APP.getInstance().getLanguage(), content, "moment");
        // The adapter itself is given to TextRequestBuilder, and both callbacks get it back from
        // target rather than from the enclosing instance.
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, translate).setMaxLength(mode), new RequestCallback() {
            @Override
            public void onProgress(Object target, long total, long current, String url) {

            }

            @Override
            public void onSuccess(Object target, ApiResponse result, boolean fromCache, String raw) {
                if (target instanceof MomentsAdapter) {
                    MomentsAdapter adapter = (MomentsAdapter) target;
                    if (adapter.isHostDestroyed()) {
                        return;
                    }
                    final TranslateRequest request = (TranslateRequest) result;

                    // A usable reply needs a success code and non-empty content. The text is
                    // stored in extraText, and notifyDataSetChanged makes bindData show it with
                    // the original_text label.
                    if (request != null && request.code == ApiResponse.CODE_SUCCESS && !TextUtils.isEmpty(request.content)) {
                        if (adapter.listener != null) {
                            adapter.listener.hideLoading();
                        }
                        adapter.entity.extraText = request.content;
                        adapter.notifyDataSetChanged();
                    } else {
                        // A cached result without a usable translation asks again with mode 0.
                        // That call shows loading again before the new request.
                        if (fromCache) {
                            adapter.toggleTranslation(0);
                        } else {
                            if (adapter.listener != null) {
                                adapter.listener.hideLoading();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String errorMsg, String url) {

                if (target instanceof MomentsAdapter) {
                    MomentsAdapter adapter = (MomentsAdapter) target;
                    if (adapter.isHostDestroyed()) {
                        return;
                    }

                    if (adapter.listener != null) {
                        adapter.listener.hideLoading();
                    }
                    // Errors show a toast only when fromCache is false; the loading indicator is
                    // hidden either way.
                    if (!fromCache) {
                        ToastUtils.show(adapter.context, errorMsg);
                    }
                }
            }
        });
    }
}
