package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvotor.json.JsonBuilder;

import org.json.JSONException;

/** Reads an EliteMsg back in the order EliteMsg.writeToParcel wrote it. */
public class EliteMsgCreator implements Parcelable.Creator<EliteMsg> {

	@Override
	public EliteMsg createFromParcel(Parcel source) {
		EliteMsg msg = new EliteMsg();
		msg.msgId = source.readLong();
		msg.chatName = source.readString();
		msg.chatId = source.readLong();
		msg.fromAccount = source.readString();
		msg.fromCustId = source.readLong();
		msg.toCustId = source.readLong();
		msg.loginAuth = source.readString();
		msg.remark = source.readString();
		msg.msgType = source.readInt();
		msg.updateTime = source.readLong();
		msg.createTime = source.readLong();
		msg.extra = source.readString();
		msg.contentLen = source.readInt();
		msg.flagN = source.readInt();
		msg.flagO = source.readInt();
		msg.flagP = source.readInt();
		msg.statusQ = source.readInt();
		msg.statusR = source.readInt();
		msg.statusS = source.readInt();
		msg.extras = readJson(source.readString());
		msg.extraJson = readJson(source.readString());
		return msg;
	}

	/** The JSON text a parcel carried, or an empty object when there was none or it does not parse. */
	static JsonBuilder readJson(String text) {
		try {
			return text == null ? new JsonBuilder() : new JsonBuilder(text);
		} catch (JSONException e) {
			return new JsonBuilder();
		}
	}

	@Override
	public EliteMsg[] newArray(int size) {
		return new EliteMsg[size];
	}
}
