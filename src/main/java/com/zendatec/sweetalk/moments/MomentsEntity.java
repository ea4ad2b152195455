package com.zendatec.sweetalk.moments;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;

import app.valrara.MomentTag;
import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

/**
 * Fields are written to and read from the parcel in one fixed order, so adding or moving a field
 * means changing writeToParcel and CREATOR together. reserved1 and reserved2 are not parcelled and
 * come back as 0.
 */
public class MomentsEntity implements Parcelable {
	public long momentId;
	public String custId;
	public String custName;
	public String infoId;
	public String infoKey;
	public String content = "";
	public int isLike;
	public int reserved1 = 0;
	public int reserved2 = 0;
	public String urlLink = "";
	public String urlTitle = "";
	public String urlPic = "";
	public int statusId = 0;
	public int isShowMenu = 0; //  是否出现 举报 、 删除！
	public int creationDate = 0;
	public int isAuth;
	public String countryId; // 国家code
	public ArrayList<MomentTag> files;
	public int second;	//声音秒数
	public int typeId;
	public int categoryId;
	public String extraText;
	public JsonArray extras;
	// Kept for the older moments screens (fragment.*): the kind of feed row (5 = people one may know), how many
	// moments are new since the last look, the local publishing state (1 = failed, dropped from lists), the
	// likes as received and the counts shown, and what a story being made holds before it is sent.
	public int displayType;
	public int updateCount;
	public int publishState;
	/** The kind of story the video player wraps this moment in. */
	public int storyType;
	public JsonArray likes;
	public int shareCount;
	public int giftCount;
	public int viewCount;
	public int privacy;
	public String locationName = "";
	public String videoUrl = "";
	public String videoThumb = "";
	

	public static MomentsEntity fromJson(JsonBuilder json) {
		MomentsEntity entity = new MomentsEntity();
		entity.custId = json.getString("cust_id");
		entity.custName = json.getString("cust_name");
		entity.infoId = json.getString("info_id");
		entity.infoKey = json.getString("info_key");
		entity.content = json.getString("content");
		
		entity.isLike = json.getInt("is_like");
		entity.isShowMenu = json.getInt("is_show_menu");
		entity.creationDate = json.getInt("creation_date");
		entity.isAuth = json.getInt("is_auth");
		entity.second = json.getInt("second");
		entity.typeId = json.getInt("type_id");
		entity.categoryId = json.getInt("category_id");
		entity.statusId = json.getInt("status_id");
		entity.urlLink = json.getString("url");
		entity.urlTitle = json.getString("url_title");
		entity.urlPic = json.getString("url_pic");
		entity.countryId = json.getString("country_id");
		entity.displayType = json.getInt("display_type");
		entity.updateCount = json.getInt("update_count");
		// A missing "file" array gives an empty list here rather than null.
		JsonArray files = json.getJsonArray("file");
		if (files != null) {
			entity.files = MomentTag.parseList(files);
		} else {
			entity.files = new ArrayList<MomentTag>();
		}
		
		return entity;
	}
	
	public static ArrayList<MomentsEntity> parseList(JsonArray array) {
		ArrayList<MomentsEntity> list = new ArrayList<MomentsEntity>();
		// Entries that are not JSON objects are skipped, so the list can be shorter than the
		// array.
		for (int i = 0; i < array.length(); ++i) {
			JsonBuilder json = array.getObject(i);
			if (json != null) {
				MomentsEntity entity = fromJson(json);
				list.add(entity);
			}
		}
		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(momentId);
		dest.writeString(custId);
		dest.writeString(custName);
		dest.writeString(infoId);
		dest.writeString(infoKey);
		dest.writeString(content);
		dest.writeInt(isLike);
		dest.writeInt(isShowMenu);
		dest.writeInt(creationDate);
		dest.writeInt(isAuth);
		dest.writeInt(second);
		dest.writeInt(typeId);
		dest.writeInt(categoryId);
		dest.writeInt(statusId);
		dest.writeString(urlLink);
		dest.writeString(urlTitle);
		dest.writeString(urlPic);
		dest.writeString(countryId);
		dest.writeString(extraText);
		
		// A null extras is replaced on this object, so the reader always finds a string in this
		// slot.
		if(extras==null){
			extras = new JsonArray();
		}
		dest.writeString(extras.toString());
		
		JsonArray array = new JsonArray();
		// Each tag is written as {"s": label, "o": value}. A tag that fails to encode is dropped
		// without notice.
		for (int i = 0; files != null && i < files.size(); ++i) {
			JsonBuilder json = new JsonBuilder();
			try {
				json.put("s", files.get(i).label);
				json.put("o", files.get(i).value);
				array.put(json);
			} catch (JSONException e) {
			}
		}
		dest.writeString(array.toString());
		dest.writeInt(likeCount);
		dest.writeInt(commentCount);
		dest.writeString(comments == null ? null : comments.toString());
		dest.writeString(videoPath);
	}

