/*
 * Models one chat message and converts it in both directions. populateFrom fills it from a
 * received packet; encodePacket builds wire bytes for sent, login, heartbeat and receipt packets;
 * the Parcelable methods pass it between components. Routing fields may arrive in the packet or
 * inside its JSON content. Values in the content win and are removed from the stored content.
 */
package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.im.HeartbeatMsg;
import com.alvotor.im.LoginMsg;
import com.alvotor.im.Msg;
import com.alvotor.im.ReceivedMsg;
import com.alvotor.im.ReceivedStatusMsg;
import com.alvotor.im.SentMsg;
import com.alvotor.json.JsonBuilder;

import org.json.JSONException;

public class ChatMsg implements Parcelable {
	public long id;
	public String fromCustName;
	public long chatId;
	public String chatName;
	public long fromCustId;
	public long toCustId;
	public long msgId;
	public String content;
	public String secondContent;
	public int type;
	public long msgTime;
	public String msgIdText;
	public int sendStatus;
	public int downStatus;
	public int readStatus;
	public int duplicateFlag;
	public int flagE;
	public int flagF;
	public int flagG;
	public float latitude;
	public float longitude;
	
	
	public long msgNo;
	
	public JsonBuilder contentJson;
	public JsonBuilder extrasJson;
	
	/**
	 * msgNo comes from getCurrentTimeMillis and msgTime from getCurrentTimeSeconds. Both JSON
	 * builders start empty so the parcel writer can call toString on them.
	 */
	public ChatMsg() {
		this.flagE = 0;
		this.flagF = 0;
		this.flagG = 0;
		this.latitude = 0;
		this.longitude = 0;
		this.id = 0;
		this.msgNo = ScreenUtils.getCurrentTimeMillis();
		this.msgTime = ScreenUtils.getCurrentTimeSeconds();
		this.contentJson = new JsonBuilder();
		this.extrasJson = new JsonBuilder();	
	}
	
	/**
	 * Packet fields are copied first, then overridden by matching keys in the JSON content, which
	 * are stripped out. For content {"type":1,"msg_id":"77","chat_id":9}, type becomes 1,
	 * msgIdText "77", chatId 9, and content ends as {"type":1}. If content is not valid JSON, the
	 * packet values and raw content stay, type is unchanged, and fromCustName and chatName are not
	 * set.
	 */
	public void populateFrom(ReceivedMsg pkt) {
		this.msgNo = pkt.msg_no;
		this.msgIdText = "" + pkt.msg_id;
		this.msgId = pkt.msg_id;
		this.msgTime = pkt.msg_time;
		this.chatId = pkt.chat_id;
		this.fromCustId = pkt.from_cust_id;
		this.toCustId = pkt.to_cust_id;
		this.content = pkt.content;
		
		try {					
			JsonBuilder jsonContent = new JsonBuilder(pkt.content);
			// The "type" key is read but left in the content JSON.
			this.type = jsonContent.readInt("type", 0);
			
			if ((jsonContent.containsKey("msg_id"))) {
				this.msgIdText = jsonContent.readString("msg_id");
				jsonContent.removeKey("msg_id");
			} else {
				this.msgIdText = "" + pkt.msg_id;
			}
			
			if ((jsonContent.containsKey("from_cust_id"))) {
				this.fromCustId = jsonContent.readLong("from_cust_id", 0L);
				jsonContent.removeKey("from_cust_id");
			}
			
			if ((jsonContent.containsKey("to_cust_id"))) {
				this.toCustId = jsonContent.readLong("to_cust_id", 0L);
				jsonContent.removeKey("to_cust_id");
			}
			
			if ((jsonContent.containsKey("chat_id"))) {
				this.chatId = jsonContent.readLong("chat_id", 0L);
				jsonContent.removeKey("chat_id");
			}
			
			if ((jsonContent.containsKey("from_cust_name"))) {
				this.fromCustName = jsonContent.readString("from_cust_name");
				jsonContent.removeKey("from_cust_name");
			} else {
				this.fromCustName = "";
			}
			
			if ((jsonContent.containsKey("chat_name"))) {
				this.chatName = jsonContent.readString("chat_name");
				jsonContent.removeKey("chat_name");
			} else {
				this.chatName = "";
			}
			
			this.content = jsonContent.toString();
			this.contentJson = jsonContent;
		} catch (JSONException je) {
		}
	}
	
