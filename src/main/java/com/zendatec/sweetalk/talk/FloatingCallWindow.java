/*
 * Shows the app's in-call view as a small floating overlay window over other apps, and handles
 * that window's callbacks. show takes whichever call view is held on the APP singleton, with the
 * one-to-one call view checked before the group call view. It removes the view from any current
 * parent and adds it to the WindowManager with the layout parameters built in the constructor. The
 * listeners move the window by drag deltas. Some callbacks remove the overlay and reopen the full
 * call activity, and close removes the overlay and clears the call globals on APP. One
 * layoutParams object holds the window's position across all of these callbacks.
 */
package com.zendatec.sweetalk.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.UserEntity;

import java.util.ArrayList;

public class FloatingCallWindow {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Context context;

    public FloatingCallWindow(Context context) {
        this.context = context;
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        // Built once and reused by show and every drag update, so x and y keep the window's
        // current position.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.packageName = context.getPackageName();
        // An overlay window type, which Android only lets the app add when it holds the
        // draw-over-other-apps permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.format = PixelFormat.TRANSPARENT;
        // The window never takes key focus and passes touches outside its bounds to the windows
        // behind it. It is laid out against the whole screen and is shown over the lock screen.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
    }

    /**
     * Width, height and starting offset apply to the next addView. Only one of the two call views
     * is attached, and the one-to-one call view is checked first.
     */
    public void show(int initX, int initY, int width, int height) {
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.x = initX;
        layoutParams.y = initY;
        if(APP.getInstance().callView != null) {
            APP.getInstance().callView.setCallViewListener(callViewListener);
            // A view can only have one parent, so it is taken out of its current layout before the
            // window manager adds it.
            ViewGroup parent = (ViewGroup) APP.getInstance().callView.getParent();
            if (parent != null) {
                parent.removeView(APP.getInstance().callView);
            }
            windowManager.addView(APP.getInstance().callView, layoutParams);
        } else if (APP.getInstance().groupCallView != null) {
            APP.getInstance().groupCallView.setCallViewListener(groupCallViewListener);
            ViewGroup parent = (ViewGroup) APP.getInstance().groupCallView.getParent();
            if (parent != null) {
                parent.removeView(APP.getInstance().groupCallView);
            }
            windowManager.addView(APP.getInstance().groupCallView, layoutParams);
        }
    }

