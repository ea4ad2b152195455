/*
 * Builds the server addresses the app opens by joining a base URL to a page path and query string.
 * Each base getter reads a configurable field on APP.getCurrentActivity and falls back to a fixed
 * host when that field is null or empty. Page getters then add the session values held in the four
 * shared static fields, which refreshParams fills lazily from APP.getInstance(). Index getters end
 * in "&", and token getters append to them, so a call such as getVideoTokenUrl → getVideoIndexUrl
 * → getVideoApiUrl yields one combined query string.
 */
package app.config;

import android.text.TextUtils;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.activity.APP;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 接口URL
 */
public class ApiUrls {

    // 参数配置

    public static String customerId, displayId, token, language;

    // URL地址

    public static String getAiApiUrl() {
        // TextUtils.isEmpty treats null and "" alike, so either one selects the fixed default.
        if (TextUtils.isEmpty(APP.getCurrentActivity.aiApiUrl)) {
            return "https://ai.chatservice.example/openapi/";
        } else {
            return APP.getCurrentActivity.aiApiUrl;
        }
    }

    public static String getMoneyRulesUrl() {
        // Only language is loaded here, because this page URL carries no token or ids; the other
        // cached fields may still be empty afterwards.
        if (TextUtils.isEmpty(language)) {
            language = APP.getInstance().getLanguage();
        }
        return getOpenApiUrl() + "money_rules.php?language=" + language;
    }

    public static String getMeetingUrl(String serialId) {
        // The serial id is appended as given and no cached session values are read, so the result
        // depends only on the link base and the argument.
        return getLinkApiUrl() + "meeting.php?meeting_id=" + serialId;
    }

    public static String getShareUrl(String targetDisplayId) {
        return getOpenApiUrl() + "share.php?display_id=" + targetDisplayId;
    }

    public static String getVideoTokenUrl() {
        refreshParams(false);
        // Example: with token "t", customer "5" and display "d", the index URL gains
        // "token=t&cust_id=5&display_id=d&", again ending in "&" so callers can add more
        // parameters.
        return getVideoIndexUrl() + "token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&";
    }

    public static String getVideoApiUrl() {
        // A configured base is returned unchanged, so it has to end in "/" because callers append
        // "index.php" straight after it.
        if (TextUtils.isEmpty(APP.getCurrentActivity.videoApiUrl)) {
            return "https://www.chatservice.example/openapi/";
        } else {
            return APP.getCurrentActivity.videoApiUrl;
        }
    }

    public static String getVideoIndexUrl() {
        refreshParams(false);
        // Language comes from the cache filled by refreshParams, while version and channel are
        // read from APP on every call.
        return getVideoApiUrl() + "index.php?language=" + language + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&";
    }

    public static String getSecondaryTokenUrl() {
        refreshParams(false);
        return getSecondaryIndexUrl() + "token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&";
    }

    public static String getLinkTokenUrl() {
        refreshParams(false);
        return getLinkIndexUrl() + "token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&";
    }

    public static String getLinkApiUrl() {
        if (TextUtils.isEmpty(APP.getCurrentActivity.linkApiUrl)) {
            return "https://www.chatservice.example/openapi/";
        } else {
            return APP.getCurrentActivity.linkApiUrl;
        }
    }

    public static String getOpenApiUrl() {
        if (TextUtils.isEmpty(APP.getCurrentActivity.openApiUrl)) {
            return "https://www.chatservice.example/openapi/";
        } else {
            return APP.getCurrentActivity.openApiUrl;
        }
    }

    public static String getDefaultApiUrl() {
        // This reads the same openApiUrl field and default as getOpenApiUrl, so the two getters
        // return the same base.
        if (TextUtils.isEmpty(APP.getCurrentActivity.openApiUrl)) {
            return "https://www.chatservice.example/openapi/";
        } else {
            return APP.getCurrentActivity.openApiUrl;
        }
    }

    // Site root of the web pages outside openapi (captcha, goto).
    public static String getWebUrl() {
        // Unlike the API bases, this default is the site root without the openapi segment.
        if (TextUtils.isEmpty(APP.getCurrentActivity.webUrl)) {
            return "https://www.chatservice.example/";
        } else {
            return APP.getCurrentActivity.webUrl;
        }
    }

    public static String getOpenIndexUrl() {
        refreshParams(false);
        return getOpenApiUrl() + "index.php?language=" + language + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&";
    }

