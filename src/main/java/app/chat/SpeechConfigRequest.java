/*
 * Fetches speech configuration through ble.checkBLE on the video-token URL and turns the response
 * into public settings: recognition timing and confidence thresholds, volume limits, and a server
 * block with address, proxy and region keys. When the server block is flagged secure, several
 * string fields are passed through TextUtil.decodeCode. The resulting key, region and proxy values
 * are also copied into an AppConfig object. ready turns true only after a data object has been
 * parsed.
 */
package app.chat;

import app.config.ApiUrls;
import app.config.AppConfig;
import com.zendatec.sweetalk.activity.APP;
import app.download.ApiResponse;
import app.util.TextUtil;

import com.alvotor.json.JsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 语音配置
 */
public class SpeechConfigRequest extends ApiResponse {

    public boolean ready = false;

    public boolean isSelf = false;
    public boolean autoLanguage = false;
    public boolean security = false;

    public int gainFactor = 0;
    public int maxVolume = 0;
    public int minVolume = 0;
    public int stopVolume = 0;

    public int speechTimeout = 0;

    public int speechTimeoutVolume = 0;

    public int ttsTimeout = 0;

    public int typeId = 2;

    public int ttsIndex = 0;

    public double recognizingSecond = 1.5;

    public double pauseSecond = 1.5;

    public double handPauseSecond = 1.5;

    public double pauseMaxSecond = 3;

    public double confidence = 0.5;

    public double minConfidence = 0.6;

    public double likePercent = 0.8;

    public String topAuth = null;   // 授权信息

    public String ip;
    public String proxyServer;
    public String proxyUser;
    public String proxyPwd;

    public int port;
    public int proxyPort;

    // 授权信息
    public String auth;
    public String region;
    public String location;

    public String gregionKey;
    public String regionKey;


    public SpeechConfigRequest(String code, String name, String from) {
        try {

            // Only the name is URL-encoded; code and from are appended as given. UTF-8 is a
            // required Java charset, so the catch does not run.
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        StringBuilder param = new StringBuilder();
        param.append("method=ble.checkBLE&");
        param.append("code=").append(code).append("&");
        param.append("name=").append(name).append("&");
        param.append("from=").append(from);

        this.setTag(ApiUrls.getVideoTokenUrl() + param.toString());
    }


    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder dataJson = json.getJsonObject("data");
        if (dataJson != null) {

            // A type_id of zero is replaced by 2, the field's initial value.
            typeId = dataJson.getInt("type_id");
            if (typeId == 0)
                typeId = 2;

            // Flags arrive as integers, and any positive value counts as true.
            isSelf = dataJson.optInt("is_self", 0) > 0;
            autoLanguage = dataJson.optInt("is_auto_language", 0) > 0;

            gainFactor = dataJson.optInt("gain_factor", 0);
            maxVolume = dataJson.optInt("max_volume", 0);
            minVolume = dataJson.optInt("min_volume", 0);
            stopVolume = dataJson.optInt("stop_volume", 0);

            speechTimeout = dataJson.optInt("speech_network_timeout", 0);
            speechTimeoutVolume = dataJson.optInt("speech_network_timeout_volume", 0);
            ttsTimeout = dataJson.optInt("tts_network_timeout", 0);

            ttsIndex = dataJson.optInt("tts_index", 0);

            // Missing timing keys fall back to 1 here, not the 1.5 these fields start with, so a
            // parse changes them even when the keys are absent.
            recognizingSecond = dataJson.optDouble("recogniting_second", 1);
            pauseSecond = dataJson.optDouble("pause_second", 1);

            handPauseSecond = dataJson.optDouble("hand_pause_second", 1);

            // These fallbacks match the field initializers: 3, 0.5, 0.6 and 0.8.
            pauseMaxSecond = dataJson.optDouble("pause_max_second", 3);
            confidence = dataJson.optDouble("confidence", 0.5);
            minConfidence = dataJson.optDouble("min_confidence", 0.6);
            likePercent = dataJson.optDouble("like_percent", 0.8);

            // The data-level auth goes to topAuth; the server block's auth is kept separately in
            // auth.
            topAuth = dataJson.getString("auth");

            JsonBuilder serJson = dataJson.getJsonObject("server");
            if (serJson != null) {

                security = serJson.optInt("is_security", 0) > 0;

                // String settings fall back to empty text when absent, while both ports are read
                // with getInt and have no fallback value.
                ip = serJson.optString("ip", "");
                proxyServer = serJson.optString("proxy_server", "");
                proxyUser = serJson.optString("proxy_user", "");
                proxyPwd = serJson.optString("proxy_pwd", "");

                port = serJson.getInt("port");
                proxyPort = serJson.getInt("proxy_port");

                auth = serJson.optString("auth", "");
                region = serJson.optString("region", "");
                location = serJson.optString("location", "");

                gregionKey = serJson.optString("gregion_key", "");
                regionKey = serJson.optString("region_key", "");

                // 加密下发的字段需要解码
                if (security) {
                    // Only the region, both region keys and the three proxy strings are decoded;
                    // ip, auth and location are used as received.
                    region = TextUtil.decodeCode(region);
                    gregionKey = TextUtil.decodeCode(gregionKey);
                    regionKey = TextUtil.decodeCode(regionKey);

                    proxyServer = TextUtil.decodeCode(proxyServer);
                    proxyUser = TextUtil.decodeCode(proxyUser);
                    proxyPwd = TextUtil.decodeCode(proxyPwd);
                }
                // Kept for the screens that read the speech service from the settings.
                AppConfig config = APP.getCurrentActivity;
                // The values copied here are the decoded ones, so the config holds the same key,
                // region and proxy settings as this object; gregionKey is not copied, and nothing
                // is copied when the config is null.
                if (config != null) {
                    config.speechKey = regionKey;
                    config.speechRegion = region;
                    config.proxyHost = proxyServer;
                    config.proxyPort = proxyPort;
                    config.proxyUser = proxyUser;
                    config.proxyPassword = proxyPwd;
                }
            }

            // Set even when the server block is absent, so ready only means that a data object was
            // parsed.
            ready = true;
        }

    }
}
