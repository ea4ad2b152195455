/*
 * Heartbeat message with the same body fields as the login request: login type, customer ID and an
 * auth string that defaults to empty.
 */
package com.zendatec.sweetalk.protocol;

public class MsgHeartBeat extends MsgBase {

	private static final long serialVersionUID = 1L;

	public byte loginType = ProtocolConstants.DEFAULT_LOGIN_TYPE;
	public long fromCustId;
	public String loginAuth = "";

	/**
	 * Length is LOGIN_MSG_SIZE minus 16, the same as MsgLoginSend, and the type is 6.
	 */
	public MsgHeartBeat() {
		this.length = ProtocolConstants.LOGIN_MSG_SIZE - (16);
		this.msgType = 6;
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
