/*
 * Incoming kick notice with login type, customer ID and status code. No constructor sets length or
 * type, so both stay at zero until assigned.
 */
package com.zendatec.sweetalk.protocol;

public class MsgKicked extends MsgBase {

	private static final long serialVersionUID = 1L;
	
	public byte loginType;
	public long fromCustId;
	public int statusCode;

	@Override
	public String toString() {
		return "MsgLoginStatus [login_type=" + loginType + ", from_cust_id="
				+ fromCustId + ", status_code=" + statusCode + ", start="
				+ start + ", len=" + length + ", msg_no=" + msgNo
				+ ", msg_type=" + msgType + ", msg_id=" + msgId
				+ ", check_code=" + checkCode + ", end=" + end + "]";
	}
}
