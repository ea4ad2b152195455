/*
 * Reply to a sent chat message with chat type, login type, chat and party IDs, a status code and a
 * message time. No constructor sets length or type, and toString leaves out msgTime.
 */
package com.zendatec.sweetalk.protocol;

public class MsgTalkSendStatus extends MsgBase {

	private static final long serialVersionUID = 1L;

	public byte chatType;
	public byte loginType;
	public long chatId;
	public long fromCustId;
	public long toCustId;
	public int statusCode;
	public long msgTime;

	@Override
	public String toString() {
		return "MsgTalkSendStatus [chat_type=" + chatType + ", login_type="
				+ loginType + ", chat_id=" + chatId + ", from_cust_id="
				+ fromCustId + ", to_cust_id=" + toCustId + ", status_code="
				+ statusCode + ", start=" + start + ", len=" + length
				+ ", msg_no=" + msgNo + ", msg_type=" + msgType + ", msg_id="
				+ msgId + ", check_code=" + checkCode + ", end=" + end + "]";
	}
}
