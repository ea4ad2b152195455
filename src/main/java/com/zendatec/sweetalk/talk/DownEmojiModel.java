/*
 * Describes one emoji pack, built from a JSON object by fromJson or from a Parcel when passed
 * between screens. listFromJson turns a JSON array into packs, dropping null entries and any pack
 * fromJson rejects. owned is not read from JSON, so it starts false and is set by callers.
 */
package com.zendatec.sweetalk.talk;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvotor.json.JsonBuilder;
import com.alvotor.json.JsonArray;

import java.util.ArrayList;

public class DownEmojiModel implements Parcelable {

	public int id;
	public String name;
	public int price;
	public String pic;
	public String ext;
	public boolean owned = false;
	public ArrayList<DownEmojiFileModel> files;

	public String description;//描述

	public int tipsCount;//打赏数

	public String summary;//介绍

	public String custId;//作者id

	public String custName;//作者名称

	public DownEmojiModel(){
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; changing one side
	 * without the other misaligns every later field.
	 */
	public DownEmojiModel(Parcel in) {
		id = in.readInt();
		name = in.readString();
		price = in.readInt();
		pic = in.readString();
		ext = in.readString();
		// owned travels as a single byte, 1 for true and 0 for false.
		owned = in.readByte() != 0;
		// A null files list is written by writeTypedList as a -1 length and comes back as null
		// here.
		files = in.createTypedArrayList(DownEmojiFileModel.CREATOR);
		description = in.readString();
		tipsCount = in.readInt();
		summary = in.readString();
		custId = in.readString();
		custName = in.readString();
	}

	public static final Creator<DownEmojiModel> CREATOR = new Creator<DownEmojiModel>() {
		@Override
		public DownEmojiModel createFromParcel(Parcel in) {
			return new DownEmojiModel(in);
		}

		@Override
		public DownEmojiModel[] newArray(int size) {
			return new DownEmojiModel[size];
		}
	};

	public static DownEmojiModel fromJson (JsonBuilder json){
		DownEmojiModel itemData = new DownEmojiModel();
		itemData.id = json.getInt("id");
		itemData.name = json.getString("name");
		itemData.custId = json.getString("cust_id");
		itemData.custName = json.getString("cust_name");
		itemData.description = json.getString("description");
		itemData.summary = json.getString("summary");
		itemData.pic = json.getString("pic");
		itemData.ext = json.getString("ext");
		itemData.price  = json.getInt("price");
		itemData.tipsCount  = json.getInt("tips_count");
		// A missing file list leaves files null and the pack is still returned.
		JsonArray files = json.getList("file");
		if(null != files){
			ArrayList<DownEmojiFileModel> datas = new ArrayList<>();
			for (int i = 0, count = files.size(); i < count; i++) {
				JsonBuilder builder =files.getObject(i);
				if (builder != null) {
					DownEmojiFileModel model = new DownEmojiFileModel();
					model.id = builder.getInt("id");
					model.name = builder.getString("name");
					datas.add(model);
				}
			}
			// A file list that is present but yields no usable entries, for example when all its
			// elements are null, makes the whole pack invalid and fromJson returns null.
			if(datas.size() == 0){
				return null;
			}
			itemData.files = datas;
		}
		return itemData;
	}

	public static ArrayList<DownEmojiModel> listFromJson (JsonArray array){
		ArrayList<DownEmojiModel> datas = new ArrayList<>();
		for (int i = 0; i < array.size(); i++) {
			JsonBuilder json = array.getObject(i);
			if (json != null) {
				// A null from fromJson marks a rejected pack and is skipped, so the result can be
				// shorter than the array.
				DownEmojiModel data = DownEmojiModel.fromJson(json);
				if (data != null) {
					datas.add(data);
				}
			}
		}
		return datas;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(price);
		dest.writeString(pic);
		dest.writeString(ext);
		dest.writeByte((byte) (owned ? 1 : 0));
		dest.writeTypedList(files);
		dest.writeString(description);
		dest.writeInt(tipsCount);
		dest.writeString(summary);
		dest.writeString(custId);
		dest.writeString(custName);
	}
}
