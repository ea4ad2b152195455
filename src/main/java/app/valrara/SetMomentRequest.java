/*
 * Builds a POST request for moments.setMoment, with the method name carried in the tag URL. After
 * parsing, it reads the new moment's info_id and info_key from the response's data object.
 */
package app.valrara;

import android.text.TextUtils;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class SetMomentRequest extends ApiResponse {
	public String infoId;
	public String infoKey;

	public SetMomentRequest(String mMark, String userId, String content,
                            ArrayList<String> files, String guid, String typeId, String propUrl, String
			                        propTitle, String propPic, String categoryId) {
		this.setTag(ApiUrls.getWebTokenUrl() + "method=moments.setMoment");
		this.setMethod("POST");
		HashMap<String, String> params = new HashMap<String, String>();

		// Joins the non-empty file entries with commas, so no empty segment or leading comma
		// appears. For example, ["a", "", "b"] gives "a,b", and a list of only empty entries gives
		// "". files must not be null for this loop.
		String picStr = "";
		for(String file : files) {
            if (TextUtils.isEmpty(file)) {
                continue;
            }
			if(TextUtils.isEmpty(picStr)) {
				picStr = file;
			}
			else {
				picStr = picStr + "," + file;
			}
		}

		params.put("to_cust_id", userId);
		params.put("content", content);
		params.put("guid", guid);
		params.put("type_id", typeId);
		params.put("category_id", categoryId);
		params.put("pic", picStr);
		params.put("url", propUrl);
		params.put("url_pic", propPic);
		params.put("url_title", propTitle);
		// mMark is sent under the key "second".
		params.put("second", mMark);
		this.setParams(params);
	}



	@Override
	public void parse() {
		super.parse();

		if (json == null)
			return;

		// infoId and infoKey stay null when there is no JSON or no data object.
		JsonBuilder map = json.getJsonObject("data");
		if (null != map) {
			infoId = map.getString("info_id");
			infoKey = map.getString("info_key");
		}
	}
}
