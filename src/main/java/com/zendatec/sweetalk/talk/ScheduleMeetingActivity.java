/*
 * Lets the user schedule a meeting by entering a subject and picking a start date and time, a time
 * zone and a duration, then creating the meeting on the server. Two bottom panels of wheel pickers
 * slide in and out through slideView; each wheel listener records a live index, and the panel's
 * submit handler copies those indices into the confirmed selected* and duration* strings. The
 * complete button runs checkAndSchedule, which either submits at once or first asks the server
 * through requestTimeStatus and may open a trial screen whose result returns to
 * handleActivityResult. submitMeeting turns the confirmed strings into epoch seconds and a
 * duration in seconds, and createConference saves the meeting and opens its view. Time zone
 * changes arrive through EventBus and shift the shown start time so that it stays the same
 * instant.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.util.ScreenUtils;
import app.util.TextUtil;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.db.ChatDao;
import app.country.InfoRecord;
import app.country.TimeZoneTable;
import app.chat.MeetingTranslationVipRequest;
import app.chat.SaveMeetingRequest;
import app.callback.RequestCallback;
import toast.ToastUtils;
import userprofile.PacketType;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;
import com.contrarywind.view.WheelView;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.common.TimeZoneActivity;
import com.zendatec.sweetalk.protocol.ChatMsg;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * The activity must be registered for EventBus while alive so the time zone picker and the closing
 * packet can reach it; timeZoneInfo must be set before either panel submit or submitMeeting runs,
 * because they read it without a null check.
 */
public class ScheduleMeetingActivity extends SlideActivity {

    public LinearLayout durationLayout;
    public LinearLayout timeLayout;
    public LinearLayout timeZoneLayout;

    public LinearLayout startDateLayout;
    public WheelView dateWheel;
    public WheelView dateHourWheel;
    public WheelView dateMinuteWheel;
    public ASWTextView startDateCancelTextView;
    public ASWTextView startDateSubmitTextView;

    public LinearLayout startDurationLayout;
    public WheelView durationHourWheel;
    public WheelView durationMinuteWheel;
    public ASWTextView startDurationCancelTextView;
    public ASWTextView startDurationSubmitTextView;

    public ScrollView scrollView;
    public ASWEditText nameEditText;
    public ASWTextView timeTextView;
    public ASWTextView timeZoneTextView;
    public ASWTextView durationTextView;
    public ASWButton completeButton;
    /**
     * Starts at 0 and is overwritten with the server's meeting id after a successful save;
     * submitMeeting passes the current value to createConference.
     */
    public long conferenceId;
    /**
     * Registered in onCreate; results from the trial screen come back through
     * handleActivityResult.
     */
    public ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Zone used to read the confirmed start time as an instant; timeZoneEventBus replaces it only
     * after converting the shown time out of the old zone.
     */
    public InfoRecord timeZoneInfo;
    /**
     * Backing lists for the wheels, filled once by initDateWheels and initDurationWheels; the
     * indices below point into them.
     */
    public ArrayList<String> dateList = new ArrayList<>();
    public ArrayList<String> dateHourList = new ArrayList<>();
    public ArrayList<String> dateMinuteList = new ArrayList<>();
    public ArrayList<String> durationHourList = new ArrayList<>();
    public ArrayList<String> durationMinuteList = new ArrayList<>();

    /**
     * Confirmed start time shown in timeTextView, kept apart from the live wheel indices so
     * scrolling a wheel and cancelling leaves the confirmed value unchanged.
     */
    public String selectedDate;
    public String selectedHour;
    public String selectedMinute;

    /**
     * Confirmed duration, matching the default wheel positions of 0 hours and 30 minutes until the
     * duration panel is submitted.
     */
    public String durationHour = "00";
    public String durationMinute = "30";

