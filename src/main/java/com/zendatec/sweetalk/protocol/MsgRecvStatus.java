/*
 * Receive-status message carrying a login type and a customer ID.
 */
package com.zendatec.sweetalk.protocol;

public class MsgRecvStatus extends MsgBase {

	private static final long serialVersionUID = 1L;

	public byte loginType = ProtocolConstants.DEFAULT_LOGIN_TYPE;
	public long fromCustId;

	/**
	 * Length is RECV_STATUS_MSG_SIZE minus 16 and the type is 8, each set once here.
	 */
	public MsgRecvStatus() {
		this.length = ProtocolConstants.RECV_STATUS_MSG_SIZE - (16);
		this.msgType = 8;
	}

	@Override
	public String toString() {
		return "MsgRecvStatus [login_type=" + loginType + ", from_cust_id="
				+ fromCustId + ", start=" + start
				+ ", len=" + length + ", msg_no=" + msgNo + ", msg_type="
				+ msgType + ", msg_id=" + msgId + ", check_code=" + checkCode
				+ ", end=" + end + "]";
	}
}
