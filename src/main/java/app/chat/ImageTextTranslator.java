/*
 * Reads text from an image file with the Azure Read OCR service, translates it, and reports
 * per-line TextBlocks through an OcrResultListener. configure and setLanguages must run first.
 * startOcr uploads the file asynchronously, and ReadPollCallback takes the Operation-Location
 * header from the reply. On a pool thread, pollReadResult then fetches and parses the lines,
 * translateText sends all line texts as one newline-joined string, and TranslationCallbackImpl
 * splits the translation back onto the blocks by index. Each stage retries network-level failures
 * by lowering a counter, and results are reported with the requestId and imagePath fields set by
 * the latest startOcr call.
 */
package app.chat;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.zendatec.sweetalk.activity.APP;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageTextTranslator {
    public String fromLang;
    /**
     * Read without a null check once OCR lines arrive, so setLanguages must have set it by then.
     */
    public String toLang;

    /**
     * Either a resource name, expanded into a cognitiveservices host, or a host:port; it is
     * dereferenced without a check by both startOcr and translateText, so it must be non-null.
     */
    public String endpoint;
    public String visionKey; // 图片文字识别
    public String translateKey; // 文字翻译
    /**
     * Only consulted when endpoint has no colon, but then it must be non-null.
     */
    public String region;
    /**
     * May be null; each report checks it before calling.
     */
    public OcrResultListener listener;

    /**
     * Overwritten by every startOcr call, retries included, and read back whenever a result or
     * failure is reported.
     */
    public int requestId;
    public String imagePath;

    public ImageTextTranslator() {

    }

    public void configure(String endpoint, String visionKey, String translateKey, String region, OcrResultListener listener) {
        this.endpoint = endpoint;
        this.visionKey = visionKey;
        this.translateKey = translateKey;
        this.region = region;
        this.listener = listener;
    }

    public void setLanguages(String fromLang, String toLang) {
        this.fromLang = fromLang;
        this.toLang = toLang;
    }

    /**
     * retries counts the attempts left: startOcr(3, ...) allows the first upload plus two
     * re-uploads after network failures or replies lacking Operation-Location. At 0 it reports
     * onReadFailed instead of sending.
     */
    public void startOcr(int retries, int requestId, String imagePath) {
        this.requestId = requestId;
        this.imagePath = imagePath;
        if (retries <= 0) {
            if (listener != null) {
                listener.onReadFailed(requestId, imagePath);
            }
            return;
        }
        Headers headers = new Headers.Builder()
                .add("Ocp-Apim-Subscription-Key", visionKey)
                .add("Content-Type", "application/octet-stream")
                .build();
        String url;
        // "china_mainland" selects the azure.cn host; every other region value uses azure.com. An
        // endpoint given as host:port is a self-hosted (container) service on plain http.
        if (endpoint.contains(":")) {
            url = "http://" + endpoint + "/vision/v3.2/read/analyze?features=read";
        } else if (region.equalsIgnoreCase("china_mainland")) {
            url = "https://" + endpoint + ".cognitiveservices.azure.cn/vision/v3.2/read/analyze?features=read";
        } else {
            url = "https://" + endpoint + ".cognitiveservices.azure.com/vision/v3.2/read/analyze?features=read";
        }
        // A missing file is reported as onReadResult with null blocks, not as onReadFailed, and
        // uses up no retry.
        File file = new File(imagePath);
        if (!file.exists()) {
            if (listener != null) {
                listener.onReadResult(requestId, imagePath, null);
            }
            return;
        }
        MediaType mediaType = MediaType.get("application/octet-stream");
        RequestBody body = RequestBody.create(mediaType, file);
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .post(body)
                .build();
        // Writes get 20 seconds because the request body is the whole image; connects and reads
        // get 5.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .writeTimeout(20000, TimeUnit.MILLISECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        // The callback carries this attempt's retries so a failure can call startOcr again with
        // one fewer.
        client.newCall(request).enqueue(new ReadPollCallback(this, retries, requestId, imagePath));
    }

    /**
     * Blocks its thread with synchronous calls and sleeps, so it runs on a pool thread. It returns
     * null only when retries run out. Once any response arrives the result is a list: it stays
     * empty when the body fails to parse, the status is failed, or analyzeResult or readResults is
     * missing. Otherwise it holds one TextBlock per accepted line. Statuses running and notStarted
     * are polled once per second for as long as the service reports them.
     */
    public final ArrayList<TextBlock> pollReadResult(int retries, String url) {
        ArrayList<TextBlock> textBlocks = null;
        while(true) {
            if (retries <= 0) {
                textBlocks = null;
                break;
            }
            Headers headers = new Headers.Builder()
                    .add("Ocp-Apim-Subscription-Key", visionKey)
                    .add("Content-Type", "application/json")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .headers(headers)
                    .build();
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .writeTimeout(5000, TimeUnit.MILLISECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .build();
            Response response;
            try {
                // An IOException uses up a retry and polls again at once, with no delay.
                response = client.newCall(request).execute();
            } catch (IOException e) {
                retries -= 1;
                continue;
            }
            if (response == null) {
                retries -= 1;
                continue;
            }
            ArrayList<TextBlock> outTextBlocks = new ArrayList<TextBlock>();
            // From here textBlocks points at the output list, so every later break returns a list,
            // possibly empty, instead of null.
            textBlocks = outTextBlocks;
            String jsStr;
            String jsStatus;
            JSONObject jsonObject;
            try {
                jsStr = response.body().string();
                jsonObject = new JSONObject(jsStr);
                jsStatus = jsonObject.optString("status");
            } catch (Exception e) {
                break;
            }
            // An empty status uses up a retry and polls again immediately.
            if (TextUtils.isEmpty(jsStatus)) {
                retries -= 1;
            } else if (jsStatus.equalsIgnoreCase("failed")) {
                break;
            } else if (jsStatus.equalsIgnoreCase("running") || jsStatus.equalsIgnoreCase("notStarted")) {
                // still being analyzed: poll again without using up a retry
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                // Any other status, normally succeeded, is parsed once, and the break after the
                // page loop ends polling.
                JSONObject analyzeResult = jsonObject.optJSONObject("analyzeResult");
                if (analyzeResult == null) {
                    break;
                }
                JSONArray readResults = analyzeResult.optJSONArray("readResults");
                if (readResults == null) {
                    break;
                }

                int readResultCount = readResults.length();
                // Each readResults entry is a page with its own angle, width and height, which
                // every TextBlock built from it records.
                for (int i = 0; i < readResultCount; ++i) {
                    JSONObject obj = readResults.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }
                    double angle = obj.optDouble("angle", 0);
                    int width = obj.optInt("width",0);
                    int height = obj.optInt("height",0);
                    JSONArray lines = obj.optJSONArray("lines");
                    if (lines == null || lines.length() == 0) {
                        continue;
                    }
                    for (int li = 0, lineCount = lines.length(); li < lineCount; ++li) {
                        JSONObject line = lines.optJSONObject(li);
                        if (line == null) {
                            continue;
                        }
                        JSONArray boundingBox = line.optJSONArray("boundingBox");
                        // A line needs an eight-value boundingBox (four corner points), non-empty
                        // text, a style confidence and a words array; a line missing any of these
                        // is dropped.
                        if (boundingBox == null || boundingBox.length() < 8) {
                            continue;
                        }
                        String text = line.optString("text");
                        if (TextUtils.isEmpty(text)) {
                            continue;
                        }
                        JSONObject appearance = line.optJSONObject("appearance");
                        if (appearance == null) {
                            continue;
                        }
                        JSONObject style = appearance.optJSONObject("style");
                        if (style == null) {
                            continue;
                        }
                        // A missing confidence gives NaN, which does not satisfy the < 0.6 test,
                        // so that line is kept with NaN confidence; a value of 0.55 drops the
                        // line.
                        double styleConfidence = style.optDouble("confidence");
                        if (styleConfidence < 0.6) {
                            continue;
                        }

                        JSONArray words = line.optJSONArray("words");
                        if (words == null) {
                            continue;
                        }

                        // The edge from point 1 to point 2 gives the line's direction. Example:
                        // dx=80 and dy=60 give radius 100, sin 0.6 and cos 0.8.
                        int x1 = boundingBox.optInt(0);
                        int y1 = boundingBox.optInt(1);
                        int x2 = boundingBox.optInt(2);
                        int y2 = boundingBox.optInt(3);
                        int x3 = boundingBox.optInt(4);
                        int y3 = boundingBox.optInt(5);
                        int x4 = boundingBox.optInt(6);
                        int y4 = boundingBox.optInt(7);
                        int dx = x2 - x1;
                        int dy = y2 - y1;
                        double radius = Math.sqrt(dx * dx + dy * dy);
                        // A zero-length first edge would make sin and cos divide by zero, so such
                        // a line is skipped.
                        if (radius == 0) {
                            continue;
                        }
                        double sin = dy / radius;
                        double cos = dx / radius;
                        int by = 0;
                        int bx = 0;
                        ArrayList<Integer> wordWidths = new ArrayList<>();
                        // Each word's size is measured across the text: near 0 or 180 degrees it
                        // is the vertical span of the word's point 1 to point 4 edge, and near ±90
                        // the horizontal span. Otherwise it is that vertical span divided by the
                        // line's cos.
                        for (int wi = 0, wordCount = words.length(); wi < wordCount; ++wi) {
                            JSONObject word = words.optJSONObject(wi);
                            if (word == null) {
                                continue;
                            }
                            JSONArray wordBox = word.optJSONArray("boundingBox");
                            if (wordBox == null || wordBox.length() < 8) {
                                continue;
                            }
                            int wx1 = wordBox.optInt(0);
                            int wy1 = wordBox.optInt(1);
                            int wx2 = wordBox.optInt(2);
                            int wy2 = wordBox.optInt(3);
                            int wx3 = wordBox.optInt(4);
                            int wy3 = wordBox.optInt(5);
                            int wx4 = wordBox.optInt(6);
                            int wy4 = wordBox.optInt(7);
                            if (angle == 0 || angle == 180 || angle == -180) {
                                bx = Math.abs(wy4 - wy1);
                            } else if (angle == 90 || angle == -90) {
                                bx = Math.abs(wx4 - wx1);
                            } else if ((angle > 80 && angle < 100) || (angle < -80 && angle > -100)) {
                                bx = Math.abs(wx4 - wx1);
                            } else {
                                by = (int) Math.abs((wy4 - wy1) / cos);
                                bx = by;
                            }
                            wordWidths.add(bx);
                        }
                        // Integer average of the word sizes: 20, 22 and 25 give 67/3 = 22. A line
                        // with no usable words averages 0 and is skipped.
                        int wordAvgWidth = 0;
                        int wordCount = wordWidths.size();
                        if (wordCount > 0) {
                            int wordTotalWidth = 0;
                            for (Integer w: wordWidths) {
                                wordTotalWidth += w;
                            }
                            wordAvgWidth = wordTotalWidth / wordCount;
                        }

                        if (wordAvgWidth <= 0) {
                            continue;
                        }
                        // x is the line's extent across the text (stored as lineHeight) and y its
                        // extent along it (lineWidth). At 0 or 180 degrees, or within 10 degrees
                        // of them, these are the vertical span of the point 1 to point 4 edge and
                        // |dx|. Near ±90 they are the horizontal span and |dy|. Otherwise both are
                        // rescaled by cos and sin. Example: angle 0 with box
                        // 10,20,110,20,110,50,10,50 gives x=30 and y=100. Angle 37 with dx=80,
                        // dy=60 and y4-y1=24 gives y=60/0.6=100 and x=24/0.8=30.
                        int x,y;
                        if (angle == 0 || angle == 180 || angle == -180) {
                            x = Math.abs(y4 - y1);
                            y = Math.abs(dx);
                        } else if (angle == 90 || angle == -90) {
                            x = Math.abs(x4 - x1);
                            y = Math.abs(dy);
                        } else if ((angle > 80 && angle < 100) || (angle < -80 && angle > -100)) {
                            x = Math.abs(x4 - x1);
                            y = Math.abs(dy);
                        } else if ((angle > -10 && angle < 10) || (angle > -180 && angle < -170) || (angle > 170 && angle < 180)) {
                            x = Math.abs(y4 - y1);
                            y = Math.abs(dx);
                        } else {
                            x = (int) Math.abs((y4 - y1) / cos);
                            y = (int)Math.abs(dy / sin);
                        }
                        // A zero extent marks a degenerate box, and such lines are dropped.
                        if (y <= 0 || x <= 0) {
                            continue;
                        }

                        TextBlock textBlock = new TextBlock();
                        textBlock.pageHeight = height;
                        textBlock.pageWidth = width;
                        textBlock.angle = angle;

                        textBlock.lineHeight = x;
                        textBlock.lineWidth = y;
                        textBlock.wordSize = wordAvgWidth;
                        textBlock.confidence = styleConfidence;
                        textBlock.text = text;

                        textBlock.x1 = boundingBox.optInt(0);
                        textBlock.y1 = boundingBox.optInt(1);
                        textBlock.x2 = boundingBox.optInt(2);
                        textBlock.y2 = boundingBox.optInt(3);
                        textBlock.x3 = boundingBox.optInt(4);
                        textBlock.y3 = boundingBox.optInt(5);
                        textBlock.x4 = boundingBox.optInt(6);
                        textBlock.y4 = boundingBox.optInt(7);
                        textBlock.copyToDrawFields();

                        outTextBlocks.add(textBlock);
                    }
                }
                // Polling ends after one parse of a finished result, even if no line was accepted.
                break;
            }
        }
        return textBlocks;
    }

    /**
     * Sends one text to the Translator v3 translate call for target code to and answers on the
     * OkHttp callback thread. retries counts attempts: network failures recurse with one fewer,
     * and reaching 0 calls onEmpty. A malformed or empty reply calls fail at once, without
     * retrying.
     */
    public final void translateText(int retries, String to, String in, TranslationListener callback) {
        if (retries <= 0) {
            callback.onEmpty();
            return;
        }
        JSONObject js = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            js.put("text", in);
            array.put(js);
        } catch (JSONException e) {
            callback.fail();
            return;
        }
        // The body is a one-element JSON array holding an object whose text field is the whole
        // input, which for OCR is all lines joined by newlines.
        String s = array.toString();
        if (TextUtils.isEmpty(s)) {
            callback.fail();
            return;
        }
        Headers headers = new Headers.Builder()
                .add("Ocp-Apim-Subscription-Key", translateKey)
                .add("Content-Type", "application/json")
                .add("Content-Length", "" + s.length())
                .build();
        MediaType jsonType = MediaType.get("application/json;charset=utf-8");
        RequestBody body = RequestBody.create(jsonType, s);
        // A self-hosted (host:port) endpoint serves the translator too.
        String host = endpoint.contains(":") ? "http://" + endpoint : "https://api.cognitive.microsofttranslator.com";
        Request request = new Request.Builder()
                .url(host + "/translate?api-version=3.0&to=" + to)
                .headers(headers)
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .writeTimeout(5000, TimeUnit.MILLISECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Retries with the same arguments and one fewer attempt; after the last one,
                // onEmpty fires.
                translateText(retries - 1, to, in, callback);
            }

            // Only the first translation of the first array entry is used. An error body that is
            // not a JSON array throws, and the catch turns that into fail().
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsStr = response.body().string();
                    JSONArray root = new JSONArray(jsStr);
                    if (root.length() == 0) {
                        callback.fail();
                        return;
                    }
                    JSONObject r = root.optJSONObject(0);
                    if (r == null) {
                        callback.fail();
                        return;
                    }
                    JSONArray translations = r.optJSONArray("translations");
                    if (translations == null || translations.length() == 0) {
                        callback.fail();
                        return;
                    }
                    JSONObject transM = translations.optJSONObject(0);
                    if (transM == null) {
                        callback.fail();
                        return;
                    }
                    String outText = transM.optString("text");
                    if (TextUtils.isEmpty(outText)) {
                        callback.fail();
                        return;
                    }
                    // The original input is passed back alongside the translated text.
                    callback.onTranslated(in, outText);
                } catch (Exception e) {
                    callback.fail();
                }
            }
        });
    }

    /**
     * onTranslated reports a successful translation, fail a bad reply or an unbuildable body, and
     * onEmpty exhausted retries.
     */
    public interface TranslationListener {
        public void onTranslated(String text, String translatedText);
        public void fail();
        public void onEmpty();
    }

    /**
     * Handles the reply to the image upload, which names the result location in its
     * Operation-Location header. It keeps its attempt's retry count so each failure path restarts
     * startOcr with one fewer.
     */
    private class ReadPollCallback implements Callback {
        private final ImageTextTranslator translator;
        private final int retries;
        private final int requestId;
        private final String imagePath;
        private ReadPollCallback(final ImageTextTranslator inTranslator, final int inRetries, final int inRequestId, final String inImagePath) {
            this.translator = inTranslator;
            this.retries = inRetries;
            this.requestId = inRequestId;
            this.imagePath = inImagePath;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            startOcr(retries - 1, requestId, imagePath);
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (response == null) {
                startOcr(retries - 1, requestId, imagePath);
                return;
            }
            // Only headers are needed, so the body is closed first; the headers stay readable
            // after close.
            response.close();
            Headers headers = response.headers();
            // The HTTP status is not checked: a reply without Operation-Location, such as an
            // error, counts as a failed attempt and the image is uploaded again.
            if (headers == null || headers.size() == 0) {
                startOcr(retries - 1, requestId, imagePath);
                return;
            }
            String url = headers.get("Operation-Location");
            if (TextUtils.isEmpty(url)) {
                startOcr(retries - 1, requestId, imagePath);
                return;
            }
            final String operationUrl = url;
            // Polling blocks, so it moves to the shared thread pool. The one-second sleep gives
            // the service time before the first poll, which then gets three retries of its own.
            APP.threadPool.submit(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                ArrayList<TextBlock> textBlocks = pollReadResult(3, operationUrl);

                // null means polling ran out of retries. An empty list, from a parse failure, a
                // failed status or no accepted lines, reaches the else branch below and is
                // reported as onReadResult with null.
                if (textBlocks == null) {
                    if (translator.listener != null) {
                        translator.listener.onReadFailed(translator.requestId, translator.imagePath);
                    }
                    return;
                }

                // 构成新的字符串
                if (textBlocks.size() > 0) {
                    // All line texts go out in one request, newline-joined, so the translation can
                    // be split back by line.
                    int lineCount = textBlocks.size();
                    StringBuilder builder = new StringBuilder();
                    for (TextBlock textBlock : textBlocks) {
                        builder.append(textBlock.text).append("\n");
                    }
                    // Region-tagged codes are cut to the base language, so en-US becomes en, while
                    // zh-Hans and zh-Hant keep their script subtag.
                    String toLang = translator.toLang;
                    if (!toLang.equalsIgnoreCase("zh-Hans") && !toLang.equalsIgnoreCase("zh-Hant")) {
                        String[] segments = toLang.split("-");
                        toLang = segments[0];
                    }
                    // Translation gets three attempts, and its callback fills the blocks and
                    // reports them.
                    translateText(3, toLang, builder.toString(), new TranslationCallbackImpl(this, lineCount, textBlocks));
                } else {
                    if (listener != null) {
                        listener.onReadResult(translator.requestId, translator.imagePath, null);
                    }
                }
            });
        }

        /**
         * Maps the translated text back onto the blocks by position and reports through the outer
         * translator's listener with that translator's current requestId and imagePath.
         */
        private class TranslationCallbackImpl implements TranslationListener {
            final private ReadPollCallback readPollCallback;
            final private int lineCount;
            final private ArrayList<TextBlock> blocks;
            private TranslationCallbackImpl(final ReadPollCallback inCallback, final int inLineCount, final ArrayList<TextBlock> inTextBlocks) {
                readPollCallback = inCallback;
                lineCount = inLineCount;
                blocks = inTextBlocks;
            }
            @Override
            public void onTranslated(String text, String translatedText) {
                // Segment i goes to block i, and segments beyond lineCount are ignored. If fewer
                // lines come back, the remaining blocks keep whatever translatedText they had; for
                // example, three blocks and a two-line translation fill blocks 0 and 1 only.
                String[] segments = translatedText.replaceAll("\\\\s+n", "\n").split("\n");
                int segs = segments.length;
                for (int i = 0; i < segs; ++i) {
                    if (lineCount > i) {
                        TextBlock block = blocks.get(i);
                        block.translatedText = segments[i];
                    }
                }
                if (readPollCallback.translator.listener != null) {
                    readPollCallback.translator.listener.onReadResult(readPollCallback.translator.requestId, readPollCallback.translator.imagePath, blocks);
                }
            }

            /**
             * A bad translation reply is reported as onReadResult with null blocks, so the
             * recognised lines are not delivered.
             */
            @Override
            public void fail() {
                if (readPollCallback.translator.listener != null) {
                    readPollCallback.translator.listener.onReadResult(readPollCallback.translator.requestId, readPollCallback.translator.imagePath, null);
                }
            }

            /**
             * Exhausted translation retries are reported as a read failure.
             */
            @Override
            public void onEmpty() {
                if (readPollCallback.translator.listener != null) {
                    readPollCallback.translator.listener.onReadFailed(readPollCallback.translator.requestId, readPollCallback.translator.imagePath);
                }
            }
        }
    }
}
