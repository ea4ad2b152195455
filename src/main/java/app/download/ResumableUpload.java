/*
 * Uploads one local file over HTTP with OkHttp, either as a single multipart POST or as a series
 * of raw chunk POSTs that carry Content-Range and Session-ID headers. uploadResumable is the
 * blocking entry point. With resumable set, it cuts the file into chunks of up to 2048000 bytes,
 * writes each one to a file through writeChunk, and sends it with uploadChunk on one shared
 * client; otherwise it retries uploadFile. startUpload sends the same multipart request
 * asynchronously and reports only through the listener. A successful body is returned as text or,
 * when saveName is set, written to disk by saveStream. Progress, outcome, the current call and the
 * last response live in public fields that these methods update and that cancel, the callbacks and
 * UploadTask read.
 */
package app.download;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import cache.CacheManager;
import app.callback.ProgressListener;
import app.callback.UploadListener;
import app.util.FileUtils2;
import app.util.TextUtil;

import com.alvotor.activity.AlvoTorApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

public class ResumableUpload {

    /**
     * Most recent OkHttp call, replaced by every request method (once per chunk in chunked mode);
     * cancel acts on whichever call it holds.
     */
    public Call call;

    /**
     * Identifies the upload to the listener and forms the first part of every chunk file name, and
     * so of the Session-ID header.
     */
    public String key;

    public String fileName;

    /**
     * When non-empty, a successful response body is written to a file at this path instead of
     * being returned as text, and a successful upload method then returns this name; saveStream
     * may swap an .amr suffix for .mp3 or .wav.
     */
    public String saveName;

    /**
     * Form field name used for the multipart part and for the Content-Disposition header of a
     * chunk.
     */
    public String fieldName = "";

    public String filePath;

    public String url;

    /**
     * Last HTTP response, kept so saveStream can read its headers.
     */
    public Response response = null;

    /**
     * Weakly held owner passed to every listener call, so callbacks may receive null once the
     * owner has been collected.
     */
    public WeakReference<Object> ownerRef;

    public long totalBytes = 0;

    /**
     * Bytes confirmed so far in chunked mode; progress callbacks report this value plus the
     * current request's progress.
     */
    public long uploadedBytes = 0;

    public UploadListener listener;

    /**
     * Filled from the Real-Url response header by saveStream and stays null otherwise.
     */
    public String savedPath;


    /**
     * Set true by a 200 text response, by the final chunk, or by a finished saveStream; UploadTask
     * reads it to choose between success and failure.
     */
    public boolean succeeded = false;

    /**
     * Selects the chunked path in uploadResumable.
     */
    public boolean resumable = false;

    public HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Leaves resumable false, so uploadResumable uses the whole-file retry path.
     */
    public ResumableUpload(Object owner, String uploadKey, String path, String uploadUrl, String field, String targetName) {
        ownerRef = new WeakReference<Object>(owner);
        key = uploadKey;
        fieldName = field;
        filePath = path;
        url = uploadUrl;
        fileName = targetName;
    }

    /**
     * Same as the shorter constructor, but copies reuseHttpClient into resumable, which turns on
     * chunked uploading.
     */
    public ResumableUpload(Object owner, String uploadKey, String path, String uploadUrl, String field, String targetName, boolean reuseHttpClient) {
        ownerRef = new WeakReference<Object>(owner);
        key = uploadKey;
        fieldName = field;
        filePath = path;
        url = uploadUrl;
        fileName = targetName;
        resumable = reuseHttpClient;
    }

    /**
     * Static accessors that the anonymous progress and response callbacks below use to read this
     * instance's fields.
     */
    public static UploadListener getListener(ResumableUpload upload) {
        return upload.listener;
    }

    public static WeakReference<Object> getOwnerRef(ResumableUpload upload) {
        return upload.ownerRef;
    }

    public static long getTotalBytes(ResumableUpload upload) {
        return upload.totalBytes;
    }

    public static long getUploadedBytes(ResumableUpload upload) {
        return upload.uploadedBytes;
    }

