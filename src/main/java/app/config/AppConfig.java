/*
 * Keeps per-user settings in a SharedPreferences file named "config_" plus the user key, behind a
 * shared instance that is rebuilt when a different key is requested. Getters read one key with a
 * fixed default, and setters commit one key synchronously through commitEditor. Server addresses
 * live in public fields that applyServerConfig fills from a JSON object; the constructor calls it
 * with null, so a new instance starts from the last stored config. Notice state is one JSON string
 * under "new_notice": the notice getters parse it on every call, and markNoticeRead rewrites it.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.activity.APP;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    public static final int WECHAT_SDK_VERSION = 553779201;
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile AppConfig instance;
    public SharedPreferences prefs;
    /**
     * The key this instance and its file name were built from; getInstance compares it with the
     * requested key, ignoring case.
     */
    public String userKey;
    /**
     * Filled only by applyServerConfig. Each is null until a config has been applied, and "" when
     * its key is absent from the JSON, because optString returns "" for a missing key.
     */
    public String translationServer, ttsServer, asrServer, faceServer, flagServer, avatarServer, userServer, infoServer, aiServer, payServer, chatServer, f2fChatServer, uploadServer, avatarUploadServer, chatUploadServer;
    /**
     * The addresses ApiUrls reads, also set only by applyServerConfig. "api" is the base of every
     * openapi host ("https://host/openapi/"), "web" the site root ("https://host/"); the others
     * follow the server names above. Null or "" means ApiUrls uses its built-in host.
     */
    public String baseUrl, mainApiUrl, openApiUrl, linkApiUrl, secondaryApiUrl, videoApiUrl, aiApiUrl, webUrl, flagBaseUrl, faceBaseUrl, avatarBaseUrl, fileUploadUrl, avatarUploadUrl, chatFileUploadUrl;

    /**
     * A cached instance whose userKey differs from key, ignoring case, is dropped so that the
     * block below builds one for the new key. For example, "u1" then "U1" reuses the instance,
     * while "u2" replaces it. An instance built with a null userKey is never dropped by this
     * check.
     */
    public static AppConfig getInstance(Context context, String key) {

        if ((null != instance) && (null != instance.userKey) && !instance.userKey.equalsIgnoreCase(key)){
            instance = null;
        }

        if (null == instance) {
            synchronized (AppConfig.class) {
                if (null == instance)
                    instance = new AppConfig(context, key);
            }
        }
        return instance;
    }

    public AppConfig(Context context, String key) {
        userKey = key;
        prefs = context.getSharedPreferences("config_" + key, Context.MODE_PRIVATE);
        // Loads the last stored server config so the address fields are set as soon as the
        // instance exists.
        applyServerConfig(null);
    }

    public final void commitEditor(SharedPreferences.Editor editor) {
        editor.commit();
    }

    public String getSearchFriendCondition(){
        return prefs.getString("searchFriendCondition", "");
    }

    public void setSearchFriendCondition(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("searchFriendCondition", val);
        commitEditor(editor);
    }
    
    public String getSexId(){
        return prefs.getString("sexID", "");
    }

    public void setSexId(String val){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sexID", val);
        commitEditor(editor);
    }

    public long getSyncFriendId(){
        return prefs.getLong("syncFriendId", 0);
    }

    public void setSyncFriendId(long val){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("syncFriendId", val);
        commitEditor(editor);
    }

    public void setCustId(String val) {
        // The id is passed to APP's setCustId before it is stored here.
        APP.getInstance().setCustId(val);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("custId", val);
        commitEditor(editor);
    }

    public String getCustId() {
        // Falls back to the user key when custId was never stored, and to "" when that key is null
        // too.
        return prefs.getString("custId", userKey == null ? "" : userKey);
    }

    public String getImageLang() {
        // This and the other picture, pen and face-to-face language getters default to "zh-CN".
        return prefs.getString("imageLang", "zh-CN");
    }

    public void setImageLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("imageLang", val);
        commitEditor(editor);
    }

    public String getImageToLang() {
        return prefs.getString("imageToLang", "zh-CN");
    }

    public void setImageToLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("imageToLang", val);
        commitEditor(editor);
    }

    public String getCallLang() {
        return prefs.getString("callLang", "");
    }

    public void setCallLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("callLang", val);
        commitEditor(editor);
    }

    public int getNewFriendCount(){
        return prefs.getInt("newFriendCount", 0);
    }

    public void setNewFriendCount(int val){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("newFriendCount", val);
        commitEditor(editor);
    }

    public int getNewContactsFriendCount(){
        return prefs.getInt("newContactsFriendCount", 0);
    }

    public void setNewContactsFriendCount(int val){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("newContactsFriendCount", val);
        commitEditor(editor);
    }

    public String getPenLang() {
        return prefs.getString("penLang", "zh-CN");
    }

    public void setPenLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("penLang", val);
        commitEditor(editor);
    }

    public String getPenToLang() {
        return prefs.getString("penToLang", "zh-CN");
    }

    public void setPenToLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("penToLang", val);
        commitEditor(editor);
    }

    public String getFace2faceLang() {
        return prefs.getString("face2faceLang", "zh-CN");
    }

    public void setFace2faceLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("face2faceLang", val);
        commitEditor(editor);
    }

    public String getFace2faceToLang() {
        return prefs.getString("face2faceToLang", "zh-CN");
    }

    public void setFace2faceToLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("face2faceToLang", val);
        commitEditor(editor);
    }

    public String getAvatarTime() {
        String time = prefs.getString("avatarTime", "");
        if (TextUtils.isEmpty(time)) {
            // On first read, the current seconds value from ScreenUtils is stored as text. Later
            // calls return that same value until setAvatarTime replaces it.
            time = ScreenUtils.getCurrentTimeSeconds() + "";
            setAvatarTime(time);
        }
        return time;
    }

    public void setAvatarTime(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("avatarTime", val);
        commitEditor(editor);
    }

    public int getChatTranslationVip() {
        // An unset value reads as -2, not 0; the call and meeting getters below use the same
        // default.
        return prefs.getInt("chatTranslationVIP", -2);
    }

    public void setChatTranslationVip(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("chatTranslationVIP", val);
        commitEditor(editor);
    }

    public int getCallTranslationVip() {
        return prefs.getInt("callTranslationVIP", -2);
    }

    public void setCallTranslationVip(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("callTranslationVIP", val);
        commitEditor(editor);
    }

    public int getMeetingTranslationVip() {
        return prefs.getInt("meetingTranslationVIP", -2);
    }

    public void setMeetingTranslationVip(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("meetingTranslationVIP", val);
        commitEditor(editor);
    }

    /**
     * new_notice holds one object per notice kind, keyed by the kind as a decimal string. For
     * example, {"3":{"last_id":42,"is_new":1}} gives getNoticeLastId(3) = 42. A missing kind, text
     * that does not parse or an entry that is not an object all give 0.
     */
    public int getNoticeLastId(int key) {
        int lastId = 0;
        String notices = getNewNotice();
        if (TextUtils.isEmpty(notices))
            return lastId;

        JSONObject json = null;
        try {
            // A parse failure leaves json null, and the check below then returns the default 0.
            json = new JSONObject(notices);
        } catch (JSONException e) {

        }

        if (null == json)
            return lastId;

        if (json.has("" + key)) {
            JSONObject jsonObject = json.optJSONObject("" + key);
            if (null != jsonObject)
                lastId = jsonObject.optInt("last_id", 0);
        }
        return lastId;
    }

    /**
     * The same lookup as getNoticeLastId, reading the entry's cust_id, or 0.
     */
    public int getNoticeCustId(int key) {
        int custId = 0;
        String notices = getNewNotice();
        if (TextUtils.isEmpty(notices))
            return custId;

        JSONObject json = null;
        try {
            json = new JSONObject(notices);
        } catch (JSONException e) {

        }

        if (null == json)
            return custId;

        if (json.has("" + key)) {
            JSONObject jsonObject = json.optJSONObject("" + key);
            if (null != jsonObject)
                custId = jsonObject.optInt("cust_id", 0);
        }
        return custId;
    }

    /**
     * Reads the entry's is_new, which is also 0 when the kind is unknown or the text does not
     * parse.
     */
    public int getNewNoticeFlag(int key) {
        int flag = 0;
        String notices = getNewNotice();
        if (TextUtils.isEmpty(notices))
            return flag;

        JSONObject json = null;
        try {
            json = new JSONObject(notices);
        } catch (JSONException e) {

        }

        if (null == json)
            return flag;

        if (json.has("" + key)) {
            JSONObject jsonObject = json.optJSONObject("" + key);
            if (null != jsonObject)
                flag = jsonObject.optInt("is_new", 0);
        }
        return flag;
    }

    /**
     * Sets is_new to 0 and replaces last_id only when lastId > 0. For example, markNoticeRead(3,
     * 0) on the sample above clears the flag but keeps last_id 42. Nothing is written when the
     * store is empty, does not parse, or has no entry for key; this method never creates entries.
     */
    public void markNoticeRead(int key, int lastId) {
        String notices = getNewNotice();
        if (TextUtils.isEmpty(notices))
            return;

        JSONObject json = null;
        try {
            json = new JSONObject(notices);
        } catch (JSONException e) {

        }

        if (null == json)
            return;

        if (json.has("" + key)) {
            JSONObject jsonObject = json.optJSONObject("" + key);
            if (null != jsonObject) {
                try {
                    jsonObject.put("is_new", 0);
                    if (lastId > 0)
                        jsonObject.put("last_id", lastId);
                    // jsonObject is a child of json, so the change shows up in json.toString() and
                    // the whole notice object is saved back.
                    setNewNotice(json.toString());
                } catch (JSONException e) {

                }
            }
        }
    }

    public String getNewNotice() {
        return prefs.getString("new_notice", "");
    }

    public void setNewNotice(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("new_notice", val);
        commitEditor(editor);
    }

    public boolean isNewMsgNotice() {
        return prefs.getBoolean("newMsgNotice", true);
    }

    public void setNewMsgNotice(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("newMsgNotice", val);
        commitEditor(editor);
    }

    public boolean isVoice() {
        return prefs.getBoolean("voice", true);
    }

    public void setVoice(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("voice", val);
        commitEditor(editor);
    }

    public boolean isShake() {
        return prefs.getBoolean("shake", true);
    }

    public void setShake(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shake", val);
        commitEditor(editor);
    }

    public int getUnreadChatMsgCount() {
        return prefs.getInt("unreadChatMsgCount", 0);
    }

    public void setUnreadChatMsgCount(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("unreadChatMsgCount", val);
        commitEditor(editor);
    }

    public boolean isTranslationMsgNotice() {
        return prefs.getBoolean("translationMsgNotice", true);
    }

    public void setTranslationMsgNotice(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("translationMsgNotice", val);
        commitEditor(editor);
    }

    public boolean isCallMsgNotice() {
        return prefs.getBoolean("callMsgNotice", true);
    }

    public void setCallMsgNotice(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("callMsgNotice", val);
        commitEditor(editor);
    }

    public String getUserName() {
        String username = prefs.getString("userName", "");
        if(!TextUtils.isEmpty(username)){
            return username;
        }
        return "";
    }

    public void setUserName(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userName", val);
        commitEditor(editor);
    }

    public boolean isFirstLogin() {
        return prefs.getBoolean("is_first_login", true);
    }

    public void setFirstLogin(boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_first_login", val);
        commitEditor(editor);
    }

    /**
     * Stores the raw JSON text that applyServerConfig reads on later loads.
     */
    public void setApiServer(String server) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("apiServer", server);
        commitEditor(editor);
    }

    public void setImServer(String server) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("imServer", server);
        commitEditor(editor);
    }

    public String getImServer() {
        return prefs.getString("imServer", "");
    }

    // Loads the stored server config when json is null, otherwise stores the given one first
    public void applyServerConfig(String json) {
        // With null it reloads the stored text. Otherwise the given text is stored before it is
        // parsed, so it is kept even if it then fails to parse.
        if (null == json) {
            json = prefs.getString("apiServer", "");
        } else {
            setApiServer(json);
        }

        // Empty text leaves every address field at its previous value.
        if (TextUtils.isEmpty(json))
            return;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {

        }

        // Text that is not a JSON object also leaves the previous values in place.
        if (null == jsonObject) {
            return;
        }

        // Every field from here on is overwritten on each successful parse, so a service missing
        // from the new config becomes "".
        translationServer = jsonObject.optString("translation");
        ttsServer = jsonObject.optString("tts");
        asrServer = jsonObject.optString("asr");
        faceServer = jsonObject.optString("face");
        flagServer = jsonObject.optString("flag");
        avatarServer = jsonObject.optString("avatar");
        userServer = jsonObject.optString("user");
        infoServer = jsonObject.optString("info");
        aiServer = jsonObject.optString("ai");
        payServer = jsonObject.optString("pay");
        chatServer = jsonObject.optString("chat");
        f2fChatServer = jsonObject.optString("f2fchat");
        uploadServer = jsonObject.optString("upload");
        avatarUploadServer = jsonObject.optString("avatar_upload");
        chatUploadServer = jsonObject.optString("chat_upload");
        // One "api" value feeds all six api-based fields.
        String api = jsonObject.optString("api");
        baseUrl = api;
        mainApiUrl = api;
        openApiUrl = api;
        linkApiUrl = api;
        secondaryApiUrl = api;
        videoApiUrl = api;
        aiApiUrl = TextUtils.isEmpty(aiServer) ? api : aiServer;
        webUrl = jsonObject.optString("web");
        // These are plain copies of the per-service addresses parsed above.
        flagBaseUrl = flagServer;
        faceBaseUrl = faceServer;
        avatarBaseUrl = avatarServer;
        fileUploadUrl = uploadServer;
        avatarUploadUrl = avatarUploadServer;
        chatFileUploadUrl = chatUploadServer;
    }

    public boolean isSupportPersonalized() {
        return prefs.getBoolean("isSupportPersonalized", true);
    }

    public void setSupportPersonalized(boolean time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSupportPersonalized", time);
        commitEditor(editor);
    }

    public boolean isRequestPostNotificationsPermission() {
        return prefs.getBoolean("isRequestPostNotificationsPermission", false);
    }

    public void setRequestPostNotificationsPermission(boolean time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRequestPostNotificationsPermission", time);
        commitEditor(editor);
    }

    public int getVipExpireTime() {
        // The expiry and trial getters here and below return 0 when nothing has been stored.
        return prefs.getInt("vipExpireTime", 0);
    }

    public void setVipExpireTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("vipExpireTime", val);
        commitEditor(editor);
    }

    public void setTranslationVipExpireTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("translationVipExpireTime", val);
        commitEditor(editor);
    }

    public int getMeetingVipExpireTime() {
        return prefs.getInt("meetingVipExpireTime", 0);
    }

    public void setMeetingVipExpireTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("meetingVipExpireTime", val);
        commitEditor(editor);
    }

    public int getTrialEndTime() {
        return prefs.getInt("trialEndTime", 0);
    }

    public void setTrialEndTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("trialEndTime", val);
        commitEditor(editor);
    }

    public void setChatTrialExpireTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("chatTrialExpireTime", val);
        commitEditor(editor);
    }

    public void setCallTrialExpireTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("callTrialExpireTime", val);
        commitEditor(editor);
    }

    public void setMemberTrialExpireTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("memberTrialExpireTime", val);
        commitEditor(editor);
    }

    public void setExpireTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("expireTime", val);
        commitEditor(editor);
    }

    public void setLimitTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("limitTime", val);
        commitEditor(editor);
    }

    public void setLimitNoticeTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("limitNoticeTime", val);
        commitEditor(editor);
    }

    public void setCallLimitTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("callLimitTime", val);
        commitEditor(editor);
    }

    public void setRefreshTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("refreshTime", val);
        commitEditor(editor);
    }

    public void setVipCheckTime(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("vipCheckTime", val);
        commitEditor(editor);
    }

    public int getFriendsNewCount() {
        return prefs.getInt("friendsNewCount", 0);
    }

    public String getFromLang() {
        // Translation pairs default to "zh-CN" as the source and "en" as the target; the earphone
        // pair below uses the same defaults.
        return prefs.getString("fromLang", "zh-CN");
    }

    public void setFromLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fromLang", val);
        commitEditor(editor);
    }

    public String getToLang() {
        return prefs.getString("toLang", "en");
    }

    public void setToLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("toLang", val);
        commitEditor(editor);
    }

    public String getEarphoneFromLang() {
        return prefs.getString("earphoneFromLang", "zh-CN");
    }

    public void setEarphoneFromLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("earphoneFromLang", val);
        commitEditor(editor);
    }

    public String getEarphoneToLang() {
        return prefs.getString("earphoneToLang", "en");
    }

    public void setEarphoneToLang(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("earphoneToLang", val);
        commitEditor(editor);
    }

    public String getLanguage() {
        return prefs.getString("language", "");
    }

    public void setLanguage(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("language", val);
        commitEditor(editor);
    }

    public void setAudioFormat(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("audioFormat", val);
        commitEditor(editor);
    }

    public boolean isSyncTranslationOn() {
        // Defaults to true when never stored.
        return prefs.getBoolean("syncTranslation", true);
    }

    /** Unread moments items of one kind (1 friends, 2 visitors/likes, 4 video, 53 notices...). */
    public int getUnreadCount(int type) {
        // Each type has its own key; for example, type 4 is stored under "momentsUnread_4".
        return prefs.getInt("momentsUnread_" + type, 0);
    }

    public void setMomentsUnread(int type, int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("momentsUnread_" + type, count);
        commitEditor(editor);
    }

    /** The video filter (JSON {"country_id", "sex_id"}) of the default moments category. */
    public String getDefaultCategoryFilter() {
        return prefs.getString("defaultCategoryFilter", "");
    }

    public void setDefaultCategoryFilter(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("defaultCategoryFilter", val);
        commitEditor(editor);
    }

    /** The video filter shared by the other moments categories. */
    public String getOtherCategoryFilter() {
        return prefs.getString("otherCategoryFilter", "");
    }

    public void setOtherCategoryFilter(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("otherCategoryFilter", val);
        commitEditor(editor);
    }

    /** Address of the picture the user chose as the background of their own moments page. */
    public String getMomentsBackground() {
        return prefs.getString("momentsBackground", "");
    }

    public void setMomentsBackground(String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("momentsBackground", val);
        commitEditor(editor);
    }

    /** The voice format of spoken audio: "wav" or "amr" (setAudioFormat). */
    public String getAudioFormat() {
        return prefs.getString("audioFormat", "wav");
    }

    /** New fans and new likes not yet seen (their lists reset them). */
    public void setNewFansCount(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("newFansCount", val);
        commitEditor(editor);
    }

    public void setNewLikeCount(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("newLikeCount", val);
        commitEditor(editor);
    }

    /** The speech service's key, region and proxy, as the last speech configuration (ble.checkBLE) gave them. */
    public String speechKey = "", speechRegion = "", proxyHost = "", proxyUser = "", proxyPassword = "";
    /**
     * These speech and proxy values are held in memory only and are not stored in the preferences.
     * An instance built for another user starts them at "" and 0.
     */
    public int proxyPort;

    /** Face-to-face voice mode: 1 noise reduction, 2 compatibility (the default). */
    public int getVoiceMode() {
        // Returns 2 when no mode has been stored.
        return prefs.getInt("voiceMode", 2);
    }

    public void setVoiceMode(int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("voiceMode", val);
        commitEditor(editor);
    }

    /** The newest moment id seen in a moments list (category "0" everyone's, "1" videos, "2" followed); "0" when none. */
    public String getNewestMomentId(String category) {
        // Each category has its own key; for example, category "1" is stored under
        // "newestMomentId_1".
        return prefs.getString("newestMomentId_" + category, "0");
    }

    public void setNewestMomentId(String category, String momentId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("newestMomentId_" + category, momentId);
        commitEditor(editor);
    }

    /** Whether the tip before the first story shot is still to be shown. */
    public boolean isShowPublishTip() {
        return prefs.getBoolean("showPublishTip", true);
    }

    public void setShowPublishTip(boolean show) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showPublishTip", show);
        commitEditor(editor);
    }

    /** How the people search shows its results: true cards one by one, false a list. */
    public boolean isListMode() {
        // Defaults to true when never stored, and so does needSearchHint below.
        return prefs.getBoolean("peopleListMode", true);
    }

    public void setListMode(boolean listMode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("peopleListMode", listMode);
        commitEditor(editor);
    }

    /** Whether the search button is still to blink once to be noticed. */
    public boolean needSearchHint() {
        return prefs.getBoolean("searchHint", true);
    }

    public void setSearchHint(boolean hint) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("searchHint", hint);
        commitEditor(editor);
    }
}
