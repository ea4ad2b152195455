/*
 * Shows one meeting, fetched by the id in the "meeting_id" extra, and lets the user join, share,
 * copy, cancel or delete it. onCreate starts the fetch. On success the callback rebuilds the
 * meeting as a ChatMsg in meetingMsg and passes it to fillMeetingDetails, which fills the text
 * views and decides whether the join button stays enabled. The share dialog, the overflow menu and
 * the friend picker send choices back through EventBus as PacketType or UserListPage events, and
 * intEventBus and userListEventBus handle these on the main thread. Most of those handlers read
 * meetingMsg and the filled text views, so they assume the fetch has already succeeded.
 */
package com.zendatec.sweetalk.talk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.widget.MenuEntity;

import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.chat.CancelMeetingRequest;
import app.chat.ChatMsgFormatter;
import app.chat.GetMeetingRequest;
import app.config.ApiUrls;
import app.country.TimeZoneTable;
import app.country.WeChatShare;
import app.popup.DialogBuilder;

import toast.ToastUtils;

import app.callback.RequestCallback;
import menu.MenuSheet;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import userprofile.PacketType;
import userprofile.UserListPage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class ViewMeetingActivity extends SlideActivity {
    public ASWImageView loadingImageView;
    public View loadingLayout;
    public ASWTextView nameTextView;
    public ASWTextView startTimeTextView;
    public ASWTextView startDateTextView;
    public ASWTextView statusTextView;
    public ASWTextView durationTextView;
    public ASWTextView timeZoneTextView;
    public ASWTextView endTimeTextView;
    public ASWTextView endDateTextView;
    public ASWTextView numberTextView;
    public ASWButton joinButton;
    public ASWImageView copyImageView;
    public ASWImageView shareImageView;
    public ASWImageView rightImageView;
    /**
     * Id from the launching intent; 0 means the extra was absent, and the screen then closes at
     * once.
     */
    public long meetingId;
    /**
     * Set only by a successful fetch and null until then; the menu, the dialogs, the invite text,
     * the join button and the invite messages all read it.
     */
    public ChatMsg meetingMsg;
    /**
     * Current user's customer id as a long, or 0 when it can't be parsed; compared with
     * meetingMsg.fromCustId to decide whether the cancel entry is offered.
     */
    public long currentUserId;
    public ScrollView scrollView;
    public ChatDao meetingManager = new ChatDao();
    /**
     * Shows the loading layout and starts its frame animation; showLoadingDelayed posts it with a
     * delay and hideLoadingView removes it.
     */
    public Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }

            if (loadingImageView != null) {
                // The cast expects the image's background to be an AnimationDrawable;
                // hideLoadingView checks this with instanceof before stopping it.
                AnimationDrawable a = (AnimationDrawable) loadingImageView.getBackground();
                if (a != null) {
                    a.start();
                }
            }
        }
    };
    /**
     * Created while the activity is built on the main thread, so the delayed runnable also runs
     * there, where views may be touched.
     */
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_meeting);
        // Pads the root view by the system bar insets so content doesn't sit beneath the status
        // and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        meetingId = getIntent().getLongExtra("meeting_id", 0);

        // Returns before any view lookup, request or bus registration when no meeting id was
        // supplied.
        if (meetingId == 0) {
            finish();
            return;
        }

        currentUserId = TextUtil.toLongOrZero(APP.getInstance().getCustId());

        initViews();

        // The spinner appears only if the fetch is still running a second later; a quick answer
        // calls hideLoadingView first and cancels the pending show.
        showLoadingDelayed();
        // 3 is the total number of attempts. Each failure calls again with one less, and a call
        // with 0 only hides the loader and sends nothing.
        fetchMeetingInfo(3);

        // The guard prevents a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoadingView();
        // Unregistering before posting means this activity doesn't receive the PacketType(198, 1)
        // event it sends.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new PacketType(198, 1));
    }

    /**
     * Sends GetMeetingRequest for meetingId and retries on failure. For a start value of 3 the
     * calls run with 3, 2 and 1, and the call with 0 stops, so at most three requests go out.
     */
    private void fetchMeetingInfo(int retryCount) {
        if (retryCount <= 0) {
            hideLoadingView();
            return;
        }

        GetMeetingRequest meetingRequest = new GetMeetingRequest(meetingId + "");

        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, meetingRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object t, ApiResponse apiResponse, boolean fromMemory, String raw) {
                // The callback gets the request target as t. Work is done only when t is this
                // activity type and the activity hasn't been destroyed, because the code below
                // touches views.
                if (t instanceof ViewMeetingActivity) {
                    ViewMeetingActivity activity = (ViewMeetingActivity) t;
                    if (activity.isActivityDestroyed())
                        return;

                    activity.hideLoadingView();
                    GetMeetingRequest request = (GetMeetingRequest) apiResponse;

                    if (request == null)
                        return;

                    // Only code 2000 builds meetingMsg and fills the screen; for any other code
                    // the details stay hidden.
                    if (request.code == 2000) {
                        // Builds meetingMsg as a message from the meeting's creator to the current
                        // user, stamped with the current time in seconds.
                        meetingMsg = new ChatMsg();
                        meetingMsg.chatId = request.meetingId;
                        meetingMsg.fromCustId = request.custId;
                        meetingMsg.fromCustName = request.custName;
                        meetingMsg.toCustId = currentUserId;
                        meetingMsg.msgTime = ScreenUtils.getCurrentTimeSeconds();
                        // The content JSON carries the keys that fillMeetingDetails,
                        // buildInviteText, the share handler and userListEventBus read later;
                        // "server" holds the meeting id as text.
                        JsonBuilder json = new JsonBuilder();

                        try {
                            json.putInt("service_id", request.serviceId);
                            json.putString("server", request.meetingId + "");
                            json.putString("time_zone", request.timeZone);
                            json.putInt("time_zone_id", request.timeZoneId);
                            json.putInt("duration", request.duration);
                            json.putString("name", request.name);
                            json.putInt("start_time", request.startTime);
                            json.putInt("type_id", request.typeId);
                            meetingMsg.contentJson = json;
                            meetingMsg.content = json.toString();

                        } catch (JSONException ignored) {
                        }

                        // A JSONException above is ignored, so this still runs when the JSON was
                        // only partly filled.
                        fillMeetingDetails(meetingMsg, request.statusId);

                    } else if (request.code != 2007 && request.code != 2001) {
                        // codes 2007 and 2001 are not reported to the user
                        ToastUtils.show(ViewMeetingActivity.this, getString(R.string.invalid_conference_number));
                    }
                }
            }

            @Override
            public void onProgress(Object t, long total, long current, String url) {
            }

            // No error is shown to the user; the request is retried until the count runs out, and
            // the final call hides the loader.
            @Override
            public void onFailure(Object t, boolean fromMemory, String msg, String url) {
                if (t instanceof ViewMeetingActivity) {
                    ViewMeetingActivity activity = (ViewMeetingActivity) t;
                    if (activity.isActivityDestroyed())
                        return;

                    // retry with one attempt less
                    activity.fetchMeetingInfo(retryCount - 1);
                }
            }
        });
    }

    /**
     * Removing any pending post first keeps only one runnable queued, due one second after the
     * latest call.
     */
    private void showLoadingDelayed() {
        handler.removeCallbacks(showLoadingRunnable);
        handler.postDelayed(showLoadingRunnable, 1000);
    }

    /**
     * Cancels a pending show, hides the layout, and stops the animation, rewinding it to its first
     * frame so the next start begins there.
     */
    private void hideLoadingView() {
        handler.removeCallbacks(showLoadingRunnable);

        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }

        if (loadingImageView != null && loadingImageView.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable a = (AnimationDrawable) loadingImageView.getBackground();
            a.stop();
            a.selectDrawable(0);
        }
    }

    /**
     * Handles choices from the share dialog (minor 199, the code openShareMeetingDialog passes)
     * and from the overflow menu (minor 187, the code passed to MenuSheet.show). Events that
     * arrive after destruction are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType eve) {
        if (eve != null && !isActivityDestroyed()) {
            if (eve.minor == 199) {
                if (eve.major == 5) {
                    // The friend picker allows up to six selections; its event_code 200 is the
                    // total that userListEventBus requires before it sends invites.
                    Intent intent = new Intent(this, SelectFriendActivity.class);
                    intent.putExtra("select_max_count", 6);
                    intent.putExtra("event_code", 200);
                    startActivity(intent);

                } else if (eve.major == 1) {
                    // The share title takes the meeting name from the view that fillMeetingDetails
                    // filled.
                    String title = getString(R.string.conference_invitation) + ":" + nameTextView.getText().toString();
                    String desc = "";
                    // Type 0 gets a "join quickly" line and the number only. Other types also get
                    // a time range, but only when a time zone is stored.
                    int typeId = meetingMsg.contentJson.getIntValue("type_id");

                    if (typeId == 0) {
                        desc += getString(R.string.join_conference_quickly) + "\n";
                        desc += (getString(R.string.conference_number) + ":" + meetingMsg.chatId);

                    } else {
                        String timeZone = meetingMsg.contentJson.getStringValue("time_zone");
                        String startDateTime = "";
                        String endDateTime = "";

                        if (!TextUtils.isEmpty(timeZone)) {
                            int duration = meetingMsg.contentJson.getIntValue("duration");
                            int startTimeSecond = meetingMsg.contentJson.getIntValue("start_time");

                            // Start seconds are multiplied by a long 1000, so the millisecond
                            // value can't overflow int.
                            Date d1 = new Date(startTimeSecond * 1000L);
                            SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            fullDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                            startDateTime = fullDateFormat.format(d1);
                            String[] startDateTimeArray = startDateTime.split(" ");

                            // The end instant is start plus duration, in seconds, widened to long
                            // before it is multiplied into milliseconds.
                            Date d2 = new Date((long) (startTimeSecond + duration) * 1000);
                            fullDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            fullDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                            endDateTime = fullDateFormat.format(d2);
                            String[] endDateTimeArray = endDateTime.split(" ");

                            // When start and end fall on the same day in the meeting's zone, only
                            // the end's HH:mm follows the dash. For a 09:00 start and 5400
                            // seconds, the range is the start date and 09:00 followed by -10:30.
                            // Otherwise the full end date and time follow.
                            if (startDateTimeArray[0].equalsIgnoreCase(endDateTimeArray[0])) {
                                desc += getString(R.string.conference_time) + ":" + startDateTime + "-" + endDateTimeArray[1] + "\n";
                            } else {
                                desc += getString(R.string.conference_time) + ":" + startDateTime + "-" + endDateTime + "\n";
                            }
                        }

                        desc += (getString(R.string.conference_number) + ":" + meetingMsg.chatId);
                    }

                    // The shared page link is built from the conference number shown on screen.
                    WeChatShare.shareWebpage(getApplicationContext(), title, desc, ApiUrls.getMeetingUrl(numberTextView.getText().toString()));

                } else if (eve.major == 2) {
                    // Copy and SMS both use the plain-text invite, whose breaks are newlines.
                    TextUtil.copyToClipboard(this, buildInviteText(false));
                    ToastUtils.show(this, R.string.copy_success);

                } else if (eve.major == 3) {
                    Uri smsUri = Uri.parse("smsto:");
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                    smsIntent.putExtra("sms_body", buildInviteText(false));
                    // ActivityNotFoundException is swallowed, so with no SMS app the choice does
                    // nothing.
                    try {
                        startActivity(smsIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }

                } else if (eve.major == 4) {
                    // Mail uses the HTML form of the invite. Html.fromHtml turns its <br> tags
                    // into line breaks and keeps the download line as a link.
                    String body = buildInviteText(true);
                    String topic = nameTextView.getText().toString();
                    Uri mailUri = Uri.parse("mailto:");
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, mailUri);
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, topic);
                    mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

                    try {
                        startActivity(mailIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }

            } else if (eve.minor == 187) {
                // Menu choices: major 0 opens minutes for this meeting id, 1 asks before deleting
                // the local meeting chat, and 2 asks before cancelling on the server.
                if (eve.major == 0) {
                    Intent intent = new Intent(ViewMeetingActivity.this, MeetingMsgActivity.class);
                    intent.putExtra("meeting_id", meetingId);
                    startActivity(intent);

                } else if (eve.major == 2) {
                    DialogBuilder.getInstance().show(this, null, getString(R.string.cancel_conference_tips), getString(R.string.cancel), 0, getString(R.string.cancel_conference), ContextCompat.getColor(this, R.color.RedColor), new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                            // Only the button reported as 1 acts, and only once the meeting has
                            // been loaded.
                            if (which == 1 && meetingMsg != null) {
                                cancelMeeting(meetingMsg.chatId);
                            }
                        }
                    });

                } else if (eve.major == 1) {
                    DialogBuilder.getInstance().show(this, null, getString(R.string.delete_confirm), getString(R.string.cancel), 0, getString(R.string.incinerate), ContextCompat.getColor(this, R.color.RedColor), new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                            if (which == 1 && meetingMsg != null) {
                                // Deletion goes through ChatDao only; no request is sent, and the
                                // screen closes afterwards.
                                meetingManager.deleteMeetingChat(meetingMsg);
                                finish();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends CancelMeetingRequest for the given id while the base class's loading dialog shows. On
     * code 2000 the local meeting chat is deleted and the screen closes. A failure only hides the
     * dialog, with no retry and no message.
     */
    public final void cancelMeeting(long meetingId) {
        showLoading(getString(R.string.loading));
        CancelMeetingRequest meetingRequest = new CancelMeetingRequest(meetingId + "");

        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, meetingRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object t, ApiResponse apiResponse, boolean fromMemory, String raw) {
                if (t instanceof ViewMeetingActivity) {
                    ViewMeetingActivity activity = (ViewMeetingActivity) t;
                    if (activity.isActivityDestroyed())
                        return;

                    hideLoading();
                    CancelMeetingRequest request = (CancelMeetingRequest) apiResponse;

                    if (request == null)
                        return;

                    // Any other code leaves the meeting in place and the screen open.
                    if (request.code == 2000 && activity.meetingMsg != null) {
                        activity.meetingManager.deleteMeetingChat(activity.meetingMsg);
                        finish();
                    }
                }
            }

            @Override
            public void onProgress(Object t, long total, long current, String url) {
            }

            @Override
            public void onFailure(Object t, boolean fromMemory, String msg, String url) {
                if (t instanceof ViewMeetingActivity) {
                    ViewMeetingActivity activity = (ViewMeetingActivity) t;
                    if (activity.isActivityDestroyed())
                        return;

                    hideLoading();
                }
            }
        });
    }

    /**
     * Builds the invite from the texts that fillMeetingDetails put into the views, so it must run
     * after a successful fetch; meetingMsg must be set because its time_zone_id is looked up. With
     * html true, breaks are <br> and the download line is an anchor; with false, they are newlines
     * and a bare address.
     */
    public final String buildInviteText(boolean html) {
        String result = MessageFormat.format(getString(R.string.invited_you_join_conference), APP.getCurrentActivity.getUserName());

        if (html) {
            result += "<br>";
        } else {
            result += "\n";
        }

        result += getString(R.string.conference_title) + ": " + nameTextView.getText().toString();

        if (html) {
            result += "<br>";
        } else {
            result += "\n";
        }

        // The start and end dates shown on screen are compared, so the end date is repeated only
        // when the meeting crosses into another day.
        if (startDateTextView.getText().toString().equalsIgnoreCase(endDateTextView.getText().toString())) {
            result += (getString(R.string.conference_time) + ": " + startDateTextView.getText().toString() + " " + startTimeTextView.getText().toString() + "-" + endTimeTextView.getText().toString());
        } else {
            result += (getString(R.string.conference_time) + ": " + startDateTextView.getText().toString() + " " + startTimeTextView.getText().toString() + "-" + endDateTextView.getText().toString() + " " + endTimeTextView.getText().toString());
        }

        // The bracketed zone text and the zone name looked up from time_zone_id follow the time
        // range.
        result += (timeZoneTextView.getText().toString() + " " + TimeZoneTable.getZoneName(this, meetingMsg.contentJson.getStringValue("time_zone_id")));

        if (html) {
            result += "<br><br>";
        } else {
            result += "\n\n";
        }

        result += getString(R.string.download_sweetalk_join_conference);

        if (html) {
            result += "<br>";
        } else {
            result += "\n";
        }

        if (html) {
            result += "<a href=\"https://www.meetingapp.example/downapp.php\" target=\"_blank\">https://www.meetingapp.example/downapp.php</a><br><br>";
        } else {
            result += "https://www.meetingapp.example/downapp.php\n\n";
        }

        result += ("#" + getString(R.string.sweetalk_conference) + ": " + numberTextView.getText().toString());

        if (html) {
            result += "<br>";
        } else {
            result += "\n";
        }

        return result;
    }

    /**
     * Looks up the views and wires their click handlers. It must run after setContentView and
     * before fillMeetingDetails, which writes to these fields.
     */
    public void initViews() {
        loadingImageView = findViewById(R.id.pageLoadingIV);
        loadingLayout = findViewById(R.id.pageLoadingLL);
        copyImageView = findViewById(R.id.copyIV);
        copyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextUtil.copyToClipboard(ViewMeetingActivity.this, numberTextView.getText().toString());
                ToastUtils.show(ViewMeetingActivity.this, R.string.conference_number_copied);
            }
        });
        scrollView = findViewById(R.id.scrollView);
        shareImageView = findViewById(R.id.shareIV);
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShareMeetingDialog();
            }
        });
        rightImageView = findViewById(R.id.rightImageView);
        rightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries are added in this order: minutes, incinerate, then cancel when allowed.
                // The minor-187 branch of intEventBus opens minutes for major 0, deletes for 1 and
                // cancels for 2.
                ArrayList<MenuEntity> actions = new ArrayList();
                MenuEntity entity = new MenuEntity();
                entity.textColor = ContextCompat.getColor(ViewMeetingActivity.this, R.color.TextColor);
                entity.text = getString(R.string.conference_minutes);
                actions.add(entity);

                MenuEntity dangerMenu = new MenuEntity();
                dangerMenu.textColor = ContextCompat.getColor(ViewMeetingActivity.this, R.color.RedColor);
                dangerMenu.text = getString(R.string.incinerate);
                actions.add(dangerMenu);

                // Cancel is offered only to the meeting's creator and only while the join button
                // is enabled. fillMeetingDetails disables it for cancelled or ended meetings, so
                // those can't be cancelled again from here.
                if (meetingMsg != null && meetingMsg.fromCustId == currentUserId) {
                    if (joinButton.isEnabled()) {
                        MenuEntity cancelMenu = new MenuEntity();
                        cancelMenu.textColor = ContextCompat.getColor(ViewMeetingActivity.this, R.color.RedColor);
                        cancelMenu.text = getString(R.string.cancel_conference);
                        actions.add(cancelMenu);
                    }
                }

                // 187 comes back as the minor value of the PacketType that intEventBus receives
                // for a menu choice.
                MenuSheet.show(ViewMeetingActivity.this, 187, actions, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        });
        nameTextView = findViewById(R.id.nameTV);
        startTimeTextView = findViewById(R.id.startTimeTV);
        startDateTextView = findViewById(R.id.startDateTV);
        statusTextView = findViewById(R.id.statusTV);
        durationTextView = findViewById(R.id.durationTV);
        timeZoneTextView = findViewById(R.id.timeZoneTV);
        endTimeTextView = findViewById(R.id.endTimeTV);
        endDateTextView = findViewById(R.id.endDateTV);
        numberTextView = findViewById(R.id.numberTV);
        joinButton = findViewById(R.id.joinBtn);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ASWTextView textView = findViewById(R.id.middleTextView);
        textView.setText(R.string.conference_details);

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If a call is already in progress, the user returns to it instead of starting
                // another.
                if (APP.getInstance().isInCall()) {
                    APP.getInstance().backToCall();
                    return;
                }

                // Sets the app-wide call fields, then launches GroupCallActivity with meetingMsg
                // in a bundle under "data", asking it to join at once with the mic on and the
                // camera off.
                APP.inCallScreen = true;
                APP.translationMode = 2;
                APP.callEndTime = meetingId;
                Intent intent = new Intent(ViewMeetingActivity.this, GroupCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", meetingMsg);
                intent.putExtra("data", bundle);
                intent.putExtra("is_auto_join", true);
                intent.putExtra("is_open_mic", true);
                intent.putExtra("is_open_camera", false);
                startActivity(intent);
                // The custom transition is applied only below API 34, where
                // overridePendingTransition is deprecated.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }

            }
        });
    }

    /**
     * Fills the views from meetingMsg's content JSON and shows one of three states, chosen by
     * statusId and time: cancelled, ended or open. The pattern in
     * R.string.year_month_day_hour_minute must put one space between date and time, because each
     * formatted value is split on " " into date [0] and time [1].
     */
    public final void fillMeetingDetails(ChatMsg meetingMsg, int statusId) {
        String timeZone = meetingMsg.contentJson.getStringValue("time_zone");
        nameTextView.setText(meetingMsg.contentJson.getStringValue("name"));
        timeZoneTextView.setText("(" + timeZone + ")");
        numberTextView.setText(meetingMsg.chatId + "");
        int duration = meetingMsg.contentJson.getIntValue("duration");
        int startTimeSecond = meetingMsg.contentJson.getIntValue("start_time");
        // Duration in seconds is shown as HH:mm and leftover seconds are dropped: 5400 gives h =
        // 1, m = 30 and "01:30", while 59 gives "00:00".
        int h = duration / 3600;
        int m = (duration - (h * 3600)) / 60;
        String durationString = "";

        if (h < 10) {
            durationString += "0";
        }

        durationString += h;
        durationString += ":";

        if (m < 10) {
            durationString += "0";
        }

        durationString += m;
        durationTextView.setText(durationString);

        Date d1 = new Date((long) startTimeSecond * 1000);
        SimpleDateFormat fullDateFormat = new SimpleDateFormat(getString(R.string.year_month_day_hour_minute));
        fullDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        String startDateTime = fullDateFormat.format(d1);

        String startDateTimeArray[] = startDateTime.split(" ");
        startTimeTextView.setText(startDateTimeArray[1]);
        startDateTextView.setText(startDateTimeArray[0]);

        // The end instant is start plus duration, widened to long before it is multiplied by 1000.
        Date d2 = new Date((long) (startTimeSecond + duration) * 1000);
        fullDateFormat = new SimpleDateFormat(getString(R.string.year_month_day_hour_minute));
        fullDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        String endDateTime = fullDateFormat.format(d2);
        String endDateTimeArray[] = endDateTime.split(" ");
        endTimeTextView.setText(endDateTimeArray[1]);
        endDateTextView.setText(endDateTimeArray[0]);

        // Current time in epoch seconds, compared below with the start and end seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        long currentTimeSeconds = calendar.getTime().getTime() / 1000;

        // statusId 0 marks the meeting cancelled, whatever its times.
        if (statusId == 0) {
            joinButton.setEnabled(false);
            joinButton.setText(R.string.conference_cancelled);
            joinButton.setBackgroundResource(R.drawable.botton_redpack_shape_bg);
            joinButton.setTextColor(ContextCompat.getColor(this, R.color.WhiteColor));

        } else if (currentTimeSeconds - (60 * 60 * 4) > (startTimeSecond + duration)) {
            // Reached when now is more than four hours (14400 s) past the end. A meeting with
            // start 1000 and duration 3600 ends at 4600, so it counts as ended once now exceeds
            // 19000.
            joinButton.setEnabled(false);
            joinButton.setText(R.string.conference_ended);
            joinButton.setBackgroundResource(R.drawable.botton_redpack_shape_bg);
            joinButton.setTextColor(ContextCompat.getColor(this, R.color.WhiteColor));

        } else {
            // Before the start, the status label shows the waiting text; otherwise it keeps its
            // layout text.
            if (currentTimeSeconds < startTimeSecond) {
                statusTextView.setText(R.string.wait_start);
            }

            // Only an open meeting gets the share icon and is saved locally under its chat id.
            shareImageView.setVisibility(View.VISIBLE);
            ChatDao meetingManager = new ChatDao();
            meetingManager.saveMeeting(this, this.meetingMsg.chatId, this.meetingMsg);
        }

        // Shown in all three states, so the details and the menu appear only after a successful
        // fetch.
        scrollView.setVisibility(View.VISIBLE);
        rightImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the share dialog activity with code 199, the minor value intEventBus handles for share
     * choices.
     */
    public final void openShareMeetingDialog() {
        Intent intent = new Intent();
        intent.setClass(this, ShareMeetingDialogActivity.class);
        intent.putExtra("code", 199);
        startActivity(intent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userListEventBus(UserListPage page) {
        if (page != null) {
            if (page.users == null || page.users.size() == 0 || page.total != 200) {
                return;
            }

            long currentTimeMillis = ScreenUtils.getCurrentTimeMillis();
            int size = page.users.size();

            for (int i = 0; i < size; ++i) {
                // Each number is the previous one plus the index, so from a start t they run t,
                // t+1, t+3, t+6 and stay distinct and increasing within the batch.
                long msgNo = currentTimeMillis + i;
                ChatMsg chatMsg = new ChatMsg();
                // A fresh unique key per message, stored both in msgIdText and in the JSON as
                // msg_id.
                chatMsg.msgIdText = ChatMsgFormatter.generateUniqueKey();
                JsonBuilder json = new JsonBuilder();

                try {
                    json.putInt("type", 58);
                    json.putString("from_cust_name", APP.getCurrentActivity.getUserName());
                    json.putString("msg_id", chatMsg.msgIdText);
                    // The meeting fields come from meetingMsg, so invites can only be built after
                    // the fetch succeeded.
                    json.putLong("group_id", meetingMsg.chatId);
                    json.putString("content", "invite");
                    json.putString("server", meetingMsg.contentJson.getStringValue("server"));
                    json.putInt("service_id", meetingMsg.contentJson.getIntValue("service_id"));
                    json.putString("time_zone", meetingMsg.contentJson.getStringValue("time_zone"));
                    json.putInt("time_zone_id", meetingMsg.contentJson.getIntValue("time_zone_id"));
                    json.putInt("type_id", meetingMsg.contentJson.getIntValue("type_id"));
                    json.putInt("duration", meetingMsg.contentJson.getIntValue("duration"));
                    json.putString("group_name", meetingMsg.contentJson.getStringValue("name"));
                    json.putLong("start_time", meetingMsg.contentJson.getLongValue("start_time"));
                    json.putString("creator_name", meetingMsg.fromCustName);
                    json.putLong("creator_id", meetingMsg.fromCustId);

                } catch (JSONException e) {
                    // A JSON failure ends the loop: the remaining users and the success toast are
                    // skipped, while messages already handed over stay sent.
                    return;
                }

                chatMsg.content = json.toString();
                chatMsg.contentJson = json;
                // Each message is addressed to one picked user with chatId 0 and is passed to
                // APP.sendChatMsg.
                chatMsg.type = 58;
                chatMsg.msgTime = ScreenUtils.getCurrentTimeSeconds();
                chatMsg.fromCustName = APP.getCurrentActivity.getUserName();
                chatMsg.fromCustId = currentUserId;
                chatMsg.sendStatus = 0;
                chatMsg.downStatus = 1;
                chatMsg.readStatus = 1;
                chatMsg.chatId = 0;
                chatMsg.toCustId = page.users.get(i).custId;
                chatMsg.msgNo = msgNo;
                currentTimeMillis = msgNo;
                APP.getInstance().sendChatMsg(chatMsg);
            }

            // The toast is shown once, after every picked user has been handled.
            ToastUtils.show(this, R.string.forward_success);
        }
    }
}
