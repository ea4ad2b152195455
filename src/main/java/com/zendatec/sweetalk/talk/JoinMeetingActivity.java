/*
 * Lets the user join a conference by its number. The join button is enabled only while both the
 * name and the number are filled in. A tap then asks the server for the meeting, with up to three
 * attempts. When the meeting is found and is neither cancelled nor over, it is stored locally
 * through ChatDao as a ChatMsg, and then either a running call is brought back or
 * GroupCallActivity opens with the chosen name and the microphone and camera switch states.
 * bindViews must run before setupListeners and the first refreshCompleteButton, since both read
 * the view fields it sets.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import app.chat.GetMeetingRequest;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.util.ScreenUtils;
import app.util.TextUtil;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

import androidx.core.graphics.Insets;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

import app.callback.RequestCallback;
import toast.ToastUtils;

public class JoinMeetingActivity extends SlideActivity {
    public ScrollView scrollView;
    public ASWEditText nameEditText, numberEditText;
    public SwitchView micSwitch, cameraSwitch;
    public ASWButton completeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_meeting);
        // System bar insets become padding on the root view, so content is not drawn under the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyInsetsPadding(v, insets));

        bindViews();
        setupListeners();

        // Sets the first button state from whatever the fields hold after bindViews, which
        // prefills only the name.
        refreshCompleteButton(true);
    }

    /**
     * Hides the soft keyboard only when the input method reports it is active. The name field's
     * window token is used, and it serves for any field in this window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen=imm.isActive();
        if(isOpen) {
            View v = nameEditText;
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Enables the join button only when isWatchAll is true and both trimmed fields are non-empty.
     * For example, name "Ann" with number "  " gives a disabled button. Every caller here passes
     * true, so in practice the field contents alone decide.
     */
    private void refreshCompleteButton(boolean isWatchAll) {
        String number = numberEditText.getText().toString().trim();
        String name = nameEditText.getText().toString().trim();
        boolean isInputEmpty = TextUtils.isEmpty(name) || TextUtils.isEmpty(number);
        boolean isEnable = isWatchAll;
        if (isInputEmpty) {
            isEnable = false;
        }
        completeButton.setEnabled(isEnable);
    }
    public void setupListeners() {
        numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit of either field, so the button always follows the current
                // text.
                refreshCompleteButton(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshCompleteButton(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Only vertical movement hides the keyboard; a scroll that changes only X leaves
                // it open.
                if (scrollY != oldScrollY) {
                    hideKeyboard();
                }
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String confNumStr = numberEditText.getText().toString().trim();
                // Rejects, before any request is sent, any number that TextUtil.toLongOrZero turns
                // into 0, such as "0" or "000".
                if (TextUtil.toLongOrZero(confNumStr) == 0) {
                    ToastUtils.show(JoinMeetingActivity.this, getString(R.string.invalid_conference_number));
                    return;
                }

                // The button stays disabled and the loading indicator stays shown until
                // joinConference gets a response or runs out of attempts. This stops a second tap
                // from starting a parallel lookup.
                completeButton.setEnabled(false);
                showLoading(getString(R.string.loading));
                // Three attempts in total: each failure calls joinConference again with one fewer.
                int tries = 3;
                joinConference(tries);
            }
        });

        // Each toggle is applied by passing the reported state back to setOpened. The final states
        // are read with isOpened() when the call screen is launched.
        micSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onClosed(SwitchView view) {
                view.setOpened(false);
            }

            @Override
            public void onOpened(SwitchView view) {
                view.setOpened(true);
            }
        });

        cameraSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onClosed(SwitchView view) {
                view.setOpened(false);
            }

            @Override
            public void onOpened(SwitchView view) {
                view.setOpened(true);
            }
        });
    }

    public void bindViews() {
        scrollView = findViewById(R.id.scrollView);

        micSwitch = findViewById(R.id.micSwitchView);
        cameraSwitch = findViewById(R.id.cameraSwitchView);
        completeButton  =findViewById(R.id.completeBtn);
        nameEditText = findViewById(R.id.nameET);
        numberEditText = findViewById(R.id.numberET);
        ((com.alvotor.ui.ASWTextView)findViewById(com.zendatec.sweetalk.R.id.middleTextView)).setText(R.string.join_conference);

        // Gives the conference number a numeric keyboard, which matches the numeric check made on
        // tap.
        numberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The name is prefilled from APP.getCurrentActivity, so a user who keeps it only has to
        // type a number.
        nameEditText.setText(APP.getCurrentActivity.getUserName());
    }

    /**
     * Takes the current epoch time in seconds, subtracts 14400, and compares the result with
     * startTime + duration, both in seconds from the response. For example, with startTime 1000
     * and duration 600 the conference counts as ended once that value passes 1600. A toast is
     * shown before true is returned, so callers simply return.
     */
    public final boolean isConferenceEnded(String timeZone, int startTime, int duration) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(timeZone));
        final Date nowDate = cal.getTime();
        final long serverNow = nowDate.getTime() / 1000 - 60 * 60 * 4;
        if (serverNow > (startTime + duration)) {
            ToastUtils.show(this, getString(R.string.conference_ended));
            return true;
        }
        return false;
    }

    /**
     * Looks up the meeting for the number currently in the field and retries on failure. With
     * tries 3 and three failures it is called with 3, 2, 1 and then 0; the call with 0 sends no
     * request and only restores the button and hides loading. Results come back through
     * RequestCallback with the activity as target.
     */
    public final void joinConference(int tries) {
        if (tries <= 0) {
            completeButton.setEnabled(true);
            hideLoading();
            return;
        }
        String confNumStr = numberEditText.getText().toString().trim();
        GetMeetingRequest request = new GetMeetingRequest(confNumStr);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                // Results can arrive after the screen has closed. The target is therefore checked
                // to be this activity type and not destroyed before any view is touched.
                if (target instanceof JoinMeetingActivity){
                    JoinMeetingActivity activity = (JoinMeetingActivity)target;
                    if (activity.isActivityDestroyed())
                        return;

                    // The button and loading state are restored first, so every branch below,
                    // early returns included, leaves the screen usable again.
                    activity.completeButton.setEnabled(true);
                    activity.hideLoading();
                    GetMeetingRequest resp = (GetMeetingRequest)response;
                    if (resp != null) {
                        // 2000 is handled as found. 2001 and 2007 end silently with no message.
                        // Any other code is reported as an invalid number.
                        switch (resp.code) {
                            case 2000:
                                // A statusId of 0 is reported as cancelled and stops here.
                                if (resp.statusId == 0) {
                                    ToastUtils.show(JoinMeetingActivity.this, getString(R.string.conference_cancelled));
                                    return;
                                }
                                if (isConferenceEnded(resp.timeZone, resp.startTime, resp.duration)) {
                                    return;
                                }
                                // Records the meeting as a ChatMsg from the customer named in the
                                // response to the current user, stamped with the current time, so
                                // it can be stored locally.
                                ChatMsg msg = new ChatMsg();
                                msg.chatId = resp.meetingId;
                                msg.fromCustId = resp.custId;
                                msg.fromCustName = resp.custName;
                                msg.toCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
                                msg.msgTime = ScreenUtils.getCurrentTimeSeconds();
                                JsonBuilder json = new JsonBuilder();
                                // If building the JSON throws, the meeting is not saved, but
                                // joining still goes ahead below.
                                try {
                                    json.putValue("service_id", resp.serviceId);
                                    json.putString("server", resp.meetingId + "");
                                    json.putString("time_zone", resp.timeZone);
                                    json.putValue("time_zone_id", resp.timeZoneId);
                                    json.putValue("duration", resp.duration);
                                    json.putString("name", resp.name);
                                    json.putValue("start_time", resp.startTime);
                                    json.putValue("type_id", resp.typeId);
                                    msg.contentJson = json;
                                    msg.content = json.toString();
                                    ChatDao msgDao = new ChatDao();
                                    msgDao.saveMeeting(JoinMeetingActivity.this, resp.meetingId, msg); //保存会议
                                } catch (JSONException ex) {
                                }

                                // With a call already running, that call's screen comes back and this
                                // screen stays open; the user has to tap again to join.
                                if (APP.getInstance().isInCall()) {
                                    APP.getInstance().backToCall();
                                } else {
                                    // Global call state is set before the call screen starts;
                                    // APP.callEndTime receives the meeting id.
                                    APP.inCallScreen = true;
                                    APP.translationMode = 2;
                                    APP.callEndTime = resp.meetingId;
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing
                                    // GroupCallActivity in the task instead of stacking another.
                                    // The ChatMsg travels inside a Bundle under "data", together
                                    // with the trimmed name and both switch states.
                                    final Intent intent = new Intent(JoinMeetingActivity.this, GroupCallActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    Bundle extras = new Bundle();
                                    extras.putParcelable("data", msg);
                                    intent.putExtra("data", extras);
                                    intent.putExtra("me_name", activity.nameEditText.getText().toString().trim());
                                    intent.putExtra("is_auto_join", true);
                                    intent.putExtra("is_open_mic", activity.micSwitch.isOpened());
                                    intent.putExtra("is_open_camera", activity.cameraSwitch.isOpened());
                                    startActivity(intent);
                                    // This screen finishes, so going back from the call does not
                                    // return to the join form. The fade transition is applied only
                                    // below UPSIDE_DOWN_CAKE.
                                    finish();
                                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                                        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                                }
                                break;
                            case 2007:
                            case 2001:
                                break;
                            default:
                                ToastUtils.show(JoinMeetingActivity.this, getString(R.string.invalid_conference_number));
                                break;
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object target, boolean fromCache, String message, String url) {
                if (target instanceof JoinMeetingActivity){
                    JoinMeetingActivity activity = (JoinMeetingActivity)target;
                    if (activity.isActivityDestroyed())
                        return;

                    // Retries with the captured count minus one. Until a response arrives or the
                    // count reaches 0, the button stays disabled and loading stays shown.
                    int triesLeft = tries - 1;
                    activity.joinConference(triesLeft);
                }
            }
        });}

    /**
     * Returns the insets unconsumed, so child views still receive them.
     */
    private static WindowInsetsCompat applyInsetsPadding(View v, WindowInsetsCompat insets) {
        Insets paddingInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(paddingInsets.left, paddingInsets.top, paddingInsets.right, paddingInsets.bottom);
        return insets;
    }
}
