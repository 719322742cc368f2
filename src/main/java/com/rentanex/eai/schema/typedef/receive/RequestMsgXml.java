package com.rentanex.eai.schema.typedef.receive;

/**
 * Message sent to and received by the web service; the send time is a 14-digit yyyyMMddHHmmss
 * string.
 */
public class RequestMsgXml {
	private String sourceAppCode;	//the code of the system which sends the MESSAGE
	private String businessCode; //the code of the MESSAGE

	//the Time to Send, the format should be YYYYMMDDHHMMSS
	private String msgSendTime; 

	private String messageBody; //body of MESSAGE

	public String getBusinessCode() {
		return businessCode;
	}

	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	public String getMsgSendTime() {
		return msgSendTime;
	}

	public void setMsgSendTime(String msgSendTime) {
		this.msgSendTime = msgSendTime;
	}

	public String getSourceAppCode() {
		return sourceAppCode;
	}

	public void setSourceAppCode(String sourceAppCode) {
		this.sourceAppCode = sourceAppCode;
	}
	
	@Override
	public String toString() {
		// Only the code and send time are printed, so logging this object never writes out the
		// message body.
		return businessCode + " " + msgSendTime; 
	}
}
