package moment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;
import java.util.Date;

import data.FollowRequest;

import app.callback.RequestCallback;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.emoji.EmojiSpans;
import app.util.ScreenUtils;
import app.valrara.MomentTag;

/**
 * An article (a moment of category 12): its title, then its blocks of text and pictures in order.
 * In the editor (editMode) the title and every block can be tapped, every block has an insert
 * mark above it, and a composer row at the end adds a paragraph or pictures. In the reader the
 * blocks come from the published moment: its content holds the text with one token
 * {@value #PIC_TOKEN} where each picture stands, the pictures being the moment's files in order.
 */
public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String PIC_TOKEN = "{_CCSYZTP_}";

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_PIC = 2;
    private static final int TYPE_COMPOSER = 3;

    /** What the article's rows ask of their screen; a screen overrides what it answers. */
    public interface MomentAdapterListener {
        /** Reader: the list was filled again. */
        default void onRefresh() {
        }

        /** Reader: the moment's blocks are on screen. */
        default void onLoadFinished() {
        }

        /** Reader: show this row. */
        default void onScrollTo(int position) {
        }

        default void onBlockLongClick(ArticleBlock block) {
        }

        /** A block was tapped; null for the editor's empty article. */
        default void onBlockClick(ArticleBlock block) {
        }

        default void onSendContent(String content) {
        }

        /** Reader: the user wants to stop following the author (the holder does it when confirmed). */
        default void onCancelFollow(MomentHolder holder) {
        }

        /** Editor: the composer's picture button. */
        default void onAction() {
        }

        /** Editor: the title row. */
        default void onTitleClick() {
        }

        default void onItemClick(int position) {
        }

        default void onBindHolder(MomentHolder holder) {
        }

        /** Editor: the composer's add button with the text typed into it. */
        default void onContentClick(String text) {
        }

        /** Editor: the insert mark above this block. */
        default void onInsertClick(ArticleBlock block) {
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final boolean editMode;
    private final MomentAdapterListener listener;
    private MomentsEntity moment;
    private final ArrayList<ArticleBlock> blocks = new ArrayList<>();
    private final int avatarSize;
    private final int picWidth;

    public ArticleAdapter(Context context, boolean editMode, MomentsEntity moment, MomentAdapterListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.editMode = editMode;
        this.moment = moment;
        this.listener = listener;
        this.avatarSize = ScreenUtils.dpToPx(40.0f);
        this.picWidth = context.getResources().getDisplayMetrics().widthPixels - ScreenUtils.dpToPx(32.0f);
        if (!editMode) {
            buildBlocks();
        }
    }

    /** The title row: in the reader also the author's avatar, name and date. */
    public class MomentHolder extends RecyclerView.ViewHolder {
        public ASWTextView titleView;
        public RoundedImageView avatarView;
        public ASWTextView nameView;
        public ASWTextView dateView;
        /** Shown while the reader follows the author; tapping it asks to stop. */
        public ASWTextView followView;

        MomentHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.titleTV);
            avatarView = view.findViewById(R.id.avatarIV);
            nameView = view.findViewById(R.id.nameTV);
            dateView = view.findViewById(R.id.dateTV);
            followView = view.findViewById(R.id.followTV);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode) {
                        listener.onTitleClick();
                    }
                }
            });
            followView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCancelFollow(MomentHolder.this);
                }
            });
        }

        void bind() {
            String title = moment == null ? "" : moment.urlTitle;
            if (TextUtils.isEmpty(title)) {
                titleView.setText(editMode ? context.getString(R.string.article_title_hint) : "");
            } else {
                titleView.setText(title);
            }
            followView.setVisibility(View.GONE);
            if (editMode || moment == null) {
                avatarView.setVisibility(View.GONE);
                nameView.setVisibility(View.GONE);
                dateView.setVisibility(View.GONE);
            } else {
                avatarView.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                avatarView.loadUrlSized(ApiUrls.getAvatarUrl(moment.custId), avatarSize, avatarSize);
                nameView.setText(moment.custName);
                dateView.setText(moment.creationDate > 0
                        ? ScreenUtils.formatDate(new Date(moment.creationDate * 1000L), "yyyy-MM-dd HH:mm") : "");
            }
            listener.onBindHolder(this);
        }

        /** Stops following the article's author (customer.cancelFollow); the mark goes once the server agrees. */
        public void cancelFollow() {
            if (moment == null) {
                return;
            }
            FollowRequest request = new FollowRequest(moment.custId, false);
            RequestManager.getInstance().submitUrl(new TextRequestBuilder(context, request).setMaxLength(0), new RequestCallback() {
                @Override
                public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                    if (response.code == ApiResponse.CODE_SUCCESS) {
                        followView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Object target, boolean fromCache, String msg, String url) {
                }
            });
        }
    }

    /** A text or picture block. */
    public class MomentViewHolder extends RecyclerView.ViewHolder {
        public ASWTextView contentView;
        public MaskImageView maskImageView;
        public View insertView;
        public ArticleBlock block;

        MomentViewHolder(View view) {
            super(view);
            view.setTag(this);
            contentView = view.findViewById(R.id.contentTV);
            maskImageView = view.findViewById(R.id.picIV);
            insertView = view.findViewById(R.id.insertTV);
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(getAdapterPosition());
                    listener.onBlockClick(block);
                }
            };
            View.OnLongClickListener longClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onBlockLongClick(block);
                    return true;
                }
            };
            if (contentView != null) {
                contentView.setOnClickListener(click);
                contentView.setOnLongClickListener(longClick);
            }
            if (maskImageView != null) {
                maskImageView.setOnClickListener(click);
                maskImageView.setOnLongClickListener(longClick);
            }
            insertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onInsertClick(block);
                }
            });
        }

        void bind(ArticleBlock b) {
            block = b;
            insertView.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (contentView != null) {
                contentView.setText(EmojiSpans.buildEmojiText(context, b.content));
            }
            if (maskImageView != null) {
                maskImageView.loadUrlSized(b.content, picWidth, picWidth);
            }
        }
    }

    /** The editor's last row: a paragraph to add, its add button and the picture button. */
    public class ComposerHolder extends RecyclerView.ViewHolder {
        public EditText inputView;

        ComposerHolder(View view) {
            super(view);
            inputView = view.findViewById(R.id.inputET);
            view.findViewById(R.id.addTextBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = inputView.getText().toString();
                    if (TextUtils.isEmpty(text.trim())) {
                        if (blocks.isEmpty()) {
                            listener.onBlockClick(null);
                        }
                        return;
                    }
                    inputView.setText("");
                    listener.onContentClick(text);
                }
            });
            view.findViewById(R.id.addPicIV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAction();
                }
            });
        }
    }

    /** Reader: the moment to show (its blocks are built again). */
    public void setMoment(MomentsEntity entity) {
        moment = entity;
        buildBlocks();
        notifyDataSetChanged();
        listener.onRefresh();
        listener.onLoadFinished();
    }

    /** Editor: the blocks to show, in order (the list is copied). */
    public void setBlocks(ArrayList<ArticleBlock> list) {
        blocks.clear();
        if (list != null) {
            blocks.addAll(list);
        }
        notifyDataSetChanged();
    }

    private void buildBlocks() {
        blocks.clear();
        if (moment == null || moment.content == null) {
            return;
        }
        ArrayList<MomentTag> files = moment.files == null ? new ArrayList<MomentTag>() : moment.files;
        String[] parts = moment.content.split(java.util.regex.Pattern.quote(PIC_TOKEN), -1);
        for (int i = 0; i < parts.length; i++) {
            if (!TextUtils.isEmpty(parts[i])) {
                ArticleBlock text = new ArticleBlock();
                text.content = parts[i];
                blocks.add(text);
            }
            // A token stands between two parts; the n-th token is the n-th picture.
            if (i < parts.length - 1 && i < files.size()) {
                MomentTag tag = files.get(i);
                ArticleBlock pic = new ArticleBlock();
                pic.isPic = true;
                pic.content = TextUtils.isEmpty(tag.value) ? tag.label : tag.value;
                blocks.add(pic);
            }
        }
    }

    @Override
    public int getItemCount() {
        return 1 + blocks.size() + (editMode ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        if (position > blocks.size()) {
            return TYPE_COMPOSER;
        }
        return blocks.get(position - 1).isPic ? TYPE_PIC : TYPE_TEXT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new MomentHolder(inflater.inflate(R.layout.item_article_header, parent, false));
        }
        if (viewType == TYPE_COMPOSER) {
            return new ComposerHolder(inflater.inflate(R.layout.item_article_composer, parent, false));
        }
        int layout = viewType == TYPE_PIC ? R.layout.item_article_pic : R.layout.item_article_text;
        return new MomentViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MomentHolder) {
            ((MomentHolder) holder).bind();
        } else if (holder instanceof MomentViewHolder) {
            ((MomentViewHolder) holder).bind(blocks.get(position - 1));
        }
    }
}
