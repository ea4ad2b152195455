/*
 * Checks that ApiUrls builds every address from the server setting applied through
 * applyServerConfig and from the saved login. It also checks that the built-in hosts answer when
 * no setting is applied. The first test points all keys at one local base and checks each getter's
 * prefix and query; the second sets only the channel name.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendatec.sweetalk.activity.APP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ApiUrls takes every address from the server setting that AppConfig keeps; the built-in hosts
 * are only the fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {

    @Test
    public void serverSettingPointsEveryAddressAtThatServer() {
        String base = "http://127.0.0.1:18080/";
        APP.getCurrentActivity.applyServerConfig("{\"api\":\"" + base + "openapi/\",\"web\":\"" + base + "\","
                + "\"upload\":\"" + base + "upload\",\"avatar_upload\":\"" + base + "upload\",\"chat_upload\":\"" + base + "upload\","
                + "\"avatar\":\"" + base + "avatar/\",\"flag\":\"" + base + "flag3/\",\"face\":\"" + base + "face/\"}");
        // Supplies the cust_id, display_id and token that appear in the query strings asserted
        // below.
        APP.getInstance().saveLoginInfo("1234567", "88001", "tok");

        assertTrue(ApiUrls.getTokenIndexUrl().startsWith(base + "openapi/index.php?"));
        assertTrue(ApiUrls.getTokenIndexUrl().contains("token=tok&cust_id=1234567&display_id=88001&"));
        assertTrue(ApiUrls.getWebTokenUrl().startsWith(base + "openapi/index.php?"));
        assertTrue(ApiUrls.getDefaultTokenUrl().startsWith(base + "openapi/index.php?"));
        assertTrue(ApiUrls.getCaptchaUrl().startsWith(base + "captcha.php?"));
        assertTrue(ApiUrls.getChatFileUploadUrl().startsWith(base + "upload?token=tok&"));
        assertEquals(base + "flag3/86.png", ApiUrls.getFlagUrl("86"));
        assertTrue(ApiUrls.getAvatarUrl("42").startsWith(base + "avatar/000/042/42_150x150.jpg"));
        // The application's base URL is expected to be the very same string as the token index
        // URL.
        assertEquals(ApiUrls.getTokenIndexUrl(), APP.getInstance().getBaseUrl());
    }

    @Test
    public void withoutServerSettingTheBuiltInHostsAnswer() {
        // The channel name picks which built-in host family answers; here it yields the overseas
        // API host.
        APP.channelName = "GooglePlay";
        assertEquals("https://overseas.chatservice.example/openapi/", ApiUrls.getBaseUrl());
        assertTrue(ApiUrls.getFileUploadUrl().startsWith("https://file.chatservice.example/upload?"));
    }
}
