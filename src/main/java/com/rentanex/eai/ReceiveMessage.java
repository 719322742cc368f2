/*
 * Mutable bean holding an inbound message's code, body and source application code. The string
 * form shows only code and source, leaving the body out of log lines.
 */
package com.rentanex.eai;

/**
 * The message received from the Dexpt.
 * 
 */
public class ReceiveMessage {
	private String code;
	private String body;
	private String sourceAppCode;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSourceAppCode() {
		return sourceAppCode;
	}

	public void setSourceAppCode(String sourceAppCode) {
		this.sourceAppCode = sourceAppCode;
	}

	public String toString() {
		return "ReceiveMessage[code=" + code + " sourceAppCode=" + sourceAppCode + "]";
	}
}
