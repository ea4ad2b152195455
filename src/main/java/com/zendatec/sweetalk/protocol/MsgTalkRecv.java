/*
 * Incoming chat message with chat type, time, chat and party IDs, a content length and the text.
 * The header fields keep MsgBase defaults. contentLen is stored apart from content, and nothing
 * here keeps the two in step.
 */
package com.zendatec.sweetalk.protocol;

public class MsgTalkRecv extends MsgBase {

	private static final long serialVersionUID = 1L;

	public byte chatType;
	public long msgTime;
	public long chatId;
	public long fromCustId;
	public long toCustId;
	public int contentLen;
	public String content = "";// 消息内容

	@Override
	public String toString() {
		return "MsgTalkRecv [chat_type=" + chatType + ", msg_time=" + msgTime
				+ ", chat_id=" + chatId + ", from_cust_id=" + fromCustId
				+ ", to_cust_id=" + toCustId + ", content_len=" + contentLen
				+ ", content=" + content + ", start=" + start + ", len="
				+ length + ", msg_no=" + msgNo + ", msg_type=" + msgType
				+ ", msg_id=" + msgId + ", check_code=" + checkCode + ", end="
				+ end + "]";
	}
}
