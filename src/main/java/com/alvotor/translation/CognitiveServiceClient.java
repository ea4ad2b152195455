/*
 * Runs recognition and translation for one image file. submitOcr posts the file to a vision read
 * endpoint, takes the Operation-Location header as a result URL and passes it to pollOcrResult.
 * OcrCallback then parses the text from that result and calls translate. Each stage has its own
 * retry count: a failed attempt calls the method again with one fewer, and at zero the listener
 * gets null lines or TranslationListener.fail is called. configure must run before submitOcr,
 * because the endpoint choice reads region, and targetLanguage from setLanguages is read when
 * translation starts.
 */
package com.alvotor.translation;

import android.text.TextUtils;

import aw.Call;
import aw.Callback;
import aw.ForgotCodeRequest;
import aw.MediaType;
import aw.RegisterCodeRequest;
import aw.RequestBody;
import app.util.ScreenUtils;
import aw.VerifyForgotCodeRequest;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CognitiveServiceClient {
    /**
     * Sent as the Ocp-Apim-Subscription-Key header on both upload and polling requests.
     */
    public String visionKey;
    /**
     * Used as the first label of the read endpoint's host name.
     */
    public String visionRegion;
    /**
     * Subscription key used only by the translate request.
     */
    public String translatorKey;

    public String sourceLanguage;
    /**
     * Read by OcrCallback as the translation target.
     */
    public String targetLanguage;

    /**
     * Compared case-insensitively with "china_mainland" to choose the .cn host over the .com one;
     * it must be non-null before submitOcr.
     */
    public String region;
    /**
     * Receives each image's final result; every notification checks it for null first, so leaving
     * it unset drops results.
     */
    public RecognitionListener listener;

    /**
     * For each translate chain, exactly one call is made: onResult with the submitted text and its
     * translation, or fail when attempts run out or the response is unusable.
     */
    public interface TranslationListener {
        void onResult(String sourceText, String targetText);
        void fail();
    }

    public void configure(
            String visionRegion,
            String visionKey,
            String translatorKey,
            String region,
            RecognitionListener listener) {
        this.visionRegion = visionRegion;
        this.visionKey = visionKey;
        this.translatorKey = translatorKey;
        this.region = region;
        this.listener = listener;
    }

    public void setLanguages(String sourceLanguage, String targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public void submitOcr(int retries, final int id, final String path) {
        // When no upload attempts remain, null lines are reported without sending a request.
        if (retries <= 0) {
            RecognitionListener listener = this.listener;
            if (listener != null) {
                listener.onRecognized(id, path, null);
            }
            return;
        }
        final ScreenUtils headers = new ScreenUtils.Builder()
                .add("Ocp-Apim-Subscription-Key", visionKey)
                .add("Content-Type", "application/json")
                .build();

        String urlString;
        // Example: region "CHINA_MAINLAND" also matches and selects the .cn host; any other value
        // selects .com.
        if (region.equalsIgnoreCase("china_mainland")) {
            urlString = "https://" + this.visionRegion + ".cognitiveservices.azure.cn/vision/v3.2/read/analyze";
        } else {
            urlString = "https://" + this.visionRegion + ".cognitiveservices.azure.com/vision/v3.2/read/analyze";
        }

        // A missing file is reported at once as null lines and uses no attempts.
        File file = new File(path);
        if (!file.exists()) {
            if (listener != null)
                listener.onRecognized(id, path, null);
            return;
        }

        RequestBody body = RequestBody.create(file, MediaType.parse("application/octet-stream"));
        final RegisterCodeRequest request = new RegisterCodeRequest.Builder()
                .url(urlString)
                .headers(headers)
                .post(body)
                .build();
        // Write timeout is 20 s here, against 5 s for polling and translating; connect and read
        // stay at 5 s.
        final ForgotCodeRequest.Builder builder = new ForgotCodeRequest.Builder();
        builder
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(20000L, TimeUnit.MILLISECONDS);
        builder
                .proxy(Proxy.NO_PROXY)
                .build()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure repeats the whole upload with one attempt fewer.
                        submitOcr(retries - 1, id, path);
                    }

                    @Override
                    public void onResponse(Call call, VerifyForgotCodeRequest response) {
                        if (response == null) {
                            submitOcr(retries - 1, id, path);
                            return;
                        }
                        // Headers are kept in a local before the response is closed; the body is
                        // never read here.
                        final ScreenUtils headers = response.headers();
                        response.close();
                        if (headers == null || headers.size() == 0) {
                            submitOcr(retries - 1, id, path);
                            return;
                        }
                        // Operation-Location gives the URL to poll; a missing or empty value
                        // counts as a failed upload attempt.
                        String operationLocation = headers.get("Operation-Location");
                        if (TextUtils.isEmpty(operationLocation)) {
                            submitOcr(retries - 1, id, path);
                            return;
                        }
                        // Polling starts with its own budget of 3 attempts, independent of the
                        // upload attempts left.
                        CognitiveServiceClient.pollWithRetry(CognitiveServiceClient.this, 3, id, path, operationLocation);
                    }
                });
    }

    /**
     * Forwards to pollOcrResult; OcrCallback uses it to retry with retries - 1.
     */
    public static void pollWithRetry(
            final CognitiveServiceClient client,
            final int retries,
            final int id,
            final String path,
            final String url) {
        client.pollOcrResult(retries, id, path, url);
    }

    public final void pollOcrResult(
            final int retries,
            final int id,
            final String path,
            final String url) {
        // With polling attempts used up, the image is reported with null lines.
        if (retries <= 0) {
            RecognitionListener listener = this.listener;
            if (listener != null) {
                listener.onRecognized(id, path, null);
            }
            return;
        }
        ScreenUtils headers = new ScreenUtils.Builder()
                .add("Ocp-Apim-Subscription-Key", visionKey)
                .add("Content-Type", "application/json")
                .build();

        // This request has no post body and fetches the result at url with the same key header.
        RegisterCodeRequest request = new RegisterCodeRequest.Builder()
                .url(url)
                .headers(headers)
                .build();

        ForgotCodeRequest.Builder builder = new ForgotCodeRequest.Builder();
        builder
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(5000L, TimeUnit.MILLISECONDS);
        builder
                .proxy(Proxy.NO_PROXY)
                .build()
                .newCall(request)
                .enqueue(new OcrCallback(this, retries, id, path, url));
    }

    /**
     * Forwards to translate; used by OcrCallback to start translation and by the failure callback
     * below to retry.
     */
    public static void translateWithRetry(
            final CognitiveServiceClient client,
            final int retries,
            final String targetLanguage,
            final String text,
            final TranslationListener listener) {
        client.translate(retries, targetLanguage, text, listener);
    }

    public final void translate(
            final int retries,
            final String targetLanguage,
            final String text,
            final TranslationListener listener
    ) {
        // listener is called directly here and on every path below, so it must be non-null.
        if (retries <= 0) {
            listener.fail();
            return;
        }
        // The body is a one-element array: text "Hello\nWorld\n" becomes
        // [{"text":"Hello\nWorld\n"}], so all recognized lines go in one request.
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            object.put("text", text);
            array.put(object);
        } catch (JSONException e) {
            listener.fail();
            return;
        }
        final String data = array.toString();
        if (TextUtils.isEmpty(data)) {
            listener.fail();
            return;
        }
        ScreenUtils headers = new ScreenUtils.Builder()
                .add("Ocp-Apim-Subscription-Key", translatorKey)
                .add("Content-Type", "application/json")
                .add("Content-Length", "" + data.length())
                .build();
        RequestBody body = RequestBody.create(data, MediaType.parse("application/json;charset=utf-8"));
        // The target language is passed in the to query parameter; no source language is sent.
        RegisterCodeRequest request = new RegisterCodeRequest.Builder()
                .url("https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&to=" + targetLanguage)
                .headers(headers)
                .post(body)
                .build();
        ForgotCodeRequest.Builder builder = new ForgotCodeRequest.Builder();
        builder
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(5000L, TimeUnit.MILLISECONDS);
        builder
                .proxy(Proxy.NO_PROXY)
                .build()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Only transport failures retry; any problem with a received response
                        // calls fail without another attempt.
                        translateWithRetry(CognitiveServiceClient.this, retries - 1, targetLanguage, text, listener);
                    }

                    @Override
                    public void onResponse(Call call, VerifyForgotCodeRequest response) {
                        try {
                            // A body that is not a JSON array, such as an error object, makes the
                            // JSONArray constructor throw and ends in fail through the catch
                            // below.
                            String resJson = response.body().string();
                            JSONArray resultArr = new JSONArray(resJson);
                            if (resultArr.length() == 0) {
                                listener.fail();
                                return;
                            }

                            // Only the first result's first translation is used, matching the
                            // single text element sent.
                            JSONObject firstResult = resultArr.optJSONObject(0);
                            if (firstResult == null) {
                                listener.fail();
                                return;
                            }

                            JSONArray translationsArr = firstResult.optJSONArray("translations");
                            if (translationsArr == null || translationsArr.length() == 0) {
                                listener.fail();
                                return;
                            }

                            JSONObject firstTranslation = translationsArr.optJSONObject(0);
                            if (firstTranslation == null) {
                                listener.fail();
                                return;
                            }

                            String resultText = firstTranslation.optString("text");
                            if (TextUtils.isEmpty(resultText)) {
                                listener.fail();
                                return;
                            }

                            // Returns the original text together with the translation, which the
                            // caller splits back into lines.
                            listener.onResult(text, resultText);
                        } catch (Exception e) {
                            listener.fail();
                        }
                    }
                });
    }
}
