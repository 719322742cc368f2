/*
 * Mutable bean pairing an int result code with a message for one send attempt. An unset instance
 * prints SendResult[0 null], because the int defaults to 0.
 */
package com.rentanex.eai;

/**
 * The result of sending a message.
 * 
 */
public class SendResult {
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
		return "SendResult[" + resultCode + " " + resultMessage + "]";
	}
}
