/*
 * Mutable bean pairing an int result code with a text message for a handled inbound message. It
 * starts as 0 and null, printing ReceiveResult[0 null] until set.
 */
package com.rentanex.eai;

/**
 * The result of handling a received message.
 * 
 */
public class ReceiveResult {
	private int resultCode;
	private String resultMessage;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String toString() {
		return "ReceiveResult[" + resultCode + " " + resultMessage + "]";
	}
}
