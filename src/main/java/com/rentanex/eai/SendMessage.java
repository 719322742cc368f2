/*
 * Mutable bean holding an outbound message's code and body. Its string form shows only the code,
 * never the body.
 */
package com.rentanex.eai;

/**
 * The message to send to the Dexpt.
 * 
 */
public class SendMessage {
	private String code;
	private String body;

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

	public String toString() {
		return "SendMessage[code=" + code + "]";
	}
}