	public static final Parcelable.Creator<MomentsEntity> CREATOR = new Creator<MomentsEntity>() {

		@Override
		public MomentsEntity createFromParcel(Parcel source) {
			MomentsEntity entity = new MomentsEntity();
			entity.momentId = source.readLong();
			entity.custId = source.readString();
			entity.custName = source.readString();
			entity.infoId = source.readString();
			entity.infoKey = source.readString();
			entity.content = source.readString();
			entity.isLike = source.readInt();
			entity.isShowMenu = source.readInt();
			entity.creationDate = source.readInt();
			entity.isAuth = source.readInt();
			entity.second = source.readInt();
			entity.typeId = source.readInt();
			entity.categoryId = source.readInt();
			entity.statusId = source.readInt();
			entity.urlLink = source.readString();
			entity.urlTitle = source.readString();
			entity.urlPic = source.readString();
			entity.countryId = source.readString();
			entity.extraText = source.readString();
			
			String extraJson = source.readString();
			if (extraJson != null) {
				JsonArray extra;
				try {
					// Malformed extras JSON becomes an empty array instead of failing the
					// unparcel.
					extra = new JsonArray(extraJson);
				} catch (JSONException e) {
					extra = new JsonArray();
				}
				entity.extras = extra;
			}else{
				entity.extras = new JsonArray();
			}
			
			String filesJson = source.readString();
			if (filesJson != null) {
				JsonArray files = null;
				try {
					files = new JsonArray(filesJson);
				} catch (JSONException e) {
				}
				entity.files = MomentTag.parseList(files);
			}
			// This covers an absent or unparseable files string, so files is never null after
			// unparcelling.
			if (entity.files == null) {
				entity.files = new ArrayList<MomentTag>();
			}
			entity.likeCount = source.readInt();
			entity.commentCount = source.readInt();
			String commentsJson = source.readString();
			if (commentsJson != null) {
				try {
					entity.comments = new JsonArray(commentsJson);
				} catch (JSONException e) {
					entity.comments = new JsonArray();
				}
			}
			entity.videoPath = source.readString();

			return entity;
		}

		@Override
		public MomentsEntity[] newArray(int size) {
			return new MomentsEntity[size];
		}
	};

	// Kept for the older moments screens: counts shown on a moment, its comments as received,
	// and the local path of its converted video (also kept in the local moments table).
	public int likeCount;
	public int commentCount;
	public JsonArray comments;
	public String videoPath;

	// Tips this moment received while its article page is open (counted on that page, not parcelled).
	public int tipCount;

	// The date label a customer's moments list shows beside a moment (CustMomentsActivity.groupByDate:
	// only the first moment of a day keeps it) and whether it falls on the same day as the first.
	public String year = "";
	public String month = "";
	public String day = "";
	public boolean sameAsFirst;

	// What the article editor (PublishArticleActivity) sets on the article it publishes: its share
	// address, its state, that it is an article, its remark and the time (HH:mm) the editor opened.
	public String shareUrl = "";
	public int state;
	public int articleFlag;
	public String remark = "";
	public String timeText = "";
}
