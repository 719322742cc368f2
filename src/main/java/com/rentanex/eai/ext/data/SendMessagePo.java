/*
 * Mutable row object with the id, code, body, numeric state and group name of one outbound
 * message. id and state default to 0 until set.
 */
package com.rentanex.eai.ext.data;

/**
 * 缓存表 sys_message_send 的一条记录
 */
public class SendMessagePo {
	private long msgId;
	private String msgCode;
	private String msgBody;
	private int msgState;
	private String msgGroupName;

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}

	public String getMsgBody() {
		return msgBody;
	}

	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	public String getMsgGroupName() {
		return msgGroupName;
	}

	public void setMsgGroupName(String msgGroupName) {
		this.msgGroupName = msgGroupName;
	}

	/**
	 * Leaves msgBody out so logging a row never dumps its content; id 7, code X, state 0 and no
	 * group print SendMessagePo[id=7 code=X state=0 group=null].
	 */
	public String toString() {
		return "SendMessagePo[id=" + msgId + " code=" + msgCode + " state=" + msgState + " group=" + msgGroupName + "]";
	}
}
