/*
 * Feeds a RecyclerView with one cell per table entry, in table order, followed by eight empty
 * footer cells. The constructor copies the table into a list once. Binding only sets a cell's
 * image, and a click forwards that cell's Emoji to the listener given at construction.
 */
package app.emoji;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.ui.ASWImageView;
import com.zendatec.sweetalk.R;

import java.util.ArrayList;

public class EmojiAdapter extends RecyclerView.Adapter {
    public final int emojiViewType = 0;
    public final int footerViewType = 1;
    public LayoutInflater inflater;
    public ArrayList<Emoji> emojis = new ArrayList<>();
    public EmojiListener listener;

    public EmojiAdapter(Context context, EmojiListener onSelect) {

        inflater = LayoutInflater.from(context);
        listener = onSelect;

        // Each getEmojiAt call walks the table from the start, so this one-time copy is quadratic
        // in the table size.
        int count = Emoji.count();
        for (int i = 0; i < count; i++) {
            Emoji emoji = Emoji.getEmojiAt(i);
            if (emoji != null)
                emojis.add(emoji);
        }
    }

    public static EmojiListener getListener(EmojiAdapter adapter) {
        return adapter.listener;
    }


    @Override
    public int getItemCount() {
        // With N emojis, positions 0 to N-1 are emoji cells and N to N+7 are footers.
        return emojis.size() + 8;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= emojis.size()) {
            return footerViewType;
        }

        return emojiViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == footerViewType) {
            View itemView = inflater.inflate(R.layout.item_emoji_footer, viewGroup, false);
            return new EmojiAdapter.FooterViewHolder(itemView);
        } else {
            View itemView = inflater.inflate(R.layout.item_emoji, viewGroup, false);
            return new EmojiAdapter.EmojiViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int sPosition) {
        // Footer holders are left unbound, which also keeps emojis.get from seeing a position past
        // the list.
        if (holder instanceof EmojiViewHolder) {
            EmojiViewHolder emojiViewHolder = (EmojiViewHolder) holder;
            emojiViewHolder.bind(emojis.get(sPosition));
        }
    }

    public class EmojiViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ASWImageView imageView;
        public Emoji emoji;

        public EmojiViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.emoji_item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click with no listener is ignored. The Emoji reported is whichever bind
                    // set last, so a recycled cell reports its current content.
                    if (getListener(EmojiAdapter.this) != null) {
                        // Entries copied from the table all have non-empty bracketed keys and
                        // reach onEmojiSelected. onEmojiPicked is reached only for an Emoji with
                        // empty or null text.
                        if (TextUtils.isEmpty(emoji.text)) {
                            getListener(EmojiAdapter.this).onEmojiPicked(emoji);
                        } else {
                            getListener(EmojiAdapter.this).onEmojiSelected(emoji);
                        }
                    }
                }
            });
        }

        public void bind(Emoji emoji) {
            this.emoji = emoji;
            imageView.setImageResource(emoji.resourceId);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
