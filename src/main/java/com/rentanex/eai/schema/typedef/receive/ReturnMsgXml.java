/*
 * Bean carrying the hub's reply to dexptReceiveMsg, which the Axis stub fills through its bean
 * deserializer. The code is an Integer, so it may be null.
 */
package com.rentanex.eai.schema.typedef.receive;

public class ReturnMsgXml {
	private Integer resultCode; //the result code of handling the MESSAGE
	private String resultMsg; //the result description

	public Integer getResultCode() {
		return resultCode;
	}

	public void setResultCode(Integer resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	@Override
	public String toString() {
		// Prints "null null" when neither field was filled by the reply.
		return resultCode + " " + resultMsg;
	}
}
