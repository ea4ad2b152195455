/*
 * Requests one level of a dictionary list from the server and parses it into Dictionary entries,
 * which can be passed between screens as Parcelables. The constructor sets the request parameters
 * and a one-day cache time. parse then reads data.is_end and data.list after the base class has
 * parsed the response JSON.
 */
package com.zendatec.sweetalk.personal;

import android.os.Parcel;
import android.os.Parcelable;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class GetDictionaryInvokeItem extends ApiResponse {
	public int isEnd;

	public ArrayList<Dictionary> dictionaries;
	
	/**
	 * Entries from parse carry only id, name and countryId; entries built on the device also use
	 * code, subId and the flags.
	 */
	public static class Dictionary implements Parcelable {
		public String id;

		public String name;

		public boolean selected = true;

		public String countryId;

		/** false greys the row out and makes it untappable */
		public boolean enabled = true;

		/** language code, for the language pickers */
		public String code;

		/** second id of a locally built entry (LocaleResources) */
		public String subId;

		/** built on the device rather than loaded by dictionary.getDictionary */
		public boolean local;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(id);
			out.writeString(name);
			out.writeString(countryId);
			out.writeString(code);
			out.writeString(subId);
			out.writeInt(enabled ? 1 : 0);
			out.writeInt(local ? 1 : 0);
		}

		public static final Creator<Dictionary> CREATOR = new Creator<Dictionary>() {

			@Override
			public Dictionary createFromParcel(Parcel source) {
				Dictionary dic = new Dictionary();
				dic.id = source.readString();
				dic.name = source.readString();
				dic.countryId = source.readString();
				dic.code = source.readString();
				dic.subId = source.readString();
				dic.enabled = source.readInt() != 0;
				dic.local = source.readInt() != 0;
				dic.selected = true;
				return dic;
			}

			@Override
			public Dictionary[] newArray(int size) {
				return new Dictionary[size];
			}
		};
	}
	
	public GetDictionaryInvokeItem(String dictionaryType, int parentid,
								   int level, int isAll) {
		// 24 × 3600 × 1000 = 86,400,000 ms, one day.
		setCacheTime(24 * 3600 * 1000);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "dictionary.getDictionary");
		params.put("dictionary_type", dictionaryType);
		// Numeric arguments are sent as decimal strings, e.g. parentid 12 becomes "12"; is_arr is
		// always "1".
		params.put("parent_id", parentid + "");
		params.put("level", level + "");
		params.put("is_arr", "1");
		params.put("is_all", isAll + "");
		setParams(params);
		setTag(ApiUrls.getWebTokenUrl());
	}
	
	@Override
	public void parse() {
		super.parse();
		// Each early return leaves dictionaries null rather than empty, so callers must check for
		// null.
		if (null == json) {
			return;
		}
		JsonBuilder dataObj = json.getJsonObject("data");
		if (null == dataObj) {
			return;
		}
		
		isEnd = dataObj.getInt("is_end");
		JsonArray jarr = dataObj.getJsonArray("list");
		if (null == jarr) {
			return;
		}
		
		dictionaries = new ArrayList<Dictionary>();
		for (int i = 0; i < jarr.length(); i++) {
			Dictionary dic = new Dictionary();
			
			JsonBuilder obj = jarr.getJsonObject(i);
			// Absent keys default to the empty string, so id, name and countryId are never null
			// for server-loaded entries.
			dic.id = obj.getString("id", "");
			dic.name = obj.getString("name", "");
			dic.countryId = obj.getString("country_id", "");
			dic.selected = true;
			
			dictionaries.add(dic);
		}
	}
}