    /**
     * Live wheel positions, updated by each wheel's listener as it scrolls and read only when a
     * panel is submitted.
     */
    public int dateIndex;
    public int dateHourIndex;
    public int dateMinuteIndex;
    public int durationHourIndex;
    public int durationMinuteIndex;

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides input only when the input method reports itself active, using the name field's
        // window token.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        }
    }

    private static WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Pads the root view by the system bar insets and returns the insets unchanged, so child
        // views still receive them.
        view.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);
        return insets;
    }

    private void handleActivityResult(ActivityResult result) {
        // Runs when the trial screen closes: only an OK result with lastCallState 1 retries
        // submitting; any other outcome just re-enables the button so the user can try again.
        if (result.getResultCode() == RESULT_OK) {
            if (APP.lastCallState == 1) {
                completeButton.setEnabled(false);
                showLoading(getString(com.zendatec.sweetalk.R.string.loading));
                submitMeeting();
            } else {
                completeButton.setEnabled(true);
            }
        } else {
            completeButton.setEnabled(true);
        }
    }

    private void updateCompleteButtonEnabled(boolean enabled) {
        // A blank or whitespace-only subject forces the button off whatever the caller passes, so
        // the one call from the text watcher acts as a recheck.
        if (TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
            enabled = false;
        }
        completeButton.setEnabled(enabled);
    }

    private void openAIChatTrial() {
        // Opens the trial screen through activityLauncher so its result comes back to
        // handleActivityResult; the extras are passed as fixed values.
        Intent intent = new Intent(this, AIChatTrialActivity.class);
        intent.putExtra("vip_event_code", 195);
        intent.putExtra("is_free", 0);
        activityLauncher.launch(intent);
        // The older transition override is applied only below Android 14.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out, com.zendatec.sweetalk.R.anim.fade_in);
        }
    }

    public final void checkAndSchedule() {
        // Compares a stored expiry in seconds with now: an unexpired value skips the server check
        // and submits at once, while an expired value, or the 0 or -1 that requestTimeStatus
        // stores for a non-positive status, sends the request again.
        if (APP.getCurrentActivity.getMeetingVipExpireTime() >= ScreenUtils.getCurrentTimeSeconds()) {
            APP.lastCallState = 1;
            submitMeeting();
        } else {
            requestTimeStatus();
        }
    }

    public final void slideView(final View view, float startX, final float endX) {
        // Hiding a view that is not visible, or showing one that already is, is a no-op, so cancel
        // handlers can be clicked freely.
        if (endX > 0 && view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (endX == 0 && view.getVisibility() == View.VISIBLE) {
            return;
        }

        // A view is made visible and raised before it slides in, so it draws over the form while
        // moving.
        if (endX == 0) {
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
        }

        // Only the Y axis moves, in units of the view's own height: 1.0 places it one full height
        // below its slot and 0 in place, so (1, 0) slides a panel up into view and (0, 1.0) slides
        // it down out of view.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                startX,
                Animation.RELATIVE_TO_SELF,
                endX);
        animation.setDuration(150);
        animation.setRepeatCount(0);
        // Fill-after keeps the view at its end position once the 150 ms animation finishes; with a
        // repeat count of 0 the repeat mode has no effect.
        animation.setFillAfter(true);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only a hiding slide marks the view invisible at its end, which the visibility
                // guards at the top rely on next time.
                if (endX > 0) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);

    }

    public final void requestTimeStatus() {
        MeetingTranslationVipRequest request = new MeetingTranslationVipRequest();
        // The callback gets the activity back as target, and each branch checks its type and
        // whether it has been destroyed before touching views.
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String tag) {
                if (!(target instanceof ScheduleMeetingActivity)) {
                    return;
                }
                ScheduleMeetingActivity activity = (ScheduleMeetingActivity) target;
                if (activity.isActivityDestroyed()) return;
                MeetingTranslationVipRequest result = (MeetingTranslationVipRequest) response;
                // Code 2000 carries the status in isVip; any negative value is folded to -1.
                if (result != null && result.code == 2000) {
                    int status = result.isVip;
                    if (status < 0) status = -1;
                    if (status > 0) {
                        // A positive status is cached as an expiry 600 seconds after now, so
                        // checkAndSchedule skips this request for the next ten minutes.
                        APP.getCurrentActivity.setMeetingVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                    } else {
                        // A status of 0 or -1 is stored as the expiry itself, which is always
                        // below the current time, so the next checkAndSchedule asks the server
                        // again.
                        APP.getCurrentActivity.setMeetingVipExpireTime(status);
                    }
                    
                    // A non-positive status stops loading, re-enables the button and opens the
                    // trial screen; a positive one submits straight away and keeps the button
                    // disabled.
                    if (status <= 0) {
                        hideLoading();
                        APP.lastCallState = status;
                        completeButton.setEnabled(true);
                        activity.openAIChatTrial();
                    } else {
                        APP.lastCallState = 1;
                        submitMeeting();
                    }
                } else if (result != null && (result.code == 2007 || result.code == 2001)) {
                    // These codes are not retried
                    activity.hideLoading();
                    activity.completeButton.setEnabled(true);
                } else {
                    // Any other code, or a null response, sends the same request again with no
                    // delay or limit on attempts.
                    activity.requestTimeStatus();
                }
            }

            @Override
            public void onProgress(Object target, long transferred, long total, String tag) {

            }

            @Override
            public void onFailure(Object target, boolean fromCache, String tag, String errorMessage) {
                if (!(target instanceof ScheduleMeetingActivity)) {
                    return;
                }
                ScheduleMeetingActivity activity = (ScheduleMeetingActivity) target;
                if (activity.isActivityDestroyed()) return;
                // A network failure likewise repeats the request for as long as the activity is
                // alive.
                activity.requestTimeStatus();
            }
        });
    }

    public final void loadCurrentTimeZone() {
        // Detects the zone from the application context; if detection gives null the label keeps
        // its layout text and timeZoneInfo stays null.
        timeZoneInfo = TimeZoneTable.detectZone(getApplicationContext());
        if (timeZoneInfo != null) {
            timeZoneTextView.setText(timeZoneInfo.name);
        }
    }

    public final void initDurationWheels() {
        // Fills 24 two-digit hours, "00" through "23", zero padded so they match the parsed
        // strings in submitMeeting.
        for (int hour = 0; hour <= 23; ++hour) {
            if (hour < 10) {
                durationHourList.add("0" + hour);
            } else {
                durationHourList.add("" + hour);
            }
        }

        durationMinuteList.add("00");
        durationMinuteList.add("15");
        durationMinuteList.add("30");
        durationMinuteList.add("45");
        // Index 2 is "30" and hour index 0 is "00", so the default wheel positions match the field
        // defaults of durationHour and durationMinute.
        durationMinuteIndex = 2;
        durationHourIndex = 0;

        durationHourWheel.setTextSize(19);
        durationHourWheel.setCyclic(false);
        durationHourWheel.setTextColorOut(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        durationHourWheel.setTextColorCenter(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        durationHourWheel.setDividerColor(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.LineDarkColor));
        // The hour wheel displays the entries of dateHourList; its index is read from
        // durationHourList on submit, and both lists hold the same 24 strings.
        durationHourWheel.setAdapter(new ListWheelAdapter(dateHourList));
        durationHourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                durationHourIndex = index;
            }
        });

        durationMinuteWheel.setTextSize(19);
        durationMinuteWheel.setCyclic(false);
        durationMinuteWheel.setTextColorOut(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        durationMinuteWheel.setTextColorCenter(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        durationMinuteWheel.setDividerColor(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.LineDarkColor));
        // Displays dateMinuteList, which holds the same four quarter-hour strings as
        // durationMinuteList, so its index reads the same value in either list.
        durationMinuteWheel.setAdapter(new ListWheelAdapter(dateMinuteList));
        durationMinuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                durationMinuteIndex = index;
            }
        });

        // Default selection: start with 0 hours 30 minutes
        durationHourWheel.setCurrentItem(durationHourIndex);
        durationMinuteWheel.setCurrentItem(durationMinuteIndex);

        // The label is set from the default durationMinute of "30" before the panel is ever
        // submitted.
        durationTextView.setText(MessageFormat.format(getString(com.zendatec.sweetalk.R.string.how_minutes), durationMinute));
    }

    public void bindClickListeners() {

        startDurationCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the panel; the live indices keep whatever the wheels were
                // scrolled to, but the confirmed duration is untouched.
                slideView(startDurationLayout, 0, 1.0f);
            }
        });
        startDurationSubmitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel closes before validation, so a rejected choice leaves it closed with
                // the previous confirmed duration still shown.
                slideView(startDurationLayout, 0, 1.0f);

                String hourText = durationHourList.get(durationHourIndex);
                String minutesText = durationMinuteList.get(durationMinuteIndex);

                // Zero hours and zero minutes is refused with a toast; any other pair is accepted,
                // e.g. "01" and "15" becomes a 75 minute meeting.
                if (hourText.equalsIgnoreCase("00") && minutesText.equalsIgnoreCase("00")) {
                    ToastUtils.show(ScheduleMeetingActivity.this, getString(com.zendatec.sweetalk.R.string.conference_least_duration_tips));
                    return;
                }
                durationHour = durationHourList.get(durationHourIndex);
                durationMinute = durationMinuteList.get(durationMinuteIndex);
                // The label uses the hours-and-minutes format only when hours are non-zero, e.g.
                // "00" and "45" shows the minutes-only text with 45.
                if (!durationHour.equalsIgnoreCase("00")) {
                    durationTextView.setText(MessageFormat.format(getString(com.zendatec.sweetalk.R.string.how_hours_minutes), durationHour, durationMinute));
                } else {
                    durationTextView.setText(MessageFormat.format(getString(com.zendatec.sweetalk.R.string.how_minutes), durationMinute));
                }
            }
        });

        startDateCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideView(startDateLayout, 0, 1.0f);
            }
        });
        startDateSubmitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the duration submit, the panel closes first and a rejected time keeps the
                // previous confirmed start.
                slideView(startDateLayout, 0, 1.0f);

                Calendar nowCalendar = Calendar.getInstance();
                nowCalendar.setTimeZone(TimeZone.getTimeZone(timeZoneInfo.gmtOffset));
                // Epoch seconds do not depend on the zone set on the calendar, so this is simply
                // the current instant.
                long now = nowCalendar.getTime().getTime() / 1000;

                DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                Date targetDate = null;
                try {
                    dateTimeFormat.setTimeZone(TimeZone.getTimeZone(timeZoneInfo.gmtOffset));
                    // Reads the wheel values as wall-clock time in the selected zone; if parsing
                    // fails, targetDate stays null, the past-time check is skipped and the choice
                    // is accepted.
                    targetDate = dateTimeFormat.parse(dateList.get(dateIndex) + " " + dateHourList.get(dateHourIndex) + ":" + dateMinuteList.get(dateMinuteIndex) + ":00");
                } catch (ParseException exception) {
                }

                // Any start earlier than now is rejected, e.g. choosing 10:15 when it is 10:20 in
                // the selected zone gives a negative difference and a toast.
                if (targetDate != null && targetDate.getTime() / 1000 - now < 0) {
                    ToastUtils.show(ScheduleMeetingActivity.this, getString(com.zendatec.sweetalk.R.string.start_time_earlier_current_time_tips));
                    return;
                }

                // Only a start that passes the check becomes the confirmed selection used by
                // submitMeeting and timeTextView.
                selectedDate = dateList.get(dateIndex);
                selectedHour = dateHourList.get(dateHourIndex);
                selectedMinute = dateMinuteList.get(dateMinuteIndex);
                timeTextView.setText(selectedDate + " " + selectedHour + ":" + selectedMinute);
            }
        });

        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Any vertical scroll dismisses the keyboard; horizontal-only changes are ignored.
                if (scrollY != oldScrollY) {
                    hideKeyboard();
                }
            }
        });
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus on the subject closes both picker panels by clicking their cancel
                // buttons, which are no-ops for panels already hidden.
                if (hasFocus) {
                    startDateCancelTextView.performClick();
                    startDurationCancelTextView.performClick();
                }
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit rechecks whether the subject is blank and toggles the complete
                // button.
                updateCompleteButtonEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(com.zendatec.sweetalk.R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                startDurationCancelTextView.performClick();
                // The duration panel is closed first so only one picker panel is on screen at a
                // time.
                slideView(startDateLayout, 1, 0);
            }
        });

        timeZoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The picker is started without a result; a chosen zone comes back as an
                // InfoRecord event handled by timeZoneEventBus.
                Intent intent = new Intent(ScheduleMeetingActivity.this, TimeZoneActivity.class);
                startActivity(intent);
            }
        });

        durationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Mirrors the time row: the date panel closes before the duration panel opens.
                startDateCancelTextView.performClick();
                slideView(startDurationLayout, 1, 0);
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Both panels close so unsubmitted wheel positions are left behind; only confirmed
                // values are sent.
                startDateCancelTextView.performClick();
                startDurationCancelTextView.performClick();

                // The button stays disabled until a server reply, a failure or the trial result
                // re-enables it, which prevents a second submission in flight.
                completeButton.setEnabled(false);
                showLoading(getString(com.zendatec.sweetalk.R.string.loading));
                checkAndSchedule();
            }
        });
    }

    public final void initDateWheels() {
        // Uses the device's default zone, not timeZoneInfo, which has not been loaded yet when
        // onCreate calls this.
        Calendar calendar = Calendar.getInstance();

        int selectedIndex = 0;
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        // The list runs from January 1 of the current year to December 31, extended through the
        // next year only when the current month is December, so early picks in the next year are
        // possible only then.
        int endYear = currentYear;
        if (currentMonth == 12) {
            endYear += 1;
        }

        for (int year = currentYear; year <= endYear; year++) {
            for (int month = 1; month <= 12; month++) {
                for (int day = 1; day <= 31; day++) {
                    // February stops after day 29 in a leap year (divisible by 4 but not 100, or
                    // by 400) and after day 28 otherwise; April, June, September and November stop
                    // after day 30.
                    if (month == 2) {
                        if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
                            if (day >= 30) {
                                break;
                            }
                        } else {
                            if (day >= 29) {
                                break;
                            }
                        }
                    } else if (month == 4 || month == 6 || month == 9 || month == 11) {
                        if (day >= 31) {
                            break;
                        }
                    }

                    // Records the index of today while the list is built, so the date wheel can
                    // open on it.
                    if (year == currentYear && month == currentMonth && day == currentDay) {
                        selectedIndex = dateList.size();
                    }
                    // Dates are written as year/MM/dd with zero padding, the same pattern the
                    // parsers use and the text timeZoneEventBus rebuilds for its indexOf lookup.
                    String dateText = "" + year + "/";
                    if (month < 10) {
                        dateText += "0" + month + "/";
                    } else {
                        dateText += month + "/";
                    }
                    if (day < 10) {
                        dateText += "0" + day;
                    } else {
                        dateText += day;
                    }

                    dateList.add(dateText);
                }
            }
        }

        for (int hour = 0; hour <= 23; ++hour) {
            if (hour < 10) {
                dateHourList.add("0" + hour);
            } else {
                dateHourList.add("" + hour);
            }
        }

        int minuteIndex = 0;
        dateMinuteList.add("00");
        dateMinuteList.add("15");
        dateMinuteList.add("30");
        dateMinuteList.add("45");
        // Rounds the default start up to the next half-hour mark: 14:10 becomes 14:30 (minute
        // index 2), while 14:40 moves to hour 15 with minute index 0, giving 15:00.
        if (currentMinute < 30) {
            minuteIndex = 2;
        } else {
            currentHour += 1;
            // Rolling past 23 goes to hour 0 of the next day's entry, e.g. 23:50 becomes 00:00 one
            // index later.
            if (currentHour >= 24) {
                currentHour = 0;
                selectedIndex += 1;
            }
        }
        // Clamps the rolled index to the last list entry so a rollover on the final day cannot go
        // past the end of the list.
        if (selectedIndex >= dateList.size()) {
            selectedIndex = dateList.size() - 1;
        }

        dateWheel.setTextSize(19);
        dateWheel.setCyclic(false);
        dateWheel.setTextColorOut(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        dateWheel.setTextColorCenter(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        dateWheel.setDividerColor(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.LineDarkColor));
        dateWheel.setAdapter(new ListWheelAdapter(dateList));
        dateWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                dateIndex = index;
            }
        });

        dateHourWheel.setTextSize(19);
        dateHourWheel.setCyclic(false);
        dateHourWheel.setTextColorOut(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        dateHourWheel.setTextColorCenter(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        dateHourWheel.setDividerColor(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.LineDarkColor));
        dateHourWheel.setAdapter(new ListWheelAdapter(dateHourList));
        dateHourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                dateHourIndex = index;
            }
        });

        dateMinuteWheel.setTextSize(19);
        dateMinuteWheel.setCyclic(false);
        dateMinuteWheel.setTextColorOut(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        dateMinuteWheel.setTextColorCenter(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.TextColor));
        dateMinuteWheel.setDividerColor(ContextCompat.getColor(this, com.zendatec.sweetalk.R.color.LineDarkColor));
        dateMinuteWheel.setAdapter(new ListWheelAdapter(dateMinuteList));
        dateMinuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                dateMinuteIndex = index;
            }
        });

        // Seeds the live indices with the defaults, because the wheel listeners set them only when
        // the user scrolls.
        dateIndex = selectedIndex;
        dateHourIndex = currentHour;
        dateMinuteIndex = minuteIndex;

        // Default selection: the next half-hour slot
        dateWheel.setCurrentItem(dateIndex);
        dateHourWheel.setCurrentItem(dateHourIndex);
        dateMinuteWheel.setCurrentItem(dateMinuteIndex);

        // The default is also stored as the confirmed start, so submitting without opening the
        // panel uses the rounded-up time.
        selectedDate = dateList.get(dateIndex);
        selectedHour = dateHourList.get(dateHourIndex);
        selectedMinute = dateMinuteList.get(dateMinuteIndex);
        timeTextView.setText(selectedDate + " " + selectedHour + ":" + selectedMinute);

        // Sets the duration label to 30 minutes, the same default that initDurationWheels shows.
        durationTextView.setText(MessageFormat.format(getString(com.zendatec.sweetalk.R.string.how_minutes), "30"));
    }

    public void bindViews() {
        this.startDurationSubmitTextView = findViewById(com.zendatec.sweetalk.R.id.startDurationSubmitTV);
        this.startDurationCancelTextView = findViewById(com.zendatec.sweetalk.R.id.startDurationCancelTV);
        this.startDurationLayout = findViewById(com.zendatec.sweetalk.R.id.startDurationLL);
        this.durationHourWheel = findViewById(com.zendatec.sweetalk.R.id.startDurationHourView);
        this.durationMinuteWheel = findViewById(com.zendatec.sweetalk.R.id.startDurationMinuteView);

        this.startDateSubmitTextView = findViewById(com.zendatec.sweetalk.R.id.startDateSubmitTV);
        this.startDateCancelTextView = findViewById(com.zendatec.sweetalk.R.id.startDateCancelTV);
        this.startDateLayout = findViewById(com.zendatec.sweetalk.R.id.startDateLL);
        this.dateMinuteWheel = findViewById(com.zendatec.sweetalk.R.id.startDateMinuteView);
        this.dateWheel = findViewById(com.zendatec.sweetalk.R.id.startDateView);
        this.dateHourWheel = findViewById(com.zendatec.sweetalk.R.id.startDateHourView);

        this.nameEditText = findViewById(com.zendatec.sweetalk.R.id.nameET);
        // Pre-fills the subject with a formatted string containing the user's name, so the
        // complete button starts enabled.
        this.nameEditText.setText(MessageFormat.format(getString(com.zendatec.sweetalk.R.string.who_scheduled_conference), APP.getCurrentActivity.getUserName()));

        this.scrollView = findViewById(com.zendatec.sweetalk.R.id.scrollView);
        this.completeButton = findViewById(com.zendatec.sweetalk.R.id.completeBtn);

        this.timeTextView = findViewById(com.zendatec.sweetalk.R.id.timeTV);
        this.timeZoneTextView = findViewById(com.zendatec.sweetalk.R.id.timeZoneTV);
        this.durationTextView = findViewById(com.zendatec.sweetalk.R.id.durationTV);

        this.durationLayout = findViewById(com.zendatec.sweetalk.R.id.durationLL);
        this.timeLayout = findViewById(com.zendatec.sweetalk.R.id.timeLL);
        this.timeZoneLayout = findViewById(com.zendatec.sweetalk.R.id.timeZoneLL);

        ASWTextView middleTextView = findViewById(com.zendatec.sweetalk.R.id.middleTextView);
        middleTextView.setText(com.zendatec.sweetalk.R.string.schedule_conference);
    }

    /**
     * The trailing 1 sent to the server matches the type_id written into the local record on
     * success.
     */
    public final void createConference(long conferenceId, String name, final String nickname, String timeZoneNameEn, int timeZoneId, long startTimestamp, int duration) {
        completeButton.setEnabled(false);

        SaveMeetingRequest request = new SaveMeetingRequest(conferenceId, name, nickname, timeZoneNameEn, timeZoneId, startTimestamp, duration, 1);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                if (!(target instanceof ScheduleMeetingActivity)) {
                    return;
                }
                ScheduleMeetingActivity activity = (ScheduleMeetingActivity) target;
                if (activity.isActivityDestroyed()) return;
                // The button and loading state are reset before the response is inspected, so
                // every reply that reaches this point, even a null one, unlocks the form.
                activity.completeButton.setEnabled(true);
                activity.hideLoading();

                SaveMeetingRequest result = (SaveMeetingRequest) response;
                if (result == null) {
                    return;
                }
                if (result.code == 2000) {
                    // Keeps the server's meeting id, which later submissions pass to
                    // createConference.
                    activity.conferenceId = result.meetingId;
                    ChatMsg message = new ChatMsg();
                    message.chatId = result.meetingId;
                    // Builds a local chat record in which sender and receiver are both the current
                    // user, parsed to a long with 0 as the fallback.
                    message.toCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
                    message.fromCustName = nickname;
                    message.fromCustId = message.toCustId;
                    message.msgTime = ScreenUtils.getCurrentTimeSeconds();

                    // The JSON copies the request's values plus the server's service id and
                    // meeting id, and is stored both as an object and as text.
                    JsonBuilder conferenceInfo = new JsonBuilder();
                    try {
                        conferenceInfo.putInt("service_id", result.serviceId);
                        conferenceInfo.putString("server", "" + result.meetingId);
                        conferenceInfo.putString("time_zone", timeZoneNameEn);
                        conferenceInfo.putInt("time_zone_id", timeZoneId);
                        conferenceInfo.putInt("duration", duration);
                        conferenceInfo.putString("name", name);
                        conferenceInfo.putLong("start_time", startTimestamp);
                        conferenceInfo.putInt("type_id", 1);

                        message.contentJson = conferenceInfo;
                        message.content = conferenceInfo.toString();

                        ChatDao chatDao = new ChatDao();
                        // A JSONException skips this local save, but the meeting view below is
                        // opened either way.
                        chatDao.saveMeeting(ScheduleMeetingActivity.this, result.meetingId, message);
                    } catch (JSONException e) {
                    }

                    Intent intent = new Intent(ScheduleMeetingActivity.this, ViewMeetingActivity.class);
                    intent.putExtra("meeting_id", result.meetingId);
                    ScheduleMeetingActivity.this.startActivity(intent);
                } else {
                    // Any code other than 2000 shows a toast and leaves the user on this screen.
                    ToastUtils.show(activity, ScheduleMeetingActivity.this.getString(com.zendatec.sweetalk.R.string.invalid_conference_number));
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String url) {
                if (!(target instanceof ScheduleMeetingActivity)) {
                    return;
                }
                ScheduleMeetingActivity activity = (ScheduleMeetingActivity) target;
                if (activity.isActivityDestroyed()) return;
                activity.hideLoading();
                // A failure does not retry; it only unlocks the form for another attempt.
                activity.completeButton.setEnabled(true);
            }
        });
    }

    public final void submitMeeting() {
        // The user's name goes out as the nickname and the trimmed subject as the meeting name.
        String name = APP.getCurrentActivity.getUserName();
        String subject = nameEditText.getText().toString().trim();
        String timeZoneNameEn = timeZoneInfo.gmtOffset;
        int timeZoneId = timeZoneInfo.id;
        // Duration in seconds, e.g. "01" and "15" gives 3600 + 900 = 4500; non-numeric text counts
        // as 0.
        int durationSeconds = TextUtil.toIntOrZero(durationHour) * 60 * 60 + TextUtil.toIntOrZero(durationMinute) * 60;

        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long startTimestamp = 0;
        try {
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone(timeZoneInfo.gmtOffset));
            // Interprets the confirmed start as wall-clock time in the selected zone; if parsing
            // throws, startTimestamp stays 0 and is sent as is.
            Date startDate = dateTimeFormat.parse(selectedDate + " " + selectedHour + ":" + selectedMinute + ":00");
            startTimestamp = startDate.getTime() / 1000;
        } catch (Exception exception) {
        }

        createConference(conferenceId, subject, name, timeZoneNameEn, timeZoneId, startTimestamp, durationSeconds);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType packet) {
        if (packet == null) {
            return;
        }
        if (isActivityDestroyed()) {
            return;
        }
        // A packet with minor code 198 closes the screen; all other packets are ignored.
        if (packet.minor == 198) {
            finish();
        }
    }

    /**
     * Wraps a list for a wheel by reference, so the wheel shows whatever the list holds when it
     * asks.
     */
    public class ListWheelAdapter implements WheelAdapter {
        public ArrayList<String> items;

        public ListWheelAdapter(ArrayList<String> items) {
            this.items = items;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public int indexOf(Object o) {
            return items.indexOf(o);
        }
    }


    /**************************************LIFE-CYCLE*******************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: views are bound before listeners and wheels use them, the subject is
        // filled before the button state is checked, and both panels are hidden last once their
        // wheels are set up.
        super.onCreate(savedInstanceState);
        setContentView(com.zendatec.sweetalk.R.layout.activity_schedule_meeting);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(com.zendatec.sweetalk.R.id.mainView), (view, insets) -> applyInsetsPadding(view, insets));

        // Must be registered during creation, before the activity is started, for the launcher to
        // be usable later.
        this.activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),  this::handleActivityResult);

        bindViews();
        bindClickListeners();
        updateCompleteButtonEnabled(true);
        initDateWheels();
        initDurationWheels();
        loadCurrentTimeZone();
        slideView(startDateLayout, 0, 1.0f);
        slideView(startDurationLayout, 0, 1.0f);

        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so events are no longer delivered to a destroyed activity.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void timeZoneEventBus(InfoRecord timeZone) {
        // Receives the zone chosen in the time zone picker and re-expresses the confirmed start in
        // that zone so it keeps the same instant.
        if (timeZone == null) {
            return;
        }
        timeZoneTextView.setText(timeZone.name);

        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Date targetDate = null;
        try {
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone(timeZoneInfo.gmtOffset));
            // Parsing must use the old timeZoneInfo, which is why that field is replaced only at
            // the end; if this fails, the start fields stay unchanged while the zone still
            // switches.
            targetDate = dateTimeFormat.parse(selectedDate + " " + selectedHour + ":" + selectedMinute + ":00");
        } catch (Exception exception) {
        }
        if (targetDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(targetDate);
            // Setting the new zone after the time recomputes the fields for the same instant, e.g.
            // 10:00 in a GMT+8 zone reads as 11:00 in a GMT+9 zone.
            calendar.setTimeZone(TimeZone.getTimeZone(timeZone.gmtOffset));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            String dateText = "" + year + "/";
            if (month < 10) {
                dateText += "0" + month + "/";
            } else {
                dateText += month + "/";
            }
            if (day < 10) {
                dateText += "0" + day;
            } else {
                dateText += day;
            }
            selectedDate = dateText;
            if (hour < 10) {
                selectedHour = "0" + hour;
            } else {
                selectedHour = "" + hour;
            }
            if (minute < 10) {
                selectedMinute = "0" + minute;
            } else {
                selectedMinute = "" + minute;
            }
            timeTextView.setText(selectedDate + " " + selectedHour + ":" + selectedMinute);

            // Moves the wheels to the converted values; a date that is not in the list falls back
            // to index 0.
            dateIndex = Math.max(0, dateList.indexOf(selectedDate));
            dateHourIndex = dateHourList.indexOf(selectedHour);
            dateMinuteIndex = dateMinuteList.indexOf(selectedMinute);

            dateWheel.setCurrentItem(dateIndex);
            dateHourWheel.setCurrentItem(dateHourIndex);
            dateMinuteWheel.setCurrentItem(dateMinuteIndex);
        }

        // Updated last so later parses and submissions read the confirmed start in the newly
        // chosen zone.
        timeZoneInfo = timeZone;
    }
}
