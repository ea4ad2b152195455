/*
 * Keeps device-wide account and app state in one private SharedPreferences file named
 * "account_config", reached through one lazily created shared instance. Each getter reads one key
 * with a fixed default. Each setter opens an editor, writes one key and commits it synchronously
 * through commitEditor. Login writes token, cust_id and display_id together, and needsLogin reads
 * the token and customer id back to decide whether anyone is signed in. Apart from the
 * preferences, the instance holds one in-memory pendingTask, which runPendingTask consumes once.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.activity.APP;

public class AccountConfig {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object, not a half-built one.
     */
    public static volatile AccountConfig instance;
    public SharedPreferences prefs;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each building an instance. After the first
     * call, the context passed in is ignored.
     */
    public static AccountConfig getInstance(Context context) {
        if (null == instance) {
            synchronized (AccountConfig.class) {
                if (null == instance)
                    instance = new AccountConfig(context);
            }
        }
        return instance;
    }

    public AccountConfig(Context context) {
        // MODE_PRIVATE limits the file to this app; every key below lives in this one file.
        prefs = context.getSharedPreferences("account_config", Context.MODE_PRIVATE);
    }

    public final void commitEditor(SharedPreferences.Editor editor) {
        // commit writes to disk on the calling thread and returns whether it succeeded; that
        // result is dropped here. Every setter goes through this method, so every write blocks
        // until it is stored.
        editor.commit();
    }

    public String getToken() {
        // Returns "" when no token has been saved, and needsLogin treats that as signed out.
        return prefs.getString("token", "");
    }

    public void saveLoginInfo(String cust_id, String display_id, String token) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null token leaves any stored token in place, so saveLoginInfo(id, display, null)
        // updates only the two ids. For the ids themselves, a null value passed to putString
        // removes the key, after which the getters return "".
        if (null != token)
            editor.putString("token", token);
        editor.putString("cust_id", cust_id);
        editor.putString("display_id", display_id);
        // All three keys go through one editor and one commit, so readers see them change
        // together.
        commitEditor(editor);
    }

    public String getNewVersion() {
        return prefs.getString("new_version", "");
    }

    public void setNewVersion(String ver) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("new_version", ver);
        commitEditor(editor);
    }

    public String getCustId() {
        return prefs.getString("cust_id", "");
    }

    public String getDeviceToken() {
        return prefs.getString("deviceToken", "");
    }

    public void setDeviceToken(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceToken", val);
        commitEditor(editor);
    }

    public String getDisplayId() {
        return prefs.getString("display_id", "");
    }

    public String getAppInstallKey() {
        // Made on first use from ScreenUtils.getCurrentTimeMillis turned into text, then stored.
        // Later calls return the same value until the file is cleared.
        String id = prefs.getString("appInstallKey", "");
        if (TextUtils.isEmpty(id)) {
            id = ScreenUtils.getCurrentTimeMillis() + "";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("appInstallKey", id);
            commitEditor(editor);
        }
        return id;
    }

    public boolean isFirstTime() {
        // Reads true on a fresh install until setFirstTime stores false; nothing in this class
        // sets it back to true.
        return prefs.getBoolean("firsttime", true);
    }
    public void setFirstTime(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firsttime", false);
        commitEditor(editor);
    }

    public boolean isViewPrivacyPolicy() {
        // Defaults to true when the flag was never stored.
        return prefs.getBoolean("is_view_privacy_policy", true);
    }

    public void setViewPrivacyPolicy(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_view_privacy_policy", flag);
        commitEditor(editor);
    }

    public boolean isLogout() {
        // Defaults to true, so with no stored flag the user counts as logged out.
        return prefs.getBoolean("is_logout", true);

    }

    public void setLogout(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_logout", flag);
        commitEditor(editor);
        // The flag is committed before it is passed to APP's setLogout, so the stored value is
        // already written when that call runs.
        APP.getInstance().setLogout(flag);
    }

    public boolean isRequestAudioPermission() {
        // The permission-request flags here and below all default to false until their setter
        // stores a value.
        return prefs.getBoolean("isRequestAudioPermission", false);
    }

    public void setRequestAudioPermission(boolean time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRequestAudioPermission", time);
        commitEditor(editor);
    }

    public boolean isRequestCameraPermission() {
        return prefs.getBoolean("isRequestCameraPermission", false);
    }

    public void setRequestCameraPermission(boolean time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRequestCameraPermission", time);
        commitEditor(editor);
    }

    public boolean isRequestLocationPermission() {
        return prefs.getBoolean("isRequestLocationPermission", false);
    }

    public void setRequestLocationPermission(boolean time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRequestLocationPermission", time);
        commitEditor(editor);
    }

    public boolean isRequestStoragePermission() {
        return prefs.getBoolean("isRequestStoragePermission", false);
    }

    public void setRequestStoragePermission(boolean time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRequestStoragePermission", time);
        commitEditor(editor);
    }

    public boolean isRequestContactPermission() {
        return prefs.getBoolean("isRequestContactPermission", false);
    }

    public void setRequestContactPermission(boolean time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRequestContactPermission", time);
        commitEditor(editor);
    }

    public boolean isRequestBluetoothConnectPermission() {
        return prefs.getBoolean("isRequestBluetoothConnectPermission", false);
    }

    public void setRequestBluetoothConnectPermission(boolean time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRequestBluetoothConnectPermission", time);
        commitEditor(editor);
    }

    public String getLanguage(){
        return prefs.getString("language", "");
    }
    public void setLanguage(String language){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("language", language);
        commitEditor(editor);
    }

    public int getViewNewVersionTime(){
        // Returns 0 when never set.
        return prefs.getInt("view_new_version_time", 0);
    }

    public void setViewNewVersionTime(int time){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("view_new_version_time", time);
        commitEditor(editor);
    }
    /** True when no one is signed in on this device: no token or no customer id. */
    public boolean needsLogin() {
        // Either value empty or missing counts as signed out. For example, a stored token with no
        // cust_id still needs login.
        return TextUtils.isEmpty(getToken()) || TextUtils.isEmpty(getCustId());
    }

    /** Work a screen leaves for the login page to run once it has been created. */
    public Runnable pendingTask;

    /**
     * Kept in memory only, never in the preferences. Because the instance is static, it survives
     * moving between screens but not a process restart.
     */
    public boolean hasPendingTask() {
        return pendingTask != null;
    }

    public void runPendingTask() {
        // The field is cleared before the task runs, so each task runs at most once. If the task
        // sets a new pendingTask while running, that new task is kept for the next call.
        Runnable task = pendingTask;
        pendingTask = null;
        if (task != null) {
            task.run();
        }
    }

    public boolean isCameraPermissionExplained() {
        // These explained and tip-shown flags all default to false until their setter stores a
        // value.
        return prefs.getBoolean("cameraPermissionExplained", false);
    }

    public void setCameraPermissionExplained(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cameraPermissionExplained", val);
        commitEditor(editor);
    }

    public boolean isMicrophonePermissionExplained() {
        return prefs.getBoolean("microphonePermissionExplained", false);
    }

    public void setMicrophonePermissionExplained(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("microphonePermissionExplained", val);
        commitEditor(editor);
    }

    public boolean isCameraTipShown() {
        return prefs.getBoolean("cameraTipShown", false);
    }

    public void setCameraTipShown(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cameraTipShown", val);
        commitEditor(editor);
    }

    public boolean isMicTipShown() {
        return prefs.getBoolean("micTipShown", false);
    }

    public void setMicTipShown(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("micTipShown", val);
        commitEditor(editor);
    }

    public boolean isStorageTipShown() {
        return prefs.getBoolean("storageTipShown", false);
    }

    public void setStorageTipShown(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("storageTipShown", val);
        commitEditor(editor);
    }

    public boolean isPromptShown() {
        return prefs.getBoolean("promptShown", false);
    }

    public void setPromptShown(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("promptShown", val);
        commitEditor(editor);
    }
}
