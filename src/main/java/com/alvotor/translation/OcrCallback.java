/*
 * Handles one poll of the read result. Transport failures and null responses retry the poll with
 * one attempt fewer, while a received body is parsed once. A succeeded status is followed through
 * analyzeResult, readResults and each page's lines, and each usable line becomes a RecognizedLine
 * with its text, style confidence and eight bounding-box coordinates. The kept texts are joined
 * with newlines in list order and sent for translation with 3 attempts, and
 * TranslationResultHandler pairs the translated pieces back to the list by index.
 */
package com.alvotor.translation;

import android.text.TextUtils;

import aw.Call;
import aw.Callback;
import aw.VerifyForgotCodeRequest;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OcrCallback implements Callback {
    /**
     * These fields carry the poll parameters, so a retry can rebuild the same request and the
     * results reach the right image.
     */
    public final CognitiveServiceClient client;
    public final int retries;
    public final int id;
    public final String path;
    public final String url;

    public OcrCallback(
            final CognitiveServiceClient client, 
            final int retries,
            final int id,
            final String path,
            final String url) {
        this.client = client;
        this.retries = retries;
        this.id = id;
        this.path = path;
        this.url = url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        CognitiveServiceClient.pollWithRetry(client, retries - 1, id, path, url);
    }

    @Override
    public void onResponse(Call call, VerifyForgotCodeRequest response) {
        if (response == null) {
            CognitiveServiceClient.pollWithRetry(client, retries - 1, id, path, url);
            return;
        }
        try {
            String resJson = response.body().string();
            JSONObject obj = new JSONObject(resJson);
            String status = obj.optString("status");
            // Only a status equal to succeeded, ignoring case, continues; an empty or other status
            // reports null lines and does not poll again.
            if (TextUtils.isEmpty(status) || !status.equalsIgnoreCase("succeeded")) {
                RecognitionListener listener = client.listener;
                if (listener != null) {
                    listener.onRecognized(id, path, null);
                }
                return;
            }
            JSONObject analyzeResult = obj.optJSONObject("analyzeResult");
            if (analyzeResult == null) {
                RecognitionListener listener = client.listener;
                if (listener != null) {
                    listener.onRecognized(id, path, null);
                }
                return;
            }
            JSONArray readResults = analyzeResult.optJSONArray("readResults");
            if (readResults == null) {
                RecognitionListener listener = client.listener;
                if (listener != null) {
                    listener.onRecognized(id, path, null);
                }
                return;
            }
            StringBuilder sb = new StringBuilder();
            ArrayList lines = new ArrayList();
            for (int pageCount = readResults.length(), p = 0; p < pageCount; p++) {
                JSONObject readResult = readResults.optJSONObject(p);
                if (readResult != null) {
                    JSONArray linesArr = readResult.optJSONArray("lines");
                    // A page without a lines array leaves linesArr null, so this throws and the
                    // catch reports null lines for the whole image.
                    int lineCount = linesArr.length();
                    for (int k = 0; k < lineCount; k++) {
                        JSONObject line = linesArr.optJSONObject(k);
                        if (line != null) {
                            // A line is kept only with a bounding box, non-empty text and
                            // appearance.style; skipped lines add nothing to sb either, which
                            // keeps the joined text index-aligned with the list.
                            JSONArray box = line.optJSONArray("boundingBox");
                            if (box != null) {
                                String text = line.optString("text");
                                if (!TextUtils.isEmpty(text)) {
                                    JSONObject appearance = line.optJSONObject("appearance");
                                    if (appearance != null) {
                                        JSONObject style = appearance.optJSONObject("style");
                                        if (style != null) {
                                            // optDouble gives NaN when confidence is missing.
                                            double confidence = style.optDouble("confidence");
                                            RecognizedLine recognizedLine = new RecognizedLine();
                                            recognizedLine.confidence = confidence;
                                            recognizedLine.text = text;
                                            // The box is read as four corner points in x,y order;
                                            // optInt yields 0 for a missing entry and truncates
                                            // fractional values.
                                            recognizedLine.x1 = box.optInt(0);
                                            recognizedLine.y1 = box.optInt(1);
                                            recognizedLine.x2 = box.optInt(2);
                                            recognizedLine.y2 = box.optInt(3);
                                            recognizedLine.x3 = box.optInt(4);
                                            recognizedLine.y3 = box.optInt(5);
                                            recognizedLine.x4 = box.optInt(6);
                                            recognizedLine.y4 = box.optInt(7);
                                            lines.add(recognizedLine);
                                            // Example: kept lines Hello and World give
                                            // "Hello\nWorld\n", including the trailing newline.
                                            sb.append(text);
                                            sb.append("\n");
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
            // With no kept line, nothing is translated and the listener gets no call for this
            // image.
            int count = lines.size();
            if (count > 0)
                CognitiveServiceClient.translateWithRetry(client, 3, client.targetLanguage, sb.toString(), new TranslationResultHandler(this, count, lines));
        } catch (Exception e) {
            RecognitionListener listener = client.listener;
            if (listener != null) {
                listener.onRecognized(id, path, null);
            }
        }
    }
}
