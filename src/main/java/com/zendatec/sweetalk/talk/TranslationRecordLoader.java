/*
 * Turns one page of stored translation records, given as JSON strings, into TranslationItem rows
 * on the UI thread and appends them to the activity's chat adapter. The activity posts it after a
 * background page read. It first checks that the activity is still alive, then clears the
 * activity's loading flag so the next page may be requested, and builds the list view on the first
 * page. Entries that are null, not valid JSON, or lack a source or target language are dropped.
 */
package com.zendatec.sweetalk.talk;

import android.text.TextUtils;

import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;

import org.json.JSONException;

import model.TranslationItem;

public class TranslationRecordLoader implements Runnable {

    private final TranslationRecordMsgActivity activity;
    /**
     * Raw list of JSON strings as read from the chat store; each element is cast to String when
     * parsed.
     */
    private final ArrayList messages;

    public TranslationRecordLoader(final TranslationRecordMsgActivity activity, final ArrayList messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public void run() {
        if (activity.isActivityDestroyed()) {
            return;
        }

        // Clearing the flag here, after the page reached the UI thread, is what lets scheduleLoad
        // accept the next read.
        activity.loading = false;
        // The layout manager and adapter are built for the first page; later pages append.
        if (activity.adapter == null) {
            activity.initRecyclerView();
        }
        ArrayList<TranslationItem> items = new ArrayList<>();
        final int len = messages.size();
        for (int i = 0; i < len; i++) {
            if (messages.get(i) == null) {
                continue;
            }
            JsonBuilder jsonBuilder;
            try {
                jsonBuilder = new JsonBuilder((String) messages.get(i));
            } catch (JSONException e) {
                continue;
            }
            TranslationItem ti = new TranslationItem();
            ti.content = jsonBuilder.getStringOr("content", "");
            ti.translation = jsonBuilder.getStringOr("translation", "");
            String from = jsonBuilder.getStringOr("from_lang", "");
            String to = jsonBuilder.getStringOr("to_lang", "");
            if(TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
                continue;
            }

            // 1 marks a message spoken in the record's own language, 0 the other side
            if (from.equalsIgnoreCase(activity.record.sourceText)) {
                ti.direction = 1;
            } else {
                ti.direction = 0;
            }
            long key = jsonBuilder.getLong("key");
            int typeId = jsonBuilder.getInt("type_id");
            double score = jsonBuilder.getDouble("score");
            ti.msgId = jsonBuilder.getStringOr("msg_id", "");
            ti.fromLang = from;
            ti.toLang = to;
            ti.score = score;
            ti.typeId = typeId;
            ti.key = key;
            // Flags the item as built from a stored record.
            ti.fromRecord = true;
            items.add(ti);
        }
        // Items are added in one batch in the order the page was read; an empty batch is still
        // passed on.
        activity.adapter.addMessages(items);
    }
}