    private GroupCallView.CallViewListener groupCallViewListener = new GroupCallView.CallViewListener() {
        @Override
        public void onVolumeChanged(int outVolume, int inVolume) {
            // Removes the overlay and opens the full group call screen.
            if (windowManager != null && APP.getInstance().groupCallView != null) {
                if (APP.getInstance().groupCallView.getParent() != null) {
                    // Tries a normal removal, then an immediate one if the view still has a
                    // parent. IllegalArgumentException, which the window manager throws for a view
                    // it does not hold, is ignored in both.
                    try {
                        windowManager.removeView(APP.getInstance().groupCallView);
                    } catch (IllegalArgumentException ex) {
                    }
                }
                if (APP.getInstance().groupCallView.getParent() != null) {
                    try {
                        windowManager.removeViewImmediate(APP.getInstance().groupCallView);
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
            Activity activity = APP.getInstance().getForegroundActivity(null);
            if (activity != null) {
                Intent intent = new Intent(activity, GroupCallActivity.class);
                // SINGLE_TOP with CLEAR_TOP brings an existing GroupCallActivity forward instead
                // of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                // overridePendingTransition is only called below API 34.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            } else {
                Intent intent = new Intent(context, GroupCallActivity.class);
                // Starting an activity from a non-activity context requires NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }

        @Override
        public void onDragged(int x, int y) {
            if (APP.getInstance().groupCallView != null) {
                // Drag values are deltas added to the stored offset; for example, x = 100 and a
                // drag of 15 moves the window to x = 115.
                layoutParams.x += x;
                layoutParams.y += y;
                windowManager.updateViewLayout(APP.getInstance().groupCallView, layoutParams);
            }
        }

        @Override
        public boolean onVideoPositionChanged(int x, int y, int width, int height) {
            // Reports true without changing the window.
            return true;
        }

        @Override
        public void onFreeTrialClick() {

        }

        @Override
        public void onLangSelect() {

        }

        @Override
        public void onErrorMessage(String message) {
            // An error message switches the group view to its call-ended state.
            if (APP.getInstance().groupCallView != null)
                APP.getInstance().groupCallView.showCallEnded();
        }

        @Override
        public void onInvite(ArrayList<UserEntity> friendsPhones, int pageCount) {

        }

        @Override
        public void onTranslationUnavailable() {
            if (APP.getInstance().groupCallView != null)
                APP.getInstance().groupCallView.setTranslationViewEnable(true);
        }

        @Override
        public void onCallFinished() {

        }

        @Override
        public void onCallStatus(String status) {

        }

        @Override
        public void onRotate(int orientation) {

        }

        @Override
        public void onCastClick() {

        }

        @Override
        public void close() {
            // Detaches the overlay with the same two-step removal, then clears the APP fields so
            // no code keeps using this window or view.
            if (windowManager != null && APP.getInstance().groupCallView != null) {
                if (APP.getInstance().groupCallView.getParent() != null) {
                    try {
                        windowManager.removeView(APP.getInstance().groupCallView);
                    } catch (IllegalArgumentException ex) {
                    }
                }
                if (APP.getInstance().groupCallView.getParent() != null) {
                    try {
                        windowManager.removeViewImmediate(APP.getInstance().groupCallView);
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
            APP.getInstance().groupCallView = null;
            APP.getInstance().floatingCallWindow = null;
            APP.inCallScreen = false;
            // The group path resets callEndTime, while the one-to-one close resets callStartTime.
            APP.callEndTime = 0;
        }

        @Override
        public void onWaitingForJoin() {

        }

        @Override
        public void onTranslationStop() {

        }

        @Override
        public void onTranslationStart() {

        }

        @Override
        public void onTranslationConfigLoading() {

        }
    };

    /**
     * Listener for the one-to-one call view, set by show when that view is present.
     */
    private LiveCallView.CallViewListener callViewListener = new LiveCallView.CallViewListener() {

        @Override
        public void onNoCustomer() {

        }

        @Override
        public void onWindowSize(int w, int h) {
            // Removes the overlay and opens FriendCallActivity, using the same flag and transition
            // rules as the group path.
            if (windowManager != null && APP.getInstance().callView != null) {
                if (APP.getInstance().callView.getParent() != null) {
                    try {
                        windowManager.removeView(APP.getInstance().callView);
                    } catch (IllegalArgumentException ex) {
                    }
                }
                if (APP.getInstance().callView.getParent() != null) {
                    try {
                        windowManager.removeViewImmediate(APP.getInstance().callView);
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
            Activity activity = APP.getInstance().getForegroundActivity(null);
            if (activity != null) {
                Intent intent = new Intent(activity, FriendCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            } else {
                Intent intent = new Intent(context, FriendCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }

        @Override
        public void onDragMove(int x, int y) {
            if (APP.getInstance().callView != null) {
                // Moves the window by the drag delta and applies it right away with
                // updateViewLayout.
                layoutParams.x += x;
                layoutParams.y += y;
                windowManager.updateViewLayout(APP.getInstance().callView, layoutParams);
            }
        }

        @Override
        public void onLoadingStarted() {

        }

        @Override
        public void onTranslationReady() {

        }

        @Override
        public boolean onRequestLayout(int left, int top, int right, int bottom) {
            return true;
        }

        @Override
        public void onTranslationText(String message) {
            // A translation text message calls onCallFailed on the call view.
            if (APP.getInstance().callView != null)
                APP.getInstance().callView.onCallFailed();
        }

        @Override
        public void onLoadingFinished() {

        }

        @Override
        public void onSpeakerToggled() {

        }

        @Override
        public void onShowCallUi() {

        }

        @Override
        public void close() {
            // Removes the overlay and clears the one-to-one call globals on APP.
            if (windowManager != null && APP.getInstance().callView != null) {
                if (APP.getInstance().callView.getParent() != null) {
                    try {
                        windowManager.removeView(APP.getInstance().callView);
                    } catch (IllegalArgumentException ex) {
                    }
                }
                if (APP.getInstance().callView.getParent() != null) {
                    try {
                        windowManager.removeViewImmediate(APP.getInstance().callView);
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
            APP.getInstance().callView = null;
            APP.getInstance().floatingCallWindow = null;
            APP.inCallScreen = false;
            APP.callStartTime = 0;
        }

        @Override
        public void onCallEnd() {
            // Call end re-enables the view's translation control.
            if (APP.getInstance().callView != null)
                APP.getInstance().callView.setTranslationViewEnable(true);
        }

        @Override
        public void onZoomClicked() {

        }

        @Override
        public void showToast(String message) {

        }
    };

}
