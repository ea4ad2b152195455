/*
 * Lets the user edit the memo shown for one friend, identified by the to_cust_id extra. onCreate
 * prefills the input from getMemo, which reads the local chat record first and the friend record
 * second, and keeps a remaining-characters counter under a 32-character limit. Submitting sends a
 * SetFriendMemoRequest through RequestManager. On a success code the new memo is posted as a
 * TimedText event, written into the stored friend and chat JSON, and the screen closes; errors are
 * shown as toasts and leave it open.
 */
package com.zendatec.sweetalk.talk;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import app.chat.SetFriendMemoRequest;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.FriendInfo;

import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import androidx.core.graphics.Insets;
import app.callback.RequestCallback;
import toast.ToastUtils;
import userprofile.TimedText;
import app.util.TextUtil;
import org.greenrobot.eventbus.EventBus;

import org.json.JSONException;

/***
 * 编辑好友备注
 */
public class EditFriendMemoActivity extends SlideActivity {
    /**
     * Friend whose memo is edited; 0 when the intent lacks to_cust_id.
     */
    public long toCustId;

    public ASWTextView titleTextView;
    public ASWTextView countTextView;
    public ASWEditText inputEditText;

    public ASWButton submitButton;

    /**
     * Static accessors through which the anonymous listeners in onCreate reach the fields and
     * saveMemo.
     */
    public static int getMaxLength(EditFriendMemoActivity editFriendMemoActivity) {
        return editFriendMemoActivity.maxLength;
    }

    public static ASWEditText getInputEditText(EditFriendMemoActivity editFriendMemoActivity) {
        return editFriendMemoActivity.inputEditText;
    }

    public static ASWTextView getCountTextView(EditFriendMemoActivity editFriendMemoActivity) {
        return editFriendMemoActivity.countTextView;
    }

    public static void submitMemo(EditFriendMemoActivity editFriendMemoActivity, String newMemo) {
        editFriendMemoActivity.saveMemo(newMemo);
    }

    public static long getToCustId(EditFriendMemoActivity editFriendMemoActivity) {
        return editFriendMemoActivity.toCustId;
    }

    /**
     * Memo length limit; when it is 0 or less, onCreate installs neither the counter nor the
     * length filter.
     */
    public int maxLength = 32;

    private static WindowInsetsCompat applyWindowInsets(View root, WindowInsetsCompat insets) {
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        root.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        return insets;
    }

    /**
     * Prefers the chat's memo, then the friend's stored memo, and returns an empty string when
     * neither has one.
     */
    public String getMemo() {
        // Empty is returned when neither the chat nor the friend record holds a non-empty memo.
        String memo = "";

        ChatDao dao = new ChatDao();
        // Chat lookup by 0, the friend id and the signed-in user's id converted to a long.
        Chat sessionInfo = dao.getChat(0L, toCustId, TextUtil.toLongOrZero(APP.getInstance().getCustId()));
        if (sessionInfo != null && !TextUtils.isEmpty(sessionInfo.getMemo())) {
            memo = sessionInfo.getMemo();
        } else {
            // The friend table is looked up by the id as a string, so the long is turned into text
            // first.
            String friendXXTalkCustId = toCustId + "";
            FriendInfo friendInfo = dao.getFriend(friendXXTalkCustId);
            if (friendInfo != null && !TextUtils.isEmpty(friendInfo.getMemo())) {
                memo = friendInfo.getMemo();
            }
        }
        return memo;
    }

