/*
 * Lists translation records, one row each, with a selection mode that turns taps into toggles of
 * selectedRecords. Outside selection mode a tap opens TranslationRecordMsgActivity with the record
 * parceled into a bundle. When records is empty, a single placeholder row is shown instead.
 * setRecords and appendRecords format each record's timestamp before storing it, and every change
 * triggers a full refresh.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.country.LocaleResources;
import app.util.ScreenUtils;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TranslationRecordAdapter extends RecyclerView.Adapter {
    /**
     * Only the empty placeholder uses TYPE_FOOTER; with records present every row is TYPE_RECORD.
     */
    public final int TYPE_RECORD = 1;
    public final int TYPE_FOOTER = 0;

    public ArrayList<TranslationRecordEntity> records = new ArrayList<>();
    /**
     * Shared by every holder: click handlers add and remove entries, and bind reads it to draw the
     * check state.
     */
    public ArrayList<TranslationRecordEntity> selectedRecords = new ArrayList<>();
    public LayoutInflater inflater;
    public Context context;
    public boolean selectionMode = false;
    public SelectionListener selectionListener;

    @Override
    public int getItemCount() {
        // With no records a single row is reported, at position 0, which getItemViewType maps to
        // the placeholder since 0 equals records.size().
        return records.size() == 0 ? 1 : records.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == records.size()) {
            return TYPE_FOOTER;

        }
        return TYPE_RECORD;
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {
        public TranslationRecordEntity record;

        public ASWTextView nameText;
        public ASWTextView fromLangText;
        public ASWTextView toLangText;
        public ASWImageView selectIcon;
        public ASWImageView langIcon;

        public RecordViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.nameTV);
            fromLangText = view.findViewById(R.id.fromLangTV);
            toLangText = view.findViewById(R.id.toLangTV);
            selectIcon = view.findViewById(R.id.selectIV);
            langIcon = view.findViewById(R.id.langIV);

            Drawable langIconDrawable = langIcon.getDrawable();
            if (langIconDrawable != null) {
                Drawable wrapped = DrawableCompat.wrap(langIconDrawable.mutate());
                int textColor = ContextCompat.getColor(context, R.color.TextColor);
                // mutate() gives this icon its own drawable state, so the tint does not carry over
                // to other views that use the same drawable resource.
                DrawableCompat.setTint(wrapped, textColor);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record is the one set by the last bind; each toggle tells the listener
                    // and redraws every row so the check icons match selectedRecords.
                    if (selectionMode) {
                        if (selectedRecords.contains(record)) {
                            selectedRecords.remove(record);
                            if (selectionListener != null) {
                                selectionListener.onSelectionChanged();
                            }

                            notifyDataSetChanged();
                        } else {
                            selectedRecords.add(record);
                            if (selectionListener != null) {
                                selectionListener.onSelectionChanged();
                            }
                            notifyDataSetChanged();
                        }
                    } else {
                        Intent intent = new Intent(context, TranslationRecordMsgActivity.class);
                        Bundle bundle = new Bundle();
                        // The parcel sits inside a bundle that is itself stored under the "data"
                        // key.
                        bundle.putParcelable("data", record);
                        intent.putExtra("data", bundle);
                        context.startActivity(intent);
                    }
                }
            });
        }

        public void bind(TranslationRecordEntity item) {
            // Stored for the click handler set up in the constructor.
            record = item;

            if (selectionMode) {
                if (selectedRecords.contains(item)) {
                    selectIcon.setSelected(true);
                } else {
                    selectIcon.setSelected(false);
                }
                selectIcon.setVisibility(View.VISIBLE);
            } else {
                selectIcon.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(item.timeText)) {
                nameText.setText(item.timeText);
            }

            Drawable sourceDrawable = ContextCompat.getDrawable(context, LocaleResources.getFlagResByLocale(item.sourceText));
            if (sourceDrawable != null) {
                // setCompoundDrawables draws nothing unless bounds are set, hence the fixed
                // 20x16dp size.
                sourceDrawable.setBounds(0, 0, ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(16));
                // State 5 swaps the two columns: the source language goes to the right-hand text
                // and the translated language to the left, for both flag and name.
                if (item.state == 5) {
                    toLangText.setCompoundDrawables(sourceDrawable, null, null, null);
                } else {
                    fromLangText.setCompoundDrawables(sourceDrawable, null, null, null);
                }
            }

            if (item.state == 5) {
                toLangText.setText(LocaleResources.getLocaleNameRes(item.sourceText));
            } else {
                fromLangText.setText(LocaleResources.getLocaleNameRes(item.sourceText));
            }

            Drawable translatedDrawable = ContextCompat.getDrawable(context, LocaleResources.getFlagResByLocale(item.translatedText));
            if (translatedDrawable != null) {
                translatedDrawable.setBounds(0, 0, ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(16));
                if (item.state == 5) {
                    fromLangText.setCompoundDrawables(translatedDrawable, null, null, null);
                } else {
                    toLangText.setCompoundDrawables(translatedDrawable, null, null, null);
                }
            }

            if (item.state == 5) {
                fromLangText.setText(LocaleResources.getLocaleNameRes(item.translatedText));
            } else {
                toLangText.setText(LocaleResources.getLocaleNameRes(item.translatedText));
            }
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public ASWTextView emptyText;

        public EmptyViewHolder(View view) {
            super(view);
            emptyText = view.findViewById(R.id.nameTV);
            emptyText.setText(R.string.no_translation_record);
        }
    }

    public TranslationRecordAdapter(Context context, SelectionListener listener) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.selectionListener = listener;
    }

    public void appendRecords(ArrayList<TranslationRecordEntity> list) {
        formatRecordDates(list);
        records.addAll(list);
        notifyDataSetChanged();
    }

    public void clearRecords() {
        records.clear();
        notifyDataSetChanged();
    }

    public final void formatRecordDates(ArrayList<TranslationRecordEntity> list) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        for (int i = 0, size = list.size(); i < size; i++) {
            TranslationRecordEntity item = list.get(i);
            // recordTime is in seconds; the pattern comes from a string resource, so the date
            // layout follows the app's locale resources.
            item.timeText = new SimpleDateFormat(context.getString(R.string.year_month_day_hour_minute)).format(new Date(item.recordTime * 1000L));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof EmptyViewHolder) {// 如果列表为空
            return;
        }
        if (holder instanceof RecordViewHolder) {
            TranslationRecordEntity item = getRecord(position);
            RecordViewHolder viewHolder = (RecordViewHolder) holder;
            viewHolder.bind(item);
        }
    }

    public TranslationRecordEntity getRecord(int position) {
        // Returns null at position records.size(), the placeholder position used when the list is
        // empty.
        if (position == records.size()) {// footer位置
            return null;
        } else {
            return records.get(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;

        if (viewType == TYPE_FOOTER) {
            view = inflater.inflate(R.layout.item_meeting_footer, parent, false);
            viewHolder = new TranslationRecordAdapter.EmptyViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.item_translation_record_data, parent, false);
            viewHolder = new TranslationRecordAdapter.RecordViewHolder(view);
        }
        return viewHolder;
    }

    public void clearSelection() {
        // Check icons only update on the next bind, so callers need to refresh the list
        // themselves.
        selectedRecords.clear();
    }

    public void setRecords(ArrayList<TranslationRecordEntity> list) {
        // Replaces the whole list, unlike appendRecords, which keeps existing records and adds to
        // the end.
        records.clear();
        formatRecordDates(list);
        records.addAll(list);
        notifyDataSetChanged();
    }
}
