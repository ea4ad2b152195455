/*
 * Parcelable message record carrying chat, sender and receiver IDs, an auth string, timestamps,
 * numbered flags and statuses, plus two JSON builders. writeToParcel writes the fields in a fixed
 * order, and EliteMsgCreator has to read them back in that same order with matching types.
 */
package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ScreenUtils;
import com.alvotor.json.JsonBuilder;

/**
 * 
 *         精彩瞬间和赞/捐赠消息
 */
public class EliteMsg implements Parcelable {

	public long msgId = 0;
	public String chatName;
	public long chatId; // 默认为0
	public String fromAccount;
	public long fromCustId; // 发起方ID
	public long toCustId; // 接收方ID
	public String loginAuth;
	public String remark;
	public int msgType;
	/**
	 * updateTime defaults to the current time in seconds and createTime to milliseconds, so the
	 * two are on different scales.
	 */
	public long updateTime = ScreenUtils.getCurrentTimeSeconds();
	public long createTime = ScreenUtils.getCurrentTimeMillis();
	public String extra;
	public int contentLen;
	public int flagN;
	public int flagO;
	public int flagP;
	public int statusQ = 0;
	public int statusR = 0;
	public int statusS = 0;

	/**
	 * Both builders are written as their toString output, so they cross the Parcel as strings.
	 */
	public JsonBuilder extras = new JsonBuilder();
	public JsonBuilder extraJson = new JsonBuilder();
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(msgId);
		dest.writeString(chatName);
		dest.writeLong(chatId);
		dest.writeString(fromAccount);
		dest.writeLong(fromCustId);
		dest.writeLong(toCustId);
		dest.writeString(loginAuth);
		dest.writeString(remark);
		dest.writeInt(msgType);
		dest.writeLong(updateTime);
		dest.writeLong(createTime);
		dest.writeString(extra);
		dest.writeInt(contentLen);
		dest.writeInt(flagN);
		dest.writeInt(flagO);
		dest.writeInt(flagP);
		dest.writeInt(statusQ);
		dest.writeInt(statusR);
		dest.writeInt(statusS);
		dest.writeString(extras.toString());
		dest.writeString(extraJson.toString());
	}

	/**
	 * Reading is done by a separate EliteMsgCreator class.
	 */
	public static final Parcelable.Creator<EliteMsg> CREATOR = new EliteMsgCreator();
}
