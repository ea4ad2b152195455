/*
 * Login request body with a login type defaulting to DEFAULT_LOGIN_TYPE, a customer ID and an auth
 * string defaulting to empty.
 */
package com.zendatec.sweetalk.protocol;

public class MsgLoginSend extends MsgBase {

	private static final long serialVersionUID = 1L;

	public byte loginType = ProtocolConstants.DEFAULT_LOGIN_TYPE;
	public long fromCustId;
	public String loginAuth = "";

	/**
	 * Fixes length at LOGIN_MSG_SIZE minus 16 and type at 1; MsgHeartBeat uses the same length
	 * with type 6.
	 */
	public MsgLoginSend() {
		this.length = ProtocolConstants.LOGIN_MSG_SIZE - (16);
		this.msgType = 1;
	}

	@Override
	public String toString() {
		return "MsgLoginSend [login_type=" + loginType + ", from_cust_id="
				+ fromCustId + ", login_auth=" + loginAuth + ", start=" + start
				+ ", len=" + length + ", msg_no=" + msgNo + ", msg_type="
				+ msgType + ", msg_id=" + msgId + ", check_code=" + checkCode
				+ ", end=" + end + "]";
	}

}
