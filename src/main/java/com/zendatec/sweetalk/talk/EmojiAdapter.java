/*
 * Feeds a RecyclerView of emoji categories in which position 0 shows a fixed face icon and every
 * later position shows a small preview image loaded from the pictures directory. Selection is
 * shared state across holders: the adapter keeps the selected holder and model, and each model
 * carries an owned flag that drives its highlighted background. A click on an item that is not
 * owned clears the previous holder and model, then marks and highlights the new one; every click,
 * selected or not, goes to the optional listener. Both view types inflate the same layout and
 * differ only in holder class.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter {
    public LayoutInflater inflater;
    public List<DownEmojiModel> items;
    public EmojiViewHolder selectedHolder;
    public DownEmojiModel selectedEmoji;
    public int headerType = 1;
    public int itemType = 2;
    public OnEmojiClickListener listener;

    public interface OnEmojiClickListener{
        void onEmojiClick(DownEmojiModel item);
    }

    public EmojiAdapter(Context coxtext, ArrayList<DownEmojiModel> items) {
        inflater = LayoutInflater.from(coxtext);
        this.items = items;
    }

    /**
     * Appends to the current list and notifies only the new range; start is read before addAll, so
     * 4 existing items plus 3 new ones notify positions 4 to 6.
     */
    public void addItems(ArrayList<DownEmojiModel> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        int start = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * Replaces the contents of the held list in place rather than swapping the reference, then
     * redraws everything.
     */
    public void setItems(ArrayList<DownEmojiModel> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items.clear();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // SmallEmojiViewHolder is tested first because it extends EmojiViewHolder, so testing the
        // parent type first would also catch small holders.
        if (holder instanceof SmallEmojiViewHolder) {
            ((SmallEmojiViewHolder) holder).bind(items.get(position),position);
        } else {
            ((EmojiViewHolder) holder).bind(items.get(position),position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both branches inflate the same layout; only the holder class differs, and so does
        // whether position 0 gets default selection.
        if (viewType == headerType){
            View view = inflater.inflate(R.layout.item_message_face_category, parent, false);
            return new EmojiViewHolder(view);
        } else{
            View  view = inflater.inflate(R.layout.item_message_face_category, parent, false);
            return new SmallEmojiViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header: position 0 gives 1, and any other position gives 2.
        if (position == 0){
            return headerType;
        }else {
            return itemType;
        }
    }


    public class EmojiViewHolder extends RecyclerView.ViewHolder{
        public DownEmojiModel emoji;
        public MaskImageView faceImage;
        public LinearLayout bgLayout;
        public EmojiViewHolder(View itemView) {
            super(itemView);
            faceImage = (MaskImageView) itemView.findViewById(R.id.faceIV);
            bgLayout = (LinearLayout) itemView.findViewById(R.id.faceBgLL);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking an item that is already owned skips reselection, but the listener
                    // below is still told.
                    if (!emoji.owned) {
                        if (selectedHolder != null) {
                            selectedHolder.clearSelection();
                        }
                        // The old model is cleared as well as the old holder, because a recycled
                        // holder may now be bound to a different model, and clearSelection only
                        // resets whatever that holder currently shows.
                        if (selectedEmoji != null) {
                            selectedEmoji.owned = false;
                        }
                        bgLayout.setBackgroundResource(R.drawable.bg_msg_btn);
                        selectedHolder = EmojiViewHolder.this;
                        emoji.owned = true;
                        selectedEmoji = emoji;
                    }
                    if (listener != null) {
                        listener.onEmojiClick(emoji);
                    }
                }
            });
        }
        /**
         * Position 0 also claims the selection when nothing is selected yet, so the first category
         * starts highlighted.
         */
        public void bind(DownEmojiModel item, int position) {
            emoji = item;
            if (position == 0) {
                faceImage.setImageResource(R.drawable.ic_normal_face);
                // The first category is selected by default
                if (selectedEmoji == null) {
                    selectedHolder = this;
                    emoji.owned = true;
                    selectedEmoji = item;
                }
            }
            // The background is always derived from the model's owned flag, so recycled holders
            // show the right state.
            if (emoji.owned) {
                bgLayout.setBackgroundResource(R.drawable.bg_msg_btn);
            } else {
                bgLayout.setBackgroundResource(0);
            }
        }
        /**
         * Resets the model this holder is currently bound to, which may not be the one that was
         * selected when it was stored.
         */
        public void clearSelection() {
            emoji.owned = false;
            bgLayout.setBackgroundResource(0);
        }
    }

    public class SmallEmojiViewHolder extends EmojiViewHolder{

        public SmallEmojiViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Skips the parent's position-0 default-selection logic and loads a cached preview instead
         * of the fixed icon.
         */
        @Override
        public void bind(DownEmojiModel item,int position) {
            emoji = item;
            if (emoji.owned){
                bgLayout.setBackgroundResource(R.drawable.bg_msg_btn);
            } else {
                bgLayout.setBackgroundResource(0);
            }

            // Shows the locally stored small preview named after the last path segment
            if (!TextUtils.isEmpty(item.pic)) {
                // If pic contains no slash, the whole string is used as the name; for example,
                // "a/b/face1" becomes the file face1_small.png.
                String[] temp = item.pic.split("\\/");
                File file = new File(APP.getInstance().getPicturesDir(), temp[temp.length - 1]  + "_small.png" );
                faceImage.loadUrlSimple(file.getAbsolutePath());
            }
        }
    }
}
