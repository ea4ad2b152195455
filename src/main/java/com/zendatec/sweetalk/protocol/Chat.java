/*
 * Holds one chat conversation's fields and passes it between Android components as a Parcelable.
 * The constructor fills defaults, writeToParcel and CREATOR handle fields in the same order, and a
 * memo stored in extraJson overrides the name for display.
 */
package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.ScreenUtils;

import com.alvotor.json.JsonBuilder;

import org.json.JSONException;

public class Chat implements Parcelable {
	public long chatId;
	public long fromCustId;
	public String name;
	public long ownerId;
	public long toCustId;
	public String avatarUrl;
	public String lastContent;
	public long createTime;
	public long updateTime;
	public String lastMsgTime;
	public int type;
	public int status;
	public int unreadCount;
	public int flags;
	
	/**
	 * New chats start with status 1, zero ids, counters and flags, and an empty extraJson.
	 * updateTime comes from getCurrentTimeMillis and createTime from getCurrentTimeSeconds.
	 */
	public Chat() {
		this.fromCustId = 0;
		this.ownerId = 0;
		this.toCustId = 0;
		this.status = 1;
		this.unreadCount = 0;
		this.flags = 0;
		this.updateTime = ScreenUtils.getCurrentTimeMillis();
		this.createTime = ScreenUtils.getCurrentTimeSeconds();
		this.extraJson = new JsonBuilder();
	}
	
	/**
	 * Free-form JSON for extra fields; its "memo" key is read by getMemo and getDisplayName.
	 */
	public JsonBuilder extraJson;
	
	/**
	 * Returns "" rather than null when there is no memo.
	 */
	public String getMemo() {
		if (this.extraJson != null) {
			String ret = this.extraJson.readString("memo");
			if (!TextUtils.isEmpty(ret)) {
				return ret;
			}
		}
		return "";
	}
	
	/**
	 * A non-empty memo wins; otherwise name is returned, which may be null.
	 */
	public String getDisplayName() {
		if (this.extraJson != null) {
			String memo = this.extraJson.readString("memo");
			if (!TextUtils.isEmpty(memo)) {
				return memo;
			}
		}
		return this.name;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel reads by position, so this order must match createFromParcel exactly. extraJson
		// is written as its JSON text and is expected to be set, as the constructor and CREATOR
		// ensure.
		dest.writeLong(this.chatId);
		dest.writeLong(this.fromCustId);
		dest.writeString(this.name);
		dest.writeLong(this.ownerId);
		dest.writeLong(this.toCustId);
		dest.writeString(this.avatarUrl);
		dest.writeString(this.lastContent);
		dest.writeLong(this.createTime);
		dest.writeLong(this.updateTime);
		dest.writeString(this.lastMsgTime);
		dest.writeInt(this.type);
		dest.writeInt(this.status);
		dest.writeInt(this.unreadCount);
		dest.writeInt(this.flags);
		dest.writeString(this.extraJson.toString());
	}
	
	public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {

		@Override
		public Chat createFromParcel(Parcel source) {
			Chat ci = new Chat();
			ci.chatId = source.readLong();
			ci.fromCustId = source.readLong();
			ci.name = source.readString();
			ci.ownerId = source.readLong();
			ci.toCustId = source.readLong();
			ci.avatarUrl = source.readString();
			ci.lastContent = source.readString();
			ci.createTime = source.readLong();
			ci.updateTime = source.readLong();
			ci.lastMsgTime = source.readString();
			ci.type = source.readInt();
			ci.status = source.readInt();
			ci.unreadCount = source.readInt();
			ci.flags = source.readInt();
			
			// A null or unparsable extra string yields an empty JsonBuilder, so extraJson is set
			// on every unparceled Chat.
			String extraStr = source.readString();
			
			if (extraStr == null) {
				ci.extraJson = new JsonBuilder();
			} else {
				try {
					ci.extraJson = new JsonBuilder(extraStr);					
				} catch (JSONException je) {
					ci.extraJson = new JsonBuilder();
				}
			}
			
			return ci;
		}

		@Override
		public Chat[] newArray(int size) {
			return new Chat[size];
		}
	};

}