    public static String getSaveName(ResumableUpload upload) {
        return upload.saveName;
    }

    /**
     * Lets the asynchronous response callback in startUpload write the body through saveStream.
     */
    public static void saveStreamFor(ResumableUpload upload, InputStream is) {
        upload.saveStream(is);
    }

    /**
     * Replaces params and appends each entry to url as &key=value, with only the value
     * URL-encoded; a null map leaves url unchanged. With url "h/u?" and {a=1}, the leading & is
     * dropped, giving "h/u?a=1"; with "h/u?x=2", the result is "h/u?x=2&a=1". Entry order follows
     * HashMap iteration.
     */
    public ResumableUpload addParams(HashMap<String, String> uploadParams) {
        params = uploadParams;
        if (uploadParams != null) {
            StringBuilder parameters = new StringBuilder();
            for (String k : params.keySet()) {
                parameters.append("&").append(k).append("=");
                try {
                    parameters.append(URLEncoder.encode(params.get(k), "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }

            int index = url.indexOf("?");
            if (index == -1) {
                url += "?" + parameters.toString();
            } else if (index == (url.length() - 1)) {
                url += parameters.toString().substring(1);
            } else {
                url += parameters.toString();
            }
        }

        return this;
    }

    public ResumableUpload setSaveName(String name) {
        saveName = name;
        return this;
    }


    /**
     * Blocking upload that returns the server's answer or "-1". In chunked mode, a missing,
     * non-regular or empty file gives "-1" at once; otherwise chunks go out in order until the
     * confirmed length equals totalBytes. Without chunking, uploadFile is tried up to ten times
     * while it returns "-1".
     */
    public String uploadResumable() {

        if (resumable) {

            if (TextUtils.isEmpty(filePath)) {
                return "-1";
            }

            File file = new File(filePath);
            if (!file.exists() || !file.isFile() || file.length() <= 0) {
                return "-1";
            }

            totalBytes = file.length();
            String uploadedResponse = "-1";

            long uploadedLength = 0;
            RandomAccessFile randomAccessFile = null;
            byte[] content = null;
            OkHttpClient mHttpClient = null;

            try {
                randomAccessFile = new RandomAccessFile(filePath, "r");
                // One buffer is reused for every chunk; 2048000 bytes is also the chunk size
                // below.
                content = new byte[2048000];

                // A single client serves every chunk of this upload.
                mHttpClient = HttpClientFactory.createClient();

                int thisUploadLength;
                do {

                    // The last chunk takes whatever remains: for a totalBytes of 5000000, the
                    // chunks are 2048000, 2048000 and 904000 bytes.
                    if (totalBytes - uploadedLength < 2048000) {
                        thisUploadLength = (int) (totalBytes - uploadedLength);
                    } else {
                        thisUploadLength = 2048000;
                    }

                    // Seeking to uploadedLength lets a server-reported offset set where the next
                    // chunk starts, rather than only the local count.
                    randomAccessFile.seek(uploadedLength);
                    randomAccessFile.read(content, 0, thisUploadLength);

                    // chunk file name: key_firstByte_lastByte_totalBytes
                    String path = writeChunk(key + "_" + uploadedLength + "_" + (uploadedLength + thisUploadLength - 1) + "_" + totalBytes, content, thisUploadLength);

                    // The chunk file is removed after each attempt, whether it succeeded or not.
                    uploadedResponse = uploadChunk(path, mHttpClient);
                    FileUtils2.deleteFile(path);
                    // A "-1" answer skips to the return below, so chunked mode never retries a
                    // chunk.
                    if (!uploadedResponse.equalsIgnoreCase("-1")) {
                        uploadedLength += thisUploadLength;

                        // a numeric answer is the last byte offset the server has received
                        if (!TextUtils.isEmpty(uploadedResponse) && TextUtils.isDigitsOnly(uploadedResponse)) {
                            // For the answer "2047999", the next chunk starts at byte 2048000,
                            // replacing the length added just above.
                            uploadedLength = TextUtil.toLongOrZero(uploadedResponse) + 1;
                            uploadedBytes = uploadedLength;
                        } else {
                            // A non-numeric answer counts the chunk as fully received.
                            uploadedBytes = uploadedBytes + thisUploadLength;
                        }

                        // While fewer than totalBytes are confirmed, continue re-enters the
                        // always-true loop and sends the next chunk.
                        if (uploadedLength != totalBytes) {
                            continue;
                        }

                        // Reaching totalBytes exactly marks the upload done, and this last chunk's
                        // answer is returned.
                        succeeded = true;
                        FileUtils2.deleteFile(path);
                    }

                    // Reached on the final chunk or on a "-1" answer.
                    randomAccessFile.close();
                    return uploadedResponse;
                } while (true);
            } catch (Exception ignored) {
                // Any exception while reading, writing or sending ends the chunk loop and falls
                // through to the return below.
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException closeError) {
                    }
                }
            }

            return uploadedResponse;
        }

        String response;
        // Up to ten attempts: nine "-1" answers followed by a body return that body, and ten "-1"
        // answers return "-1".
        int retryCount = 10;
        do {
            response = uploadFile();

            if (TextUtils.isEmpty(response)) {
                break;
            }

            // Only "-1" leads to another attempt; an empty answer or any text ends the loop.
            if (!response.equalsIgnoreCase("-1")) {
                break;
            }

            retryCount--;
            if (retryCount == 0) {
                break;
            }
        } while (true);

        return response;
    }


    /**
     * Asynchronous form of uploadFile: it builds the same multipart POST, enqueues it on a new
     * client and reports through listener instead of returning. A missing or empty file reports
     * failure "-1" directly on the calling thread.
     */
    public void startUpload() {

        if (TextUtils.isEmpty(filePath)) {
            if (listener != null) {
                listener.onFailure(ownerRef.get(), key, "-1");
            }
            return;
        }

        try {

            File file = new File(filePath);
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                if (listener != null) {
                    listener.onFailure(ownerRef.get(), key, "-1");
                }
                return;
            }

            totalBytes = file.length();

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);

            RequestBody fileBody = RequestBody.create(MediaType.get("application/octet-stream"), file);
            multipartBuilder.addFormDataPart(fieldName, fileName, fileBody);

            // Progress is reported against totalBytes as uploadedBytes plus the bytes written so
            // far for this request.
            ProgressRequestBody countingRequestBody = new ProgressRequestBody(multipartBuilder.build(), new ProgressListener() {
                @Override
                public void onProgress(long total, long progress) {
                    if (getListener(ResumableUpload.this) != null) {
                        getListener(ResumableUpload.this).onProgress(
                                getOwnerRef(ResumableUpload.this).get(),
                                url,
                                getTotalBytes(ResumableUpload.this),
                                getUploadedBytes(ResumableUpload.this) + progress);
                    }
                }
            });

            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(countingRequestBody);
            builder.addHeader("User-Agent", "Mozilla/5.0 Android ExampleChat");
            builder.addHeader("Connection", "Close");

            // call is stored before enqueue, so cancel can abort the request while it is pending.
            call = HttpClientFactory.createClient().newCall(builder.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    if (getListener(ResumableUpload.this) != null) {
                        getListener(ResumableUpload.this).onFailure(getOwnerRef(ResumableUpload.this).get(), key, e.getMessage());
                    }
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Stored so saveStream can read this response's headers.
                    ResumableUpload.this.response = response;

                    String message = "";

                    // Only status 200 counts; any other code reports failure "-1" without reading
                    // the body.
                    if (response.code() == 200) {
                        InputStream is = ResumableUpload.this.response.body().byteStream();
                        InputStreamReader inStreamReader = null;
                        BufferedReader bufferedReader = null;
                        // Without a saveName, every body line is kept with a trailing newline and
                        // the upload counts as succeeded.
                        if (TextUtils.isEmpty(getSaveName(ResumableUpload.this))) {
                            inStreamReader = new InputStreamReader(is, "UTF-8");
                            bufferedReader = new BufferedReader(inStreamReader);
                            String temp;
                            while ((temp = bufferedReader.readLine()) != null) {
                                message += temp + "\n";
                            }

                            succeeded = true;
                        } else {
                            // saveStream sets succeeded only after the body reaches its final
                            // file, so a failed save leads to the failure branch below.
                            saveStreamFor(ResumableUpload.this, is);
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }

                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ignored) {
                            }
                        }

                        if (inStreamReader != null) {
                            try {
                                inStreamReader.close();
                            } catch (IOException ignored) {
                            }
                        }

                        // On success, the fourth listener argument is the request url.
                        if (succeeded) {
                            if (getListener(ResumableUpload.this) != null) {
                                getListener(ResumableUpload.this).onSuccess(
                                        getOwnerRef(ResumableUpload.this).get(),
                                        key,
                                        message,
                                        url);
                            }
                        } else {
                            if (getListener(ResumableUpload.this) != null) {
                                getListener(ResumableUpload.this).onFailure(getOwnerRef(ResumableUpload.this).get(), key, "-1");
                            }
                        }
                    } else if (getListener(ResumableUpload.this) != null) {
                        getListener(ResumableUpload.this).onFailure(getOwnerRef(ResumableUpload.this).get(), key, "-1");
                    }
                }
            });
        } catch (Exception exception) {
            // Errors while building or enqueueing the request report the exception message.
            if (listener != null) {
                listener.onFailure(ownerRef.get(), key, exception.getMessage());
            }
        }
    }

    /**
     * Sends one chunk file synchronously on the given client as a raw octet-stream body, not
     * multipart. Returns the server's answer, or "-1" for a missing file, a status other than 200
     * or 201, or an exception. Returns saveName instead once succeeded is set and saveName is
     * non-empty.
     */
    public final String uploadChunk(String path, OkHttpClient mHttpClient) {

        String result = "-1";

        String[] c = new File(path).getName().split("_");
        // The range headers are sent only when the chunk file name (key_first_last_total) split
        // on "_" gives at least four fields.
        // The last three fields become the first byte, last byte and total, and the fields
        // before them, joined again with "_", become Session-ID.
        boolean resume = (c.length >= 4);

        File file = new File(path);
        // An empty chunk file is refused, so a zero-length chunk is never posted.
        if (!file.exists() || !file.isFile() || file.length() == 0) {
            return "-1";
        }

        InputStream is = null;
        InputStreamReader inStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            RequestBody fileBody = RequestBody.create(MediaType.get("application/octet-stream"), file);
            ProgressRequestBody countingRequestBody = new ProgressRequestBody(fileBody, new ProgressListener() {
                @Override
                public void onProgress(long total, long progress) {
                    if (getListener(ResumableUpload.this) != null) {

                        getListener(ResumableUpload.this).onProgress(
                                getOwnerRef(ResumableUpload.this).get(),
                                url,
                                getTotalBytes(ResumableUpload.this),
                                getUploadedBytes(ResumableUpload.this) + progress);
                    }
                }
            });

            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(countingRequestBody);

            if (resume) {
                int n = c.length;
                builder.addHeader("Content-Range", "bytes " + c[n - 3] + "-" + c[n - 2] + "/" + c[n - 1]);
                builder.addHeader("Session-ID", TextUtils.join("_", Arrays.copyOfRange(c, 0, n - 3)));
            }
            builder.addHeader("User-Agent", "Mozilla/5.0 Android ExampleChat");
            // The file name travels in this header, URL-encoded as UTF-8, because the raw body has
            // no multipart part to carry it.
            builder.addHeader("Content-Disposition", "form-data; name=\"" + fieldName + "\"; filename=\"" + URLEncoder.encode(fileName, "UTF-8") + "\"");

            call = mHttpClient.newCall(builder.build());
            // execute blocks until the response arrives.
            response = call.execute();

            int statusCode = response.code();
            // 200 is treated as completion of the whole upload (succeeded is set), and 201 as an
            // intermediate answer about a partial range.
            if (statusCode == 200 || statusCode == 201) {

                is = response.body().byteStream();
                if (TextUtils.isEmpty(saveName)) {
                    String message = "";
                    inStreamReader = new InputStreamReader(is, "UTF-8");
                    bufferedReader = new BufferedReader(inStreamReader);
                    String temp;
                    // Lines are joined with "\n" and no trailing newline is added, unlike in
                    // uploadFile.
                    while ((temp = bufferedReader.readLine()) != null) {
                        if (!TextUtils.isEmpty(message)) {
                            message += "\n";
                        }
                        message += temp;
                    }

                    if (resume) {
                        // The chunk file is deleted as soon as the body is read; uploadResumable
                        // deletes the same path again afterwards.
                        FileUtils2.deleteFile(path);
                    }

                    if (statusCode == 201) {
                        if (!TextUtils.isEmpty(message)) {

                            // a received range "0-N/..." yields N, the last byte stored so far
                            message = message.trim();
                            // For "0-2047999/5000000", pair becomes ["0","2047999"] and message
                            // becomes "2047999", which uploadResumable reads as a byte offset; a
                            // range not starting at 0 is returned unchanged.
                            String[] pair = message.split("/")[0].split("-");
                            if (pair.length >= 2 && (TextUtils.isDigitsOnly(pair[0]) && TextUtil.toLongOrZero(pair[0]) == 0)) {
                                message = pair[1];
                            }
                        }

                        result = message;
                    } else {
                        result = message;
                        // Only a 200 answer marks the upload as done in this method.
                        succeeded = true;
                    }
                } else {
                    saveStream(is);
                    result = "";
                }
            } else {
                // The response is closed unread, leaving result at "-1".
                response.close();
            }
        } catch (Exception ignored) {
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }

        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException ignored) {
            }
        }

        if (inStreamReader != null) {
            try {
                inStreamReader.close();
            } catch (IOException ignored) {
            }
        }

        // With a saveName set, a successful call returns that name in place of the body.
        if (succeeded && !TextUtils.isEmpty(saveName)) {
            result = saveName;
        }

        return result;
    }

    /**
     * Blocking single-request upload of the whole file as one multipart form part on a new client.
     * Returns the body text with each line followed by "\n", or saveName (or "" if the save fails)
     * when the body is saved. Returns "-1" for a missing file, a non-200 status or any exception.
     */
    public final String uploadFile() {

        if (TextUtils.isEmpty(filePath)) {
            return "-1";
        }

        String result = "-1";

        InputStream is = null;
        InputStreamReader inStreamReader = null;
        BufferedReader bufferedReader = null;

        try {

            File file = new File(filePath);
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                return "-1";
            }

            // totalBytes feeds the progress callback below.
            totalBytes = file.length();

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);
            multipartBuilder.addFormDataPart(fieldName, fileName, RequestBody.create(MediaType.get("application/octet-stream"), file));

            ProgressRequestBody countingRequestBody = new ProgressRequestBody(multipartBuilder.build(), new ProgressListener() {
                @Override
                public void onProgress(long total, long progress) {
                    if (getListener(ResumableUpload.this) != null) {
                        getListener(ResumableUpload.this).onProgress(
                                getOwnerRef(ResumableUpload.this).get(),
                                url,
                                getTotalBytes(ResumableUpload.this),
                                getUploadedBytes(ResumableUpload.this) + progress);
                    }
                }
            });

            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(countingRequestBody);

            builder.addHeader("User-Agent", "Mozilla/5.0 Android ExampleChat");
            builder.addHeader("Connection", "Close");

            // A fresh client is built for each attempt, and the retry loop in uploadResumable may
            // call this up to ten times.
            call = HttpClientFactory.createClient().newCall(builder.build());
            response = call.execute();

            // Only 200 is success here; 201 is handled like any other failure code.
            if (response.code() == 200) {

                is = response.body().byteStream();
                if (TextUtils.isEmpty(saveName)) {
                    String message = "";
                    String temp;
                    inStreamReader = new InputStreamReader(is, "UTF-8");
                    bufferedReader = new BufferedReader(inStreamReader);
                    while ((temp = bufferedReader.readLine()) != null) {
                        message += temp + "\n";
                    }

                    result = message;
                    succeeded = true;
                } else {
                    saveStream(is);
                    result = "";
                }
            } else {
                response.close();
            }
        } catch (Exception exception) {
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }

        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException ignored) {
            }
        }

        if (inStreamReader != null) {
            try {
                inStreamReader.close();
            } catch (IOException ignored) {
            }
        }

        if (succeeded && !TextUtils.isEmpty(saveName)) {
            result = saveName;
        }

        return result;
    }

    /**
     * Writes an already-open response body to disk, first adjusting saveName and savedPath from
     * the stored response's headers. It writes to "<target>.tmp" and renames that file afterwards,
     * so the target name appears only once the whole stream is copied. succeeded becomes true only
     * after the rename call.
     */
    public final void saveStream(InputStream is) {

        if (response != null) {
            Headers headers = response.headers();
            int count = headers.size();
            // stop once both Content-Type and Real-Url have been seen
            boolean found = false;
            for (int i = 0; i < count; i++) {
                String name = headers.name(i);

                String value = headers.value(i);

                if (TextUtils.isEmpty(name)) {
                    continue;
                }

                if (name.equalsIgnoreCase("Content-Type")) {

                    if (!TextUtils.isEmpty(value)) {
                        // For a saveName of "voice.amr" and a Content-Type of audio/mp3, the file
                        // is saved as "voice.mp3"; other types keep the name.
                        if (value.equalsIgnoreCase("audio/mp3")) {
                            saveName = saveName.replace(".amr", ".mp3");
                        } else if (value.equalsIgnoreCase("audio/x-wav")) {
                            saveName = saveName.replace(".amr", ".wav");
                        }
                    }

                    if (found) {
                        break;
                    }
                    found = true;
                } else if (name.equalsIgnoreCase("Real-Url")) {
                    // This Real-Url value is what UploadTask later passes to onSuccess.
                    savedPath = value;
                    if (found) {
                        break;
                    }
                    found = true;
                }
            }
        }

        String forPath = saveName;
        if (TextUtils.isEmpty(forPath)) {
            // Without a saveName, the path comes from CacheManager for the url.
            forPath = CacheManager.getInstance().getCachePath(url);
        }

        String tmpFile = forPath + ".tmp";
        // A temporary file left from an earlier attempt is removed before writing.
        FileUtils2.deleteFile(tmpFile);

        int k = 0;
        // Copies in reads of up to 10240 bytes until the end of the stream.
        byte[] temp = new byte[1024 * 10];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(tmpFile, "rw");
            raf.seek(0);

            while ((k = is.read(temp)) != -1) {
                raf.write(temp, 0, k);
            }

            raf.close();

            FileUtils2.renameFile(tmpFile, forPath);
        } catch (IOException ioe) {
            // On a read or write error, the method returns with succeeded left unchanged and no
            // rename.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException closeError) {
                }
            }
            return;
        }

        succeeded = true;
    }

    /**
     * Writes the first length bytes of content to a file named uploadPath in the application's
     * upload directory, replacing any file with that name. It returns the absolute path in every
     * case, and uploadChunk's existence and size check then refuses an absent or empty file.
     */
    public final String writeChunk(String uploadPath, byte[] content, int length) {

        File file = new File(AlvoTorApplication.instance.getUploadDir(), uploadPath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(content, 0, length);

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
        }

        return file.getAbsolutePath();
    }

    public void setListener(UploadListener uploadListener) {
        listener = uploadListener;
    }

    /**
     * A cancelled chunk's execute fails inside uploadChunk, which returns "-1" and so ends the
     * chunk loop in uploadResumable.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
