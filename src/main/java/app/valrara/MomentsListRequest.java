/*
 * Builds the parameter map for a moments.getMoments call sent to the web token URL. After the
 * response is parsed, its data array is exposed as moment entities. The constructor fills the base
 * keys, and filter and newest chain optional keys onto the same request.
 */
package app.valrara;

import android.text.TextUtils;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonArray;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class MomentsListRequest extends ApiResponse {

	public ArrayList<MomentsEntity> moments;
	
	/**
	 * category_id, is_video (taken from isHideAds), is_pic, show_cust_id and both coordinates are
	 * put even when null or empty. Only info_key and last_id are left out when empty. The page
	 * number is sent as its decimal text.
	 */
	public MomentsListRequest(int page, String category_id, String custId,
                              String last_id, String isHideAds, String longitude, String latitude, String is_pic, String info_key) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "moments.getMoments");
		params.put("category_id", category_id);
		params.put("system", "1");
		params.put("is_video", isHideAds);
        params.put("is_pic", is_pic);
		params.put("show_cust_id", custId);
		params.put("longitude", longitude);
		params.put("latitude", latitude);
		if (!TextUtils.isEmpty(info_key)) {
		    params.put("info_key", info_key);
        }
		params.put("page", String.valueOf(page));
		if (!TextUtils.isEmpty(last_id)) {
			params.put("last_id", last_id);
		}

		this.setParams(params);
		this.setTag(ApiUrls.getWebTokenUrl());
	}
	
	/** The video list's filters: the authors' sex and country and the moments' type ("0" or empty: any). */
	public MomentsListRequest filter(String sexId, String countryId, String typeId) {
		return put("sex_id", sexId).put("country_id", countryId).put("type_id", typeId);
	}

	/** The newest moment id the list showed before (the first row's update_count counts the newer ones) and the update cursor. */
	public MomentsListRequest newest(String newestId, String updateId, String updateTime) {
		return put("newest_id", newestId).put("update_id", updateId).put("update_time", updateTime);
	}

	/**
	 * Adds the key only for a non-empty value, so a null or "" argument leaves any value already
	 * stored under that key in place. Returns this for chaining.
	 */
	private MomentsListRequest put(String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			getParams().put(key, value);
		}
		return this;
	}

	/**
	 * moments stays null when there is no JSON or no data array, so callers must null-check it.
	 */
	@Override
	public void parse() {
		super.parse();
		if(json == null) return;
        JsonArray array = json.getJsonArray("data");
        if (null != array) {
            moments = MomentsEntity.parseList(array);
        }
	}
}
