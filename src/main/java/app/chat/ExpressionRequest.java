/*
 * Fetches one emoticon set by id through help.getExpression and parses the data object into the
 * face list, a picture URL and a url string.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.talk.DownEmojiModel;

import java.util.ArrayList;
import java.util.List;

public class ExpressionRequest extends ApiResponse {

    public List<DownEmojiModel> faces;
    public String picUrl;
    public String url;

    public ExpressionRequest(int id) {
        String method = "method=help.getExpression&id=" + id;
        String url = ApiUrls.getWebTokenUrl() + method;
        setTag(url);
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder data = json.getObject("data");
        if (data != null) {
            JsonArray facesArr = data.getArray("face");
            picUrl = data.optString("pic", "");
            url = data.optString("url", "");
            // When data is present, faces is never null: a missing face array gives an empty list,
            // and absent pic or url give empty strings. Without data, all three fields stay null.
            if (facesArr != null) {
                faces = DownEmojiModel.listFromJson(facesArr);
            } else {
                faces = new ArrayList<>();
            }
        }
    }
}