    public static String getSecondaryApiUrl() {
        if (TextUtils.isEmpty(APP.getCurrentActivity.secondaryApiUrl)) {
            return "https://www.chatservice.example/openapi/";
        } else {
            return APP.getCurrentActivity.secondaryApiUrl;
        }
    }

    public static String getLinkIndexUrl() {
        refreshParams(false);
        return getLinkApiUrl() + "index.php?language=" + language + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&";
    }

    public static String getSecondaryIndexUrl() {
        refreshParams(false);
        return getSecondaryApiUrl() + "index.php?language=" + language + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&";
    }

    public static String getTokenIndexUrl() {
        refreshParams(false);
        // Unlike the other token URLs, this one also adds wxid, filled from APP.setLanguage as it
        // stands.
        return getIndexUrl() + "token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&wxid=" + APP.setLanguage + "&";
    }

    public static String getIndexUrl() {
        refreshParams(false);
        return getBaseUrl() + "index.php?language=" + language + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&";
    }

    public static String getAgreementUrl() {
        if (TextUtils.isEmpty(language)) {
            language = APP.getInstance().getLanguage();
        }
        return getOpenApiUrl() + "agreement.php?language=" + language;
    }

    public static String getServiceTermsUrl() {
        if (TextUtils.isEmpty(language)) {
            language = APP.getInstance().getLanguage();
        }
        return getOpenApiUrl() + "service_terms.php?language=" + language;
    }

    public static String getVipUrl() {
        refreshParams(false);
        // This is built on getBaseUrl and not on an index URL, so every query parameter is written
        // out here, starting with system=android.
        return getBaseUrl() + "vip.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&wxid=" + APP.setLanguage + "&";
    }

    public static String getDefaultTokenUrl() {
        refreshParams(false);
        return getDefaultIndexUrl() + "token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&";
    }

    public static String getProductOfficerUrl() {
        refreshParams(false);
        return getBaseUrl() + "product_officer.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&wxid=" + APP.setLanguage + "&";
    }

    public static String getDefaultIndexUrl() {
        refreshParams(false);
        return getDefaultApiUrl() + "index.php?language=" + language + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&";
    }

    public static String getAboutUsUrl() {
        if (TextUtils.isEmpty(language)) {
            language = APP.getInstance().getLanguage();
        }
        return getOpenApiUrl() + "aboutus.php?language=" + language;
    }

    public static String getBaseUrl() {
        if (TextUtils.isEmpty(APP.getCurrentActivity.baseUrl)) {
            String channelName = APP.channelName;
            // Only the channel GooglePlay, compared without regard to case, selects the overseas
            // host. APP.channelName must be non-null when no baseUrl is configured, because
            // equalsIgnoreCase is called on it.
            if (!channelName.equalsIgnoreCase("GooglePlay")) {
                return "https://www.chatservice.example/openapi/";
            } else {
                return "https://overseas.chatservice.example/openapi/";
            }
        } else {
            // A configured baseUrl overrides the channel-based choice entirely.
            return APP.getCurrentActivity.baseUrl;
        }
    }

    public static String getCaptchaUrl() {
        refreshParams(false);
        // The captcha page sits on the web root, not under openapi, yet it carries the full
        // session query.
        return getWebUrl() + "captcha.php?language=" + language + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&";
    }

    public static String getWebTokenUrl() {
        refreshParams(false);
        return getOpenIndexUrl() + "token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&";
    }

    public static String getCastScreenUrl() {
        refreshParams(false);
        return getOpenApiUrl() + "cast_screen.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&";
    }

    public static String getIncomeListUrl() {
        refreshParams(false);
        return getBaseUrl() + "income_list.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&wxid=" + APP.setLanguage + "&";
    }

    public static String getMeetingVipUrl() {
        refreshParams(false);
        return getBaseUrl() + "meeting_vip.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&wxid=" + APP.setLanguage + "&";
    }

    public static String getSessionIndexUrl() {
        refreshParams(false);
        // The token comes first in this query, but the parameter set matches the other session
        // index URLs.
        return getMainApiUrl() + "index.php?token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&language=" + language + "&channel=" + APP.channelName + "&";
    }

    public static String getMainApiUrl() {
        if (TextUtils.isEmpty(APP.getCurrentActivity.mainApiUrl)) {
            return "https://www.chatservice.example/openapi/";
        } else {
            return APP.getCurrentActivity.mainApiUrl;
        }
    }

