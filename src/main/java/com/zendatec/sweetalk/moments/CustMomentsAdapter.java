package com.zendatec.sweetalk.moments;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;

import java.util.ArrayList;

import app.emoji.EmojiSpans;
import app.util.ScreenUtils;

/**
 * The rows of a customer's moments page (a list view): the day and month beside the first moment
 * of each day, the moment's first picture (with the number of pictures, or a video mark) and its
 * text. The list is the screen's own, so changes show after notifyDataSetChanged.
 */
public class CustMomentsAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<MomentsEntity> moments;
    private final ArrayList<MaskImageView> pictures = new ArrayList<>();
    private final int picSize;

    public CustMomentsAdapter(Context context, ArrayList<MomentsEntity> moments) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.moments = moments;
        this.picSize = ScreenUtils.dpToPx(72.0f);
    }

    static class Holder {
        ASWTextView dayView;
        ASWTextView monthView;
        MaskImageView picView;
        ASWTextView picCountView;
        ASWTextView contentView;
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
        Holder holder;
        // A recycled view is reused only when it is one of these rows (the list's own header and
        // footer rows are not).
        if (convertView == null || !(convertView.getTag() instanceof Holder)) {
            convertView = inflater.inflate(R.layout.item_cust_moment, parent, false);
            holder = new Holder();
            holder.dayView = convertView.findViewById(R.id.dayTV);
            holder.monthView = convertView.findViewById(R.id.monthTV);
            holder.picView = convertView.findViewById(R.id.picIV);
            holder.picCountView = convertView.findViewById(R.id.picCountTV);
            holder.contentView = convertView.findViewById(R.id.contentTV);
            pictures.add(holder.picView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        MomentsEntity m = moments.get(position);
        holder.dayView.setText(m.day);
        holder.monthView.setText(m.month);
        int files = m.files == null ? 0 : m.files.size();
        if (files > 0) {
            holder.picView.setVisibility(View.VISIBLE);
            holder.picView.loadUrlSized(m.files.get(0).label, picSize, picSize);
            if (m.categoryId == 4) {
                holder.picCountView.setText("▶");
            } else {
                holder.picCountView.setText(files > 1 ? String.valueOf(files) : "");
            }
        } else {
            holder.picView.setVisibility(View.GONE);
            holder.picCountView.setText("");
        }
        String text = !TextUtils.isEmpty(m.content) ? m.content : m.urlTitle;
        holder.contentView.setText(EmojiSpans.buildEmojiText(context, text == null ? "" : text));
        return convertView;
    }

    /** Gives back the rows' pictures: with all, each view lets go of its picture and requests; else only the bitmaps. */
    public void release(boolean all) {
        for (MaskImageView v : pictures) {
            if (all) {
                v.release();
            } else {
                v.recycleBitmap();
            }
        }
    }
}
