/*
 * Exercises uploads and downloads against a StandIn server that is started fresh before each test
 * and stopped after it. setUp points every upload URL at the server's upload endpoint and signs a
 * new account in, so requests carry a valid login. uploadThenDownload sends one file through
 * RequestManager, reads the URL from the JSON reply, downloads that URL and compares bytes.
 * chunkedUploadSendsRanges drives ResumableUpload on the test thread and checks both the bytes the
 * server put together and the progress values it reported.
 */
package app.download;

import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.callback.RequestCallback;
import app.callback.UploadListener;
import app.config.ApiUrls;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import server.Account;
import server.FileStore;
import server.StandIn;

/**
 * Uploads to the stand-in file host: one multipart request (field uploadedFile) followed by the
 * download of the URL it answers, and a chunked upload in 2 048 000-byte Content-Range parts.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UploadTest {

    private StandIn srv;

    @Before
    public void setUp() {
        srv = StandIn.start();
        String base = srv.base();
        // The config sends api calls to base+"openapi/" and web pages to base, and routes the
        // plain, chat and avatar upload URLs all to base+"upload", so every upload in these tests
        // reaches the one server.
        APP.getCurrentActivity.applyServerConfig("{\"api\":\"" + base + "openapi/\",\"web\":\"" + base + "\","
                + "\"upload\":\"" + base + "upload\",\"chat_upload\":\"" + base + "upload\",\"avatar_upload\":\"" + base + "upload\"}");
        // The account is created and logged in on the server first; its id, display id and token
        // then become the app's saved login.
        Account account = srv.state().login(srv.state().createAccount("13800000012", "+86", "secret"));
        APP.getInstance().saveLoginInfo(String.valueOf(account.custId), account.displayId, account.token);
        // Runs after saveLoginInfo, so ApiUrls refreshes with the new login already saved.
        ApiUrls.refreshParams(true);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    /**
     * Seeding Random with size makes the content repeatable for a given size: every call with
     * 300_000 writes the same bytes. A file of the same name in the cache dir is overwritten.
     */
    private static File randomFile(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    @Test
    public void uploadThenDownload() throws Exception {
        File file = randomFile("notes.bin", 300_000);
        // Slot 0 takes the success reply and slot 1 a failure text; waitUntil stops as soon as
        // either is set.
        String[] result = new String[2];
        RequestManager.getInstance().submitTask(new UploadTask(this, "k1", file.getPath(),
                ApiUrls.getChatFileUploadUrl() + "return=url&m=chat_file", "uploadedFile", "notes.bin"), new UploadListener() {
            @Override
            public void onProgress(Object owner, String key, long total, long progress) {
            }

            @Override
            public void onFailure(Object owner, String key, String response) {
                result[1] = "failed " + response;
            }

            @Override
            public void onSuccess(Object owner, String key, String response, String extra) {
                result[0] = response;
            }
        });
        waitUntil(() -> result[0] != null || result[1] != null);
        // The failure text is the assertion message, so a failed upload shows the server's answer
        // instead of a bare null.
        assertNotNull(result[1], result[0]);

        JsonBuilder reply = new JsonBuilder(result[0]);
        // The reply must carry code 2000, and its data.url must lie in the server's chat_file
        // folder.
        assertEquals(2000, reply.getInt("code"));
        String url = reply.getObject("data").getString("url");
        assertTrue(url, url.startsWith(srv.base() + "files/chat_file/"));

        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloaded.bin");
        String[] path = new String[1];
        // Retry count 0 makes a failed download report at once, and overwrite lets a file left by
        // an earlier run be replaced.
        RequestManager.getInstance().submitUrl(new FileRequestBuilder(this, url).setRetryCount(0)
                .setSavePath(saved.getPath()).setOverwrite(true), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                // For a file request, raw carries the path the file was saved to, which is then
                // compared with saved.
                path[0] = raw;
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String raw) {
                path[0] = "failed";
            }
        });
        waitUntil(() -> path[0] != null);
        assertEquals(saved.getPath(), path[0]);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void chunkedUploadSendsRanges() throws Exception {
        File file = randomFile("big.bin", 5_000_000);
        ResumableUpload upload = new ResumableUpload(this, "bigupload", file.getPath(),
                ApiUrls.getChatFileUploadUrl() + "return=url&m=chat_file", "uploadedFile", "big.bin", true);
        List<Long> progress = new ArrayList<>();
        upload.setListener(new UploadListener() {
            @Override
            public void onProgress(Object owner, String key, long total, long done) {
                assertEquals(5_000_000L, total);
                progress.add(done);
            }

            @Override
            public void onFailure(Object owner, String key, String response) {
            }

            @Override
            public void onSuccess(Object owner, String key, String response, String extra) {
            }
        });

        // uploadResumable returns the final reply directly, so no waitUntil is needed here.
        String answer = upload.uploadResumable();

        assertTrue(answer, upload.succeeded);
        assertEquals(5_000_000L, upload.uploadedBytes);
        // the server put the three parts (0-2047999, 2048000-4095999, 4096000-4999999) together
        String url = new JsonBuilder(answer).getObject("data").getString("url");
        // Strips the base and splits the rest: "files/chat_file/x" gives
        // ["files","chat_file","x"], so p[1] is the folder and p[2] the stored name to look up.
        String[] p = url.substring(srv.base().length()).split("/");
        FileStore.Stored stored = srv.files().get(p[1], p[2]);
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored.data);
        // The last progress value must be the full 5 000 000 bytes, and the loop requires the
        // values never to fall; equal neighbours pass.
        assertEquals(5_000_000L, (long) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
    }
}
