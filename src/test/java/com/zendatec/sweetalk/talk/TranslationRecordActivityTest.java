/*
 * Records are written straight into ChatDao for a signed-in user, then TranslationRecordActivity
 * is driven like a user would drive it. With 21 records the first page holds 20, and scrolling to
 * the last row loads the 21st. The newest record, which holds one message, opens
 * TranslationRecordMsgActivity when tapped. The second test deletes one of 22 records and checks
 * that paging still reaches every remaining record. texts flattens a row's visible text so the
 * message check ignores the row's layout.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.ChatDao;
import com.zendatec.sweetalk.activity.APP;

/**
 * Translation records: the list reads the records the talk screens saved, 20 a page, and scrolling
 * to the end appends the next page; a tapped record opens its messages.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TranslationRecordActivityTest {

    @Test
    public void recordsPageInAndATappedRecordShowsItsMessages() {
        APP.getInstance().saveLoginInfo("1000071", "1000071", "token");   // the records live in the user's database
        ChatDao store = new ChatDao();
        // Times 1000 to 1020 give 21 records: one full page of 20 plus one left for the second
        // page.
        for (int i = 0; i < 21; i++) {
            store.saveTranslation("", "en-US", "es-ES", 1, 1000 + i);
        }
        // One record read from offset 0 is taken as the newest; it is given the only message and
        // is expected to be the record at list position 0.
        long newest = store.getTranslations(0, 1, 0).get(0).id;
        store.saveTranslationMsg(newest, "{\"content\":\"good morning\",\"from_lang\":\"en-US\","
                + "\"translation\":\"buenos días\",\"to_lang\":\"es-ES\"}");

        TranslationRecordActivity list = Robolectric.buildActivity(TranslationRecordActivity.class).setup().get();
        // First page loaded: at least 20 rows are present before scrolling.
        waitUntil(() -> list.adapter != null && list.adapter.records.size() >= 20);
        // Scrolling to the last loaded row makes the list fetch the next page, which raises the
        // count from 20 to 21.
        list.recyclerView.scrollToPosition(list.adapter.records.size() - 1);
        waitUntil(() -> list.adapter.records.size() == 21);

        list.recyclerView.scrollToPosition(0);
        // Scrolling alone does not bind a row, so the test waits for position 0 to have a view
        // holder before clicking it.
        waitUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(0) != null);
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(TranslationRecordMsgActivity.class.getName(), opened.getComponent().getClassName());

        TranslationRecordMsgActivity msgs = Robolectric.buildActivity(TranslationRecordMsgActivity.class, opened).setup().get();
        // The opened page must carry the newest record's id, which confirms position 0 is the
        // newest record.
        assertEquals(newest, msgs.record.id);
        waitUntil(() -> msgs.adapter != null && msgs.adapter.getItemCount() == 1
                && msgs.recyclerView.findViewHolderForAdapterPosition(0) != null);
        String row = texts(msgs.recyclerView.findViewHolderForAdapterPosition(0).itemView);
        // The row text is passed as the failure message so a mismatch shows what was actually
        // displayed.
        assertTrue(row, row.contains("good morning") && row.contains("buenos días"));
    }

    @Test
    public void afterADeleteTheRemainingPagesStillLoad() {
        APP.getInstance().saveLoginInfo("1000071", "1000071", "token");
        ChatDao store = new ChatDao();
        // 22 records: a first page of 20 and a second page of 2.
        for (int i = 0; i < 22; i++) {
            store.saveTranslation("", "en-US", "es-ES", 1, 1000 + i);
        }
        TranslationRecordActivity list = Robolectric.buildActivity(TranslationRecordActivity.class).setup().get();
        waitUntil(() -> list.adapter != null && list.adapter.records.size() >= 20);
        list.recyclerView.scrollToPosition(list.adapter.records.size() - 1);
        waitUntil(() -> list.adapter.records.size() == 22);

        // Delete runs through the right title view, a row tap, the delete view and the positive
        // button of the confirm dialog.
        list.rightTextView.performClick();
        list.recyclerView.scrollToPosition(0);
        waitUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(0) != null);
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.deleteTextView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 21 records remain after the delete and the list is back to one page of 20; scrolling to
        // row 19 must then load the one after it, giving 21.
        waitUntil(() -> list.adapter.records.size() == 20);
        list.recyclerView.scrollToPosition(19);
        waitUntil(() -> list.adapter.records.size() == 21);
    }

    /**
     * Recurses through the view tree, adding each TextView's text plus a newline; views that are
     * neither a TextView nor a ViewGroup add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