	/**
	 * Builds bytes for packetType from this message plus the caller's id and auth. Returns null
	 * for an unknown packet type, or when needed data is missing or can't be parsed.
	 */
	public byte[] encodePacket(short packetType, long fromCustId, String cust_auth) {
		
		if (packetType == Msg.TYPE_SENT) {
			String msgStr = this.content;
			if (msgStr == null) {
				return null;
			}
			
			SentMsg pkt = new SentMsg();
			
			pkt.msg_no = this.msgNo;
			
			// it is fixed value for 1
			pkt.chat_type = Byte.parseByte("1");
			pkt.chat_id = this.chatId;
			
			pkt.from_cust_id = fromCustId;
			pkt.login_auth = cust_auth;
			pkt.to_cust_id = this.toCustId;
			
			JsonBuilder contentJson;
			try {
				contentJson = new JsonBuilder(msgStr);
			} catch (JSONException je) {
				return null;
			}
			
			// media message types are re-encoded with remote URLs
			if (this.type == 4 || this.type == 5 || this.type == 2 || this.type == 42) {
				String photoUrl = contentJson.readString("content");
				String videoUrl = contentJson.readString("video");
				if (photoUrl == null) {
					return null;
				}				
				// This check reads the original content, so a type 5 message needs a "video" key
				// there even when the URLs are later taken from secondContent.
				if ((this.type == 5) && (videoUrl == null)) { // 视频，视频URL不能为空
					return null;
				}
				if (!photoUrl.regionMatches(true, 0, "http", 0, 4)) {
					JsonBuilder secondJson;
					try {
						secondJson = new JsonBuilder(this.secondContent);
					} catch (JSONException je) {
						return null;
					}
					
					photoUrl = secondJson.readString("url");
					videoUrl = secondJson.readString("video");
				}
				
				JsonBuilder jsonContent;
				try {
					jsonContent = new JsonBuilder();
					jsonContent.putInt("type", this.type);
					jsonContent.putValue("msg_id", contentJson.requireValue("msg_id"));
					jsonContent.putValue("content", photoUrl);
					jsonContent.putValue("from_cust_name", contentJson.requireValue("from_cust_name"));
					if (this.type == 4) {					
						jsonContent.putValue("second", contentJson.requireValue("second"));
					}
					if (this.type == 5) {
						jsonContent.putValue("video", videoUrl);
					}
					pkt.content = jsonContent.toString();					
				} catch (JSONException je) {
					return null;
				}
			} else {
				// Other types send content unchanged, once it has parsed as JSON above.
				pkt.content = this.content;
			}
			
			if (pkt.content == null) {
				return null;
			}
			
			return pkt.GetBytes();
		} else if (packetType == Msg.TYPE_LOGIN) {
			LoginMsg packet = new LoginMsg();
			// Login uses a seconds-based msg_no, while the heartbeat below uses milliseconds.
			packet.msg_no = ScreenUtils.getCurrentTimeSeconds();
			packet.from_cust_id = fromCustId;
			packet.login_auth = cust_auth;
			return packet.GetBytes();
		} else if (packetType == Msg.TYPE_HEART_BAET) {
			// A heartbeat is not built without auth.
			if (cust_auth == null) {
				return null;
			}
			
			HeartbeatMsg packet = new HeartbeatMsg();
			packet.msg_no = ScreenUtils.getCurrentTimeMillis();
			packet.from_cust_id = fromCustId;
			packet.login_auth = cust_auth;
			return packet.GetBytes();
		} else if (packetType == Msg.TYPE_RECV_STATUS) {
			ReceivedStatusMsg packet = new ReceivedStatusMsg();
			// The receipt echoes this message's msgIdText, converted with TextUtil.toLongOrZero,
			// and its msgNo.
			packet.msg_id = TextUtil.toLongOrZero(this.msgIdText);
			packet.msg_no = this.msgNo;
			packet.from_cust_id = fromCustId;
			return packet.GetBytes();
		}
		
		return null;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings are written as "", so those fields read back as "" rather than null. The
		// order must match createFromParcel.
		dest.writeLong(this.id);
		dest.writeString(this.fromCustName != null ? this.fromCustName : "");
		dest.writeLong(this.chatId);
		dest.writeString(this.chatName != null ? this.chatName : "");
		dest.writeLong(this.fromCustId);
		dest.writeLong(this.toCustId);
		dest.writeLong(this.msgId);
		dest.writeString(this.content != null ? this.content : "");
		dest.writeString(this.secondContent != null ? this.secondContent : "");
		dest.writeInt(this.type);
		dest.writeLong(this.msgTime);
		dest.writeLong(this.msgNo);
		dest.writeString(this.msgIdText != null ? this.msgIdText : "");
		dest.writeInt(this.sendStatus);
		dest.writeInt(this.downStatus);
		dest.writeInt(this.readStatus);
		dest.writeInt(this.duplicateFlag);
		dest.writeInt(this.flagE);
		dest.writeInt(this.flagF);
		dest.writeInt(this.flagG);
		dest.writeFloat(this.latitude);
		dest.writeFloat(this.longitude);
		String contentStr = this.contentJson.toString();
		dest.writeString(contentStr != null ? contentStr : "");
		String extraStr = this.extrasJson.toString();
		dest.writeString(extraStr != null ? extraStr : "");
	}
	
