/*
 * Holds one friend record and can be passed as a Parcelable or a Serializable. Only the fields up
 * to existFlag cross a Parcel. writeToParcel sends them with the memo JSON as text, taken from
 * infoJson when present, and CREATOR reads them back in the same order and rebuilds infoJson from
 * that text. getDisplayName prefers the memo in infoJson over custName.
 */
package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvotor.json.JsonBuilder;

import org.json.JSONException;

import java.io.Serializable;

/**
 * One row of the friend table (ChatDao) or of the friend list the server sends. statusId 0 is a
 * pending request, 1 a confirmed friend; readStatus 0 marks a request not yet seen. info is the
 * JSON text of infoJson (memo). The fields after existFlag only carry list-display state.
 */
public class FriendInfo implements Parcelable, Serializable {

	/**
	 * This is the Serializable version tag. Because infoJson is transient, Java serialization
	 * keeps only the info text.
	 */
	private static final long serialVersionUID = 1L;

	public long id;
	public long custId;
	public String custName;
	public String country;
	public int countryId;
	public int typeId;
	public String fromLang;
	public String toLang;
	public String auth;
	public long createTime;
	public int statusId;
	public int readStatus;
	public String info;
	/**
	 * Starts as an empty object so getMemo works on a new instance. Being transient, it comes back
	 * null after Java deserialization, and getMemo allows for that.
	 */
	public transient JsonBuilder infoJson = new JsonBuilder();
	public int existFlag;

	/**
	 * The list-display fields from here on are not written to the Parcel, so after one they arrive
	 * at their defaults: 0, false or null.
	 */
	public long groupId;
	public String groupName;
	public boolean lastInGroup;
	public String userId;
	public long updateTime;
	public boolean hideDivider;
	public String displayText;
	public int friendFlag;
	public int stateFlag;
	public int requestFlag;
	public int unreadFlag;
	public int silentFlag;
	public String metaData;
	public long syncId;
	public int langFlag;
	public String intro;

	public FriendInfo() {
	}

	public String getMemo() {
		if (this.infoJson != null) {
			// A null infoJson, a missing memo and an empty memo all end in "", so the method never
			// returns null.
			String memo = this.infoJson.optString("memo", "");
			if (!TextUtils.isEmpty(memo)) {
				return memo;
			}
		}
		return "";
	}

	/**
	 * Example: memo "work" with custName "user01" gives "work"; an empty memo gives "user01",
	 * which may itself be null.
	 */
	public String getDisplayName() {
		String memo = getMemo();
		if (!TextUtils.isEmpty(memo)) {
			return memo;
		}
		return this.custName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.custId);
		dest.writeString(this.custName);
		dest.writeString(this.country);
		dest.writeInt(this.countryId);
		dest.writeInt(this.typeId);
		dest.writeString(this.fromLang);
		dest.writeString(this.toLang);
		dest.writeString(this.auth);
		dest.writeLong(this.createTime);
		dest.writeInt(this.statusId);
		dest.writeInt(this.readStatus);
		// The live infoJson takes precedence over info, so a memo set in the JSON but not yet
		// copied into info is still sent. info is the fallback only when infoJson is null.
		dest.writeString(this.infoJson != null ? this.infoJson.toString() : this.info);
		dest.writeInt(this.existFlag);
	}

	public static final Parcelable.Creator<FriendInfo> CREATOR = new Parcelable.Creator<FriendInfo>() {

		@Override
		public FriendInfo createFromParcel(Parcel source) {
			FriendInfo fi = new FriendInfo();
			fi.id = source.readLong();
			fi.custId = source.readLong();
			fi.custName = source.readString();
			fi.country = source.readString();
			fi.countryId = source.readInt();
			fi.typeId = source.readInt();
			fi.fromLang = source.readString();
			fi.toLang = source.readString();
			fi.auth = source.readString();
			fi.createTime = source.readLong();
			fi.statusId = source.readInt();
			fi.readStatus = source.readInt();
			// info keeps the raw text as it was read, alongside the parsed infoJson.
			fi.info = source.readString();
			fi.existFlag = source.readInt();
			// An empty or unparsable info string gives an empty JsonBuilder, so infoJson is never
			// null after a Parcel read.
			if (TextUtils.isEmpty(fi.info)) {
				fi.infoJson = new JsonBuilder();
			} else {
				try {
					fi.infoJson = new JsonBuilder(fi.info);
				} catch (JSONException e) {
					fi.infoJson = new JsonBuilder();
				}
			}
			return fi;
		}

		@Override
		public FriendInfo[] newArray(int size) {
			return new FriendInfo[size];
		}
	};
}
