/*
 * Runs the camera screen's OCR-and-translate path end to end against a StandIn server started for
 * each test with one signed-in account. checkVision fetches the region, keys and location that
 * configure needs. The test then sets the languages, calls startOcr on a generated picture and
 * waits until the Outcome listener records a result or a failure. One test reads and translates a
 * printed line; the other alters the region key so reading fails.
 */
package app.chat;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import app.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import com.zendatec.sweetalk.activity.APP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Locale;

import server.Account;
import server.StandIn;
import testing.Pictures;

/**
 * OCR and translation as the camera screen runs them: the keys and address come from ble.checkVision,
 * the picture goes to the Read service (stand-in on tesseract), its lines to the Translator (stand-in
 * on apertium). A key the service does not know uses up the upload retries and ends in onReadFailed.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTextTranslatorTest {

    static class Outcome implements OcrResultListener {
        /**
         * Volatile so the polling thread sees the flag. done is written last in both callbacks, so
         * once it reads true, the id and blocks written before it are visible too.
         */
        volatile boolean done, failed;
        long id;
        ArrayList<TextBlock> blocks;

        @Override
        public void onReadResult(long requestId, String imagePath, ArrayList<TextBlock> textBlocks) {
            id = requestId;
            blocks = textBlocks;
            done = true;
        }

        @Override
        public void onReadFailed(long requestId, String imagePath) {
            id = requestId;
            failed = true;
            done = true;
        }
    }

    private StandIn srv;

    @Before
    public void setUp() {
        srv = StandIn.start();
        Account me = srv.state().login(srv.state().createAccount("13800000092", "86", "pw1234"));
        signIn(srv, me);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    private VisionCheckRequest checkVision() {
        VisionCheckRequest req = new VisionCheckRequest(APP.latitude, APP.longitude);
        // A one-element array because the callback may capture only effectively final locals, yet
        // must flip the flag.
        boolean[] done = {false};
        // setMaxLength(0) selects network-only mode, so the check always reaches the server.
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, req).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                done[0] = true;
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String raw) {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
        // Stops here on any code other than 2000, before the returned keys are used.
        assertEquals(2000, req.code);
        return req;
    }

    @Test
    public void printedEnglishIsReadAndTranslatedToSpanish() throws Exception {
        VisionCheckRequest vision = checkVision();
        Outcome outcome = new Outcome();
        ImageTextTranslator translator = new ImageTextTranslator();
        translator.configure(vision.region, vision.regionKey, vision.textKey, vision.location, outcome);
        translator.setLanguages("en", "es-ES");
        translator.startOcr(3, 7, Pictures.printedWords("open the door").getAbsolutePath());
        waitUntil(() -> outcome.done);

        // The second argument given to startOcr comes back as the request id in the callback.
        assertEquals(7, outcome.id);
        assertNotNull(outcome.blocks);
        assertEquals(1, outcome.blocks.size());
        TextBlock line = outcome.blocks.get(0);
        // Lower-casing in Locale.ROOT makes the comparison independent of the device locale and of
        // the case the reader returns.
        assertEquals("open the door", line.text.toLowerCase(Locale.ROOT));
        assertTrue(line.translatedText, line.translatedText.toLowerCase(Locale.ROOT).contains("la puerta"));
        // A single line of text should give a block wider than it is tall.
        assertTrue(line.blockWidth > line.blockHeight && line.textSize > 0);
    }

    @Test
    public void unknownKeyEndsInReadFailed() throws Exception {
        VisionCheckRequest vision = checkVision();
        Outcome outcome = new Outcome();
        ImageTextTranslator translator = new ImageTextTranslator();
        // Appending a digit to the real region key yields a key the service rejects.
        translator.configure(vision.region, vision.regionKey + "0", vision.textKey, vision.location, outcome);
        translator.setLanguages("en", "es");
        translator.startOcr(3, 8, Pictures.printedWords("open the door").getAbsolutePath());
        waitUntil(() -> outcome.done);

        assertTrue(outcome.failed);
        assertEquals(8, outcome.id);
        // Null because onReadResult, the only callback that sets blocks, never ran.
        assertNull(outcome.blocks);
    }

}