    public static String getBankCardUrl() {
        refreshParams(false);
        return getBaseUrl() + "bank_card.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&wxid=" + APP.setLanguage + "&";
    }

    public static String getCardUrl() {
        refreshParams(false);
        return getBaseUrl() + "card.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&wxid=" + APP.setLanguage + "&";
    }

    public static String getFlagUrl(String areaCode) {
        if (TextUtils.isEmpty(APP.getCurrentActivity.flagBaseUrl)) {
            // Example: areaCode "86" gives ".../flag3/86.png"; the code is appended without any
            // checks.
            return "https://pic.chatservice.example/flag3/" + areaCode + ".png";
        } else {
            return APP.getCurrentActivity.flagBaseUrl + areaCode + ".png";
        }
    }

    public static String getFaceUrl(String faceName) {
        // The part before the first "_" names the directory: "smile_01.png" maps to
        // "smile/smile_01.png". A name without "_" uses the whole name as the directory.
        String[] split = faceName.split("_");
        String faceBaseUrl = APP.getCurrentActivity.faceBaseUrl;
        if (TextUtils.isEmpty(faceBaseUrl)) {
            return "https://pic.chatservice.example/face/" + split[0] + "/" + faceName;
        } else {
            return faceBaseUrl + split[0] + "/" + faceName;
        }
    }

    public static String getHeadsetDetailUrl() {
        refreshParams(false);
        return getBaseUrl() + "headset_detail.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&wxid=" + APP.setLanguage + "&";
    }

    public static String getFileUploadUrl() {
        refreshParams(false);
        String fileUrl = APP.getCurrentActivity.fileUploadUrl;
        // The query starts with "?", so a configured upload URL must not already contain a query
        // string.
        if (TextUtils.isEmpty(fileUrl)) {
            fileUrl = "https://file.chatservice.example/upload";
        }
        return fileUrl + "?token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&";
    }

