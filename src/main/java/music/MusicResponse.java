/*
 * Asks the server for the background music list. The parse step turns each object in the reply's
 * data array into a MusicModel in items. message copies the base class's msg before any data
 * checks, so a refused reply still carries its text.
 */
package music;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** The background music on offer (moments.getMusic): data is the list of pieces. */
public class MusicResponse extends ApiResponse {
    public ArrayList<MusicModel> items = new ArrayList<MusicModel>();
    /** The server's message (msg.str) of a refused reply. */
    public String message;

    public MusicResponse() {
        setParams(new HashMap<String, String>());
        setTag(ApiUrls.getTokenIndexUrl() + "method=moments.getMusic");
    }

    @Override
    public void parse() {
        super.parse();
        message = msg;
        // A reply that could not be read as JSON leaves items empty.
        if (json == null) {
            return;
        }
        JsonArray arr = json.getArray("data");
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JsonBuilder o = arr.getObject(i);
            // Null entries are skipped, so items can be shorter than the array. Each parse appends
            // to the list and never clears it.
            if (o != null) {
                items.add(MusicModel.fromJson(o));
            }
        }
    }
}
