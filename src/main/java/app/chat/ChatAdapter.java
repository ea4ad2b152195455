/*
 * Shows a call transcript in a RecyclerView, with one row layout for the user's own messages and
 * one for the other side. addMessages and clearMessages redraw every row. upsertMessage and
 * removeMessage act only on the newest untranslated message of the same side and notify just that
 * row. Own-message rows add a tappable line of language flags with a translation status icon.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;
import app.country.LocaleResources;
import app.util.ScreenUtils;

import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;

import androidx.core.content.ContextCompat;

import java.text.MessageFormat;
import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter {

    /**
     * getItemViewType returns 1 for isMe messages and 0 otherwise, and onCreateViewHolder compares
     * against these values.
     */
    public final int viewTypeMe = 1;
    public final int viewTypeOther = 0;
    public ArrayList<ChatMessage> messages = new ArrayList<>();
    public Context context;
    public LayoutInflater inflater;

    public ChatAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        if (messages.get(position).isMe) {
            return viewTypeMe;
        }
        return viewTypeOther;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an item's id shifts when rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeMe) {
            View view = inflater.inflate(R.layout.item_voice_call_me_msg, parent, false);
            return new MyMessageViewHolder(view);
        }
        View view = inflater.inflate(R.layout.item_voice_call_msg, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageViewHolder) {
            MessageViewHolder vh = (MessageViewHolder) holder;
            ChatMessage message = messages.get(position);
            vh.bind(message);
        } else if (holder instanceof MyMessageViewHolder) {
            MyMessageViewHolder vh = (MyMessageViewHolder) holder;
            ChatMessage message = messages.get(position);
            vh.bind(message);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void addMessages(ArrayList<ChatMessage> messages) {
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Scans from the newest message back for the first untranslated one on the same side,
     * overwrites its fields in place and refreshes that row. If none matches, the message is
     * appended. Example: with [me translated, other pending, me pending], an update for me
     * replaces index 2 and one for other replaces index 1. messageId and timestamp keep their
     * stored values.
     */
    public void upsertMessage(ChatMessage message) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage item = messages.get(i);
            if (!item.isTranslated && item.isMe == message.isMe) {
                item.isMe = message.isMe;
                item.content = message.content;
                item.translation = message.translation;
                item.translatedKeys = message.translatedKeys;
                item.isTranslated = message.isTranslated;
                item.isLowConfidence = message.isLowConfidence;
                notifyItemChanged(i);
                return;
            }
        }
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    public void clearMessages() {
        this.messages.clear();
        notifyDataSetChanged();
    }

    /**
     * Matches the same way as upsertMessage, not by identity. It removes only the newest
     * untranslated message on the argument's side and does nothing if none matches.
     */
    public void removeMessage(ChatMessage message) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage item = messages.get(i);
            if (!item.isTranslated && item.isMe == message.isMe) {
                this.messages.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }


    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public RoundedImageView avatarView;
        public ASWTextView contentView;
        public ASWTextView translationView;
        public View lineView;
        /**
         * The last bound message. MyMessageViewHolder reads it before super.bind replaces it, and
         * showTranslation reads it on tap.
         */
        public ChatMessage message;

        public MessageViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatarIV);
            contentView = itemView.findViewById(R.id.contentTV);
            lineView = itemView.findViewById(R.id.lineView);
            translationView = itemView.findViewById(R.id.translationTV);
        }

        public void bind(ChatMessage message) {
            this.message = message;
            contentView.setText(message.content);
            // A null or empty translation hides both the text and the divider, so a recycled row
            // does not keep an earlier translation.
            if (TextUtils.isEmpty(message.translation)) {
                translationView.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            } else {
                translationView.setText(message.translation);
                translationView.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
            }
            // A timestamp of 0 or less hides the avatar. Otherwise the timestamp, as a decimal
            // string, is passed to ApiUrls.getAvatarUrl.
            if (message.timestamp <= 0) {
                avatarView.setVisibility(View.GONE);
            } else {
                avatarView.setImageUrl(ApiUrls.getAvatarUrl("" + message.timestamp));
                avatarView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class MyMessageViewHolder extends MessageViewHolder {

        /**
         * Cached across binds. It is rebuilt only when the keys differ from the previously
         * bound message.
         */
        public SpannableString translatedText;
        // My translation
        public LinearLayout translationLayout;
        /**
         * Its tag holds the mode: 0 while flags show, 1 while language names show.
         */
        public ASWTextView translationTipsView;

        public MyMessageViewHolder(View view) {
            super(view);
            translationLayout = view.findViewById(R.id.translationLL);
            translationTipsView = view.findViewById(R.id.translationTipsTV);
            // Tag 0 switches to the language names and tag 1 switches back to the flags. A tag
            // that is not an Integer is ignored.
            translationTipsView.setOnClickListener(view1 -> {
                Object tag = view1.getTag();
                if (tag instanceof Integer) {
                    Integer pos = (Integer) tag;
                    if (pos == 0) {
                        showTranslation();
                    } else {
                        showOriginal();
                    }
                }
            });
        }

        @Override
        public void bind(ChatMessage message) {
            // Every bind starts in flag mode, so a recycled row never keeps another message's
            // language-name text.
            translationTipsView.setTag(0);
            if (message.translatedKeys != null && message.translatedKeys.size() > 0) {
                int flagSize = ScreenUtils.spToPx(context, 12);
                int thirdSize = ScreenUtils.spToPx(context, 15);
                int marginStart = ScreenUtils.spToPx(context, 4);
                // this.message still holds the previously bound message here, because super.bind
                // assigns the new one later. Equal keys reuse the cached spans.
                if (this.message == null || this.message.translatedKeys == null || !this.message.translatedKeys.equals(message.translatedKeys)) {
                    // The text has one space per key plus one at each end. For 2 keys it is 4
                    // characters: flags go on indices 1 and 2, index 0 stays blank and index 3 is
                    // left for the status icon.
                    StringBuilder textBuilder = new StringBuilder();
                    textBuilder.append(" ");
                    for (int i = 0, size = message.translatedKeys.size(); i < size; i++) {
                        textBuilder.append(" ");
                    }
                    textBuilder.append(" ");

                    SpannableString text = new SpannableString(textBuilder.toString());
                    for (int i = 0, size = message.translatedKeys.size(); i < size; i++) {
                        int countryIcon = LocaleResources.getFlagResFuzzy(message.translatedKeys.get(i));
                        if (countryIcon > 0) {
                            Drawable drawable = ContextCompat.getDrawable(context, countryIcon);
                            // Every flag after the first is shifted right and widened by
                            // marginStart, which puts the gap inside the span's own box. A key
                            // with no flag resource stays a blank.
                            drawable.setBounds(i > 0 ? marginStart : 0, 0, thirdSize + (i > 0 ? marginStart : 0), flagSize);
                            text.setSpan(new ImageSpan(drawable), i + 1, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    translatedText = text;
                }

                if (translatedText != null) {
                    Drawable flag;
                    if (message.isTranslated) {
                        flag = ContextCompat.getDrawable(context, R.drawable.ic_group_call_translated);
                    } else {
                        flag = ContextCompat.getDrawable(context, R.drawable.ic_group_call_translating);
                    }

                    // The status icon is a flagSize square after a marginStart gap, set on the
                    // final character of the cached text.
                    flag.setBounds(marginStart, 0, marginStart + flagSize, flagSize);
                    ImageSpan imageSpan = new ImageSpan(flag);
                    translatedText.setSpan(imageSpan, translatedText.length() - 1, translatedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    translationTipsView.setText(translatedText);
                    translationTipsView.setVisibility(View.VISIBLE);
                } else {
                    translationTipsView.setVisibility(View.GONE);
                }
            } else {
                translationTipsView.setVisibility(View.GONE);
            }

            super.bind(message);

            // A translated but low-confidence message shows a fixed notice at size 12 and forces
            // the notice and divider visible even when the translation was empty. The else branch
            // restores size 16 and the unselected state because holders are reused.
            if (message.isTranslated && message.isLowConfidence) {
                translationLayout.setSelected(message.isLowConfidence);
                translationView.setTextSize(12);
                translationView.setText(R.string.translation_low_confidence);
                translationView.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
            } else {
                translationLayout.setSelected(false);
                translationView.setTextSize(16);
            }
        }

        /**
         * Restores the cached flag text. If none was built, the current text stays.
         */
        public void showOriginal() {
            translationTipsView.setTag(0);
            if (translatedText != null) {
                translationTipsView.setText(translatedText);
            }
        }

        /**
         * Joins the names of the bound message's languages with "、", skipping keys that have no
         * name resource, so two resolvable keys give "A、B". The result goes into the translated or
         * in-progress template through MessageFormat, chosen by isTranslated. Null keys change
         * nothing, not even the tag.
         */
        public void showTranslation() {
            if (this.message != null && this.message.translatedKeys != null) {
                translationTipsView.setTag(1);
                StringBuilder text = new StringBuilder();

                for (int i = 0, size = this.message.translatedKeys.size(); i < size; i++) {
                    int nameRes = LocaleResources.getLanguageNameResFuzzy(this.message.translatedKeys.get(i));
                    if (nameRes > 0) {
                        if (text.length() > 0) {
                            text.append("、");
                        }
                        text.append(context.getString(nameRes));
                    }
                }

                String translated = text.toString();
                String format;
                if (message.isTranslated) {
                    format = MessageFormat.format(context.getString(R.string.what_has_been_translated), translated);
                } else {
                    format = MessageFormat.format(context.getString(R.string.what_being_translated), translated);
                }
                translationTipsView.setText(format);
            }
        }
    }
}