    public static String getAvatarUploadUrl() {
        refreshParams(false);
        String avatarUrl = APP.getCurrentActivity.avatarUploadUrl;
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = "https://upavatar.chatservice.example/upload";
        }
        return avatarUrl + "?token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&";
    }

    public static String getChatFileUploadUrl() {
        refreshParams(false);
        String chatFileUrl = APP.getCurrentActivity.chatFileUploadUrl;
        if (TextUtils.isEmpty(chatFileUrl)) {
            chatFileUrl = "https://chatfile.chatservice.example/upload";
        }
        return chatFileUrl + "?token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&";
    }

    public static String getCashOutUrl() {
        refreshParams(false);
        return getBaseUrl() + "cash_out.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&version=" + APP.appVersion + "&channel=" + APP.channelName + "&";
    }

    public static String getDeleteAccountUrl() {
        if (TextUtils.isEmpty(language)) {
            language = APP.getInstance().getLanguage();
        }
        return getOpenApiUrl() + "delete_account.php" + "?language=" + language;
    }

    public static String getRedirectUrl(String targetUrl) {
        String encodedUrl;
        try {
            // Example: "a b&c" encodes to "a+b%26c", so the target survives as a single url
            // parameter of goto.php.
            String encoded = URLEncoder.encode(targetUrl, "UTF-8");
            if (encoded != null) {
                encodedUrl = getWebUrl() + "goto.php?url=" + encoded;
            } else {
                encodedUrl = targetUrl;
            }
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 encoding fails, the raw target is returned without the goto.php wrapper.
            encodedUrl = targetUrl;
        }
        return encodedUrl;
    }

    public static String getAvatarUrl(String customer) {
        refreshParams(false);
        // Empty input returns "" before any substring runs. The padding below guarantees at least
        // six characters for any non-empty id.
        if (TextUtils.isEmpty(customer)) {
            return "";
        }
        // The zero-padded id's last six digits form two directory levels
        String hs = "000000" + customer;
        // Example: "12345" pads to "00000012345" with length 11, so a = "012" and b = "345",
        // giving ".../012/345/12345_150x150.jpg".
        int len = hs.length();
        String a = hs.substring(len - 6, len - 3);
        String b = hs.substring(len - 3, len);
        String ts = "";
        // refreshParams ran first, so customerId is loaded; only the signed-in user's own avatar
        // gets the "?t=" suffix from getAvatarTime.
        if (customer.equalsIgnoreCase(customerId)) {
            ts = "?t=" + APP.getCurrentActivity.getAvatarTime();
        }
        String avatarUrl = APP.getCurrentActivity.avatarBaseUrl;
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = "https://avatar.chatservice.example/avatar/" + a + "/" + b + "/" + customer + "_150x150" + ".jpg" + ts;
        } else {
            // A "%s" in the configured base is replaced by the id's first character; substring(0,
            // 1) is valid because empty ids returned earlier.
            avatarUrl = avatarUrl.replace("%s", customer.substring(0, 1)) + a + "/" + b + "/" + customer + "_150x150" + ".jpg" + ts;
        }
        return avatarUrl;
    }

    public static String getAvatarUrlBySize(String customerId, String sizeText) {
        refreshParams(false);
        if (TextUtils.isEmpty(customerId)) {
            return "";
        }
        // The zero-padded id's last six digits form two directory levels
        String hs = "000000" + customerId;
        int len = hs.length();
        String a = hs.substring(len - 6, len - 3);
        String b = hs.substring(len - 3, len);
        String ts = "";
        // The parameter shadows the static field, so the signed-in id has to be read as
        // ApiUrls.customerId here.
        if (customerId.equalsIgnoreCase(ApiUrls.customerId)) {
            ts = "?t=" + APP.getCurrentActivity.getAvatarTime();
        }
        String avatarUrl = APP.getCurrentActivity.avatarBaseUrl;
        if (TextUtils.isEmpty(avatarUrl)) {
            // sizeText replaces the fixed "150x150" used by getAvatarUrl; the path layout is
            // otherwise identical.
            avatarUrl = "https://avatar.chatservice.example/avatar/" + a + "/" + b + "/" + customerId + "_" + sizeText + ".jpg" + ts;
        } else {
            avatarUrl = avatarUrl.replace("%s", customerId.substring(0, 1)) + a + "/" + b + "/" + customerId + "_" + sizeText + ".jpg" + ts;
        }
        return avatarUrl;
    }

    // Converted size of 70dp, capped at 150
    public static int getIconSize() {
        int r = 0;
        // Example: a converted value of 210 returns 150, while 140 returns 140 unchanged.
        int headSiz = ScreenUtils.dpToPx(70.0F);
        if (headSiz > 150) {
            r = 150;
        } else {
            r = headSiz;
        }
        return r;
    }

    public static void refreshParams(boolean force) {
        // Without force, a field is loaded only while it is null or empty, so a value set once
        // stays in place. Passing true re-reads all four fields, for example after the token or
        // language changes.
        if (force || TextUtils.isEmpty(customerId)) {
            customerId = APP.getInstance().getCustomerId();
        }
        if (force || TextUtils.isEmpty(displayId)) {
            displayId = APP.getInstance().getCustDisplayId();
        }
        if (force || TextUtils.isEmpty(token)) {
            token = APP.getInstance().getToken();
        }
        if (force || TextUtils.isEmpty(language)) {
            language = APP.getInstance().getLanguage();
        }
    }

    // Pages of the other versions' screens (moment share, promotion, certification, withdrawal).

    /** Public page of one moment, shared by the user with this display id. */
    public static String getMomentShareUrl(String sharerDisplayId, String infoKey) {
        // Neither session values nor language are added; the URL is built only from the two
        // arguments.
        return getOpenApiUrl() + "share_moment.php?display_id=" + sharerDisplayId + "&info_key=" + infoKey;
    }

    /** The signed-in user's page for promoting one of their moments. */
    public static String getPromoteUrl(String infoId) {
        refreshParams(false);
        // info_id is placed after the session values, and the trailing "&" leaves room for more
        // parameters.
        return getBaseUrl() + "promote.php?system=android&language=" + language + "&token=" + token + "&cust_id=" + customerId + "&display_id=" + displayId + "&info_id=" + infoId + "&";
    }

    public static String getCertificationTipUrl() {
        if (TextUtils.isEmpty(language)) {
            language = APP.getInstance().getLanguage();
        }
        return getOpenApiUrl() + "certification_tip.php?language=" + language;
    }

    public static String getWithdrawProtocolUrl() {
        if (TextUtils.isEmpty(language)) {
            language = APP.getInstance().getLanguage();
        }
        return getOpenApiUrl() + "withdraw_protocol.php?language=" + language;
    }

}