	public static final Parcelable.Creator<ChatMsg> CREATOR = new Parcelable.Creator<ChatMsg>() {

		@Override
		public ChatMsg createFromParcel(Parcel source) {
			ChatMsg cm = new ChatMsg();
			cm.id = source.readLong();
			cm.fromCustName = source.readString();
			cm.chatId = source.readLong();
			cm.chatName = source.readString();
			cm.fromCustId = source.readLong();
			cm.toCustId = source.readLong();
			cm.msgId = source.readLong();
			cm.content = source.readString();
			cm.secondContent = source.readString();
			cm.type = source.readInt();
			cm.msgTime = source.readLong();
			cm.msgNo = source.readLong();
			cm.msgIdText = source.readString();
			cm.sendStatus = source.readInt();
			cm.downStatus = source.readInt();
			cm.readStatus = source.readInt();
			cm.duplicateFlag = source.readInt();
			cm.flagE = source.readInt();
			cm.flagF = source.readInt();
			cm.flagG = source.readInt();
			cm.latitude = source.readFloat();
			cm.longitude = source.readFloat();
			
			// Empty or unparsable JSON text gives an empty builder, for both content and extras.
			String contentStr = source.readString();
			if (TextUtils.isEmpty(contentStr)) {
				cm.contentJson = new JsonBuilder();
			} else {
				try {
					cm.contentJson = new JsonBuilder(contentStr);
				} catch (JSONException je) {
					cm.contentJson = new JsonBuilder();
				}
			}
			
			String extraStr = source.readString();
			if (TextUtils.isEmpty(extraStr)) {
				cm.extrasJson = new JsonBuilder();
			} else {
				try {
					cm.extrasJson = new JsonBuilder(extraStr);
				} catch (JSONException je) {
					cm.extrasJson = new JsonBuilder();
				}
			}
			
			return cm;
		}

		@Override
		public ChatMsg[] newArray(int size) {
			return new ChatMsg[size];
		}
	};
	
}
