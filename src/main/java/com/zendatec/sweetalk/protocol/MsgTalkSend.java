/*
 * Outgoing chat message that sets type 3 but, unlike the login messages, leaves length at zero for
 * the sender to fill. contentLen is also not derived from content.
 */
package com.zendatec.sweetalk.protocol;

import app.util.ScreenUtils;

public class MsgTalkSend extends MsgBase {

	private static final long serialVersionUID = 1L;

	public byte chatType;
	public byte loginType = ProtocolConstants.DEFAULT_LOGIN_TYPE;
	public String loginAuth = "";
	/**
	 * Expiry defaults to ProtocolConstants.DEFAULT_EXPIRE_TIME.
	 */
	public int msgExpireTime = ProtocolConstants.DEFAULT_EXPIRE_TIME;
	/**
	 * msgTime is in seconds, while msgNo inherited from MsgBase is in milliseconds.
	 */
	public long msgTime = ScreenUtils.getCurrentTimeSeconds();
	public long chatId;
	public long fromCustId;
	public long toCustId;
	public int contentLen;
	public String content = "";

	public MsgTalkSend() {
		this.msgType = 3;
	}

	@Override
	public String toString() {
		return "MsgTalkSend [chat_type=" + chatType + ", login_type="
				+ loginType + ", login_auth=" + loginAuth
				+ ", msg_expire_time=" + msgExpireTime + ", msg_time="
				+ msgTime + ", chat_id=" + chatId + ", from_cust_id="
				+ fromCustId + ", to_cust_id=" + toCustId + ", content_len="
				+ contentLen + ", content=" + content + ", start=" + start
				+ ", len=" + length + ", msg_no=" + msgNo + ", msg_type="
				+ msgType + ", msg_id=" + msgId + ", check_code=" + checkCode
				+ ", end=" + end + "]";
	}
}