    public final void saveMemo(final String newMemo) {
        // Loading is shown before the request and hidden in both callbacks unless the activity is
        // already destroyed.
        showLoading(getString(R.string.loading));
        SetFriendMemoRequest request = new SetFriendMemoRequest(toCustId + "", newMemo);

        RequestManager rm = RequestManager.getInstance();

        TextRequestBuilder builder = new TextRequestBuilder(EditFriendMemoActivity.this, request)
                .setMaxLength(0);
        rm.submitUrl(builder, new RequestCallback() {
            @Override
            public void onProgress(Object obj, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object obj, boolean fromCache, String msg, String url) {
                // The callback's object must be this activity type and still alive before any UI
                // work, so a reply after the screen closed changes nothing, not even the database.
                if (obj instanceof EditFriendMemoActivity) {
                    final EditFriendMemoActivity activity = (EditFriendMemoActivity) obj;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }

                    // On failure the message from the request layer is toasted and the screen
                    // stays open for another try.
                    activity.hideLoading();

                    ToastUtils.show(activity, msg);
                }
            }

            @Override
            public void onSuccess(Object obj, ApiResponse json, boolean fromCache, String raw) {
                if (obj instanceof EditFriendMemoActivity) {
                    final EditFriendMemoActivity activity = (EditFriendMemoActivity) obj;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();

                    // Loading is already hidden, so a null response ends quietly with the screen
                    // still open.
                    SetFriendMemoRequest response = (SetFriendMemoRequest) json;
                    if (response == null) {
                        return;
                    }

                    // The event goes out first, then the stored records are brought in line with
                    // the new memo.
                    if (response.code == ApiResponse.CODE_SUCCESS) {
                        // 更新ui
                        EventBus.getDefault().post(new TimedText(toCustId, newMemo));

                        ChatDao dao = new ChatDao();
                        FriendInfo friendInfo = dao.getFriend(toCustId + "");
                        if (friendInfo != null) {
                            // Only a friend record with statusId 1 gets the memo; it is put into
                            // infoJson, and the serialized JSON is copied back into info so the
                            // saved text carries it.
                            if (friendInfo.statusId == 1) {
                                try {
                                    friendInfo.infoJson.putValue("memo", newMemo);
                                    friendInfo.info = friendInfo.infoJson.toString();

                                    dao.updateFriendInfo(friendInfo);
                                } catch (JSONException e) {
                                }
                            }
                        }

                        // The chat copy is changed only when its ownerId is the friend; the memo
                        // goes into extraJson, whose text replaces lastContent. A JSONException in
                        // either block leaves that record as it was, and the screen still closes.
                        Chat chatInfo = dao.getChat(0L, toCustId, TextUtil.toLongOrZero(APP.getCurrentActivity.getCustId()));
                        if (chatInfo != null && chatInfo.ownerId == toCustId) {
                            try {
                                chatInfo.extraJson.putValue("memo", newMemo);
                                chatInfo.lastContent = chatInfo.extraJson.toString();

                                dao.updateChatInfo(chatInfo);
                            } catch (JSONException e) {
                            }
                        }
                        // Finishing only on the success code keeps the input for another try;
                        // otherwise the server's dialog text, if any, is toasted.
                        activity.finish();
                    } else if (response.dialog != null) {
                        ToastUtils.show(activity, response.dialog);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_friend_memo);

        View mainView = findViewById(R.id.mainView);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, EditFriendMemoActivity::applyWindowInsets);

        toCustId = this.getIntent().getLongExtra("to_cust_id", 0L);

        titleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        countTextView = (ASWTextView) findViewById(R.id.inputCountTV);
        inputEditText = (ASWEditText) findViewById(R.id.inputText);
        submitButton = (ASWButton) findViewById(R.id.submitButton);

        // Prefill comes before the counter so the counter starts from the memo's length: a
        // 4-character memo shows 28/32.
        inputEditText.setText(getMemo());

        titleTextView.setText(R.string.edit_contact);

        if (maxLength > 0) {
            countTextView.setVisibility(View.VISIBLE);
            countTextView.setText((maxLength - inputEditText.getText().length()) + "/" + maxLength);
            // The filter is installed after the prefill, so it limits later typing and pasting: 32
            // characters leave 0/32.
            inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable editable) {
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int n, final int n2, final int n3) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int n, final int n2, final int n3) {
                    // Recomputed from the whole text on every change, through the static
                    // accessors.
                    getCountTextView(EditFriendMemoActivity.this).setText((getMaxLength(EditFriendMemoActivity.this) - getInputEditText(EditFriendMemoActivity.this).getText().length()) + "/" + getMaxLength(EditFriendMemoActivity.this));
                }
            });
        }

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditFriendMemoActivity.this.finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed and untrimmed; an empty memo is submitted too.
                String newMemo = getInputEditText(EditFriendMemoActivity.this).getText().toString();
                submitMemo(EditFriendMemoActivity.this, newMemo);
            }
        });
    }
}
