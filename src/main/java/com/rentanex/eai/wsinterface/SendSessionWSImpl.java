/*
 * Sends one message per call over the SOAP client stub it was given. It turns a SendMessage into a
 * RequestMsgXml stamped with the current time, and turns the reply into a SendResult. setClient
 * has to be called before send. The source app code is the fixed one set on the session or, when
 * isAppCodeByMsg is true, the first two characters of the message code. A remote failure becomes a
 * DexptException, a null reply gives null, and a null message throws NullPointerException.
 */
package com.rentanex.eai.wsinterface;

import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendMessage;
import com.rentanex.eai.SendResult;
import com.rentanex.eai.SendSession;
import com.rentanex.eai.schema.typedef.receive.RequestMsgXml;
import com.rentanex.eai.schema.typedef.receive.ReturnMsgXml;
import com.rentanex.eai.wsinterface.normalWS.DexptReceiveNormalWSSoapStub;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SendSessionWSImpl implements SendSession {
	/**
	 * Gives the fourteen-digit send time, from four-digit year down to seconds, in the form
	 * RequestMsgXml expects.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	private static Logger logger = Logger.getLogger(SendSessionWSImpl.class);
	
	private DexptReceiveNormalWSSoapStub client = null;
	private String appCode = null;
	private boolean closeFlag = false;
	
	private boolean isAppCodeByMsg = false;
	
	public DexptReceiveNormalWSSoapStub getClient() {
		return client;
	}

	public void setClient(DexptReceiveNormalWSSoapStub client) {
		this.client = client;
	}

	public SendResult send(SendMessage message) throws DexptException {
		logger.debug("to send message is : " + message);
		
		SendResult result = new SendResult();
		
		if(message != null){
			RequestMsgXml request = new RequestMsgXml();
			
			request.setBusinessCode(message.getCode());
			
			// The local variable shadows the field, so a code derived from one message never
			// replaces the session's app code for later messages.
			String appCode = this.appCode;
			if(this.isAppCodeByMsg){
				appCode = createAppCode(message.getCode());
			}
			
			logger.debug("to use app-code:" + appCode);
			request.setSourceAppCode(appCode);
			request.setMessageBody(message.getBody());
			request.setMsgSendTime(sdf.format(new Date()));
			
			logger.debug("create message to send with appCode:" + request.getSourceAppCode()
					+ " msgCode:" + request.getBusinessCode() + " timestamp:" + request.getMsgSendTime());
			
			try {
				logger.info("invoke the eai-client with requestXmlMsg:" + request);
				ReturnMsgXml re = client.dexptReceiveMsg(request);	//service method
				
				if(re != null){
					Integer rc = re.getResultCode();
					// A reply without a result code is reported with Integer.MIN_VALUE in its
					// place, and the result message is still copied.
					if(rc != null){
					    result.setResultCode(rc.intValue());
					}else{
						logger.warn("ReturnMsgXml.ResultCode is null... return the " + Integer.MIN_VALUE + "for return ");
						result.setResultCode(Integer.MIN_VALUE);
					}
				    result.setResultMessage(re.getResultMsg());
				    
					logger.debug("return the result: " + result);
					
					return result;
				}else{
					logger.warn("the return-msg from remote ... is null. the request is: " + message);
					return null;
				}
				
				
			} catch (RemoteException e) {
				logger.error(e.getMessage(), e);
				throw new DexptException(e.getMessage(), e);
			}
		}else{
			throw new NullPointerException("send(message)... message is null");
		}
	}

	public boolean isClosed() {
		return this.closeFlag;
	}

	public void close() {
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	
	/**
	 * derives the app code from the first two characters of the message code.
	 * @param messageCode the code of the message
	 * @return the app code
	 */
	protected String createAppCode(String messageCode) {
		// For message code AB1234 this gives AB. A code shorter than two characters throws
		// StringIndexOutOfBoundsException, and a null code throws NullPointerException.
		return messageCode.substring(0, 2);
	}
	
	/**
	 * Getter-style alias that returns the same flag as isAppCodeByMsg.
	 */
	public boolean getAppCodeByMsg(){
		return this.isAppCodeByMsg();
	}

	public boolean isAppCodeByMsg() {
		return isAppCodeByMsg;
	}

	public void setAppCodeByMsg(boolean isAppCodeByMsg) {
		this.isAppCodeByMsg = isAppCodeByMsg;
	}
}
