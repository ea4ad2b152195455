/*
 * Common header for protocol messages: start and end markers and a flag from ProtocolConstants, a
 * check code, length, message number, ID and type. Several subclasses set length and type in their
 * constructors.
 */
package com.zendatec.sweetalk.protocol;

import java.io.Serializable;

import app.util.ScreenUtils;

public class MsgBase implements Serializable {
	private static final long serialVersionUID = 1L;

	public byte start = ProtocolConstants.MSG_START;
	public byte end = ProtocolConstants.MSG_END;
	public int checkCode;
	public int length;
	/**
	 * Defaults to the creation time in milliseconds.
	 */
	public long msgNo = ScreenUtils.getCurrentTimeMillis();
	public long msgId;
	public short msgType;
	public byte flag = ProtocolConstants.MSG_FLAG;
	
}
