/*
 * Receives a request message from a web-service call, copies it into a ReceiveMessage, hands that
 * to the shared dispatcher and turns the dispatch result into the reply. A null request is still
 * dispatched, as a null message, and a null dispatch result gives a null reply instead of an empty
 * one.
 */
package com.rentanex.eai.wsinterface;

import com.rentanex.eai.DefaultDispatcher;
import com.rentanex.eai.Dispatcher;
import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.schema.typedef.receive.RequestMsgXml;
import com.rentanex.eai.schema.typedef.receive.ReturnMsgXml;

import org.apache.log4j.Logger;

/**
 * this webservice receives messages and hands them to the dispatcher.
 */
public class DexptAppReceive {
	
	private static Logger logger = Logger.getLogger(DexptAppReceive.class);
    
	/**
	 * receive the message and dispatch it.
	 * @param requ the received message
	 * @return the dispatch result, or null if there is none
	 */
	public ReturnMsgXml appReceiveMsg(RequestMsgXml requ) throws Exception {
		logger.debug("receiving Msg DTO: " + requ);
		ReturnMsgXml re =  receive(requ);
		logger.debug("returnnig Result DTO: " + re);
		return re;
	}
	
	private static ReturnMsgXml receive(RequestMsgXml requ) {
		Dispatcher dp = DefaultDispatcher.getInstance();		
		
		if (requ != null && requ.getMessageBody() != null) {
			logger.debug("RequestMsgXml.messageBody.length: " + requ.getMessageBody());
		}
		
		// Only the business code, source app code and body are copied; the send time of the
		// request does not reach the dispatcher.
		ReceiveMessage rm = new ReceiveMessage(); 
		if (requ != null) {
			rm.setCode(requ.getBusinessCode());
			rm.setSourceAppCode(requ.getSourceAppCode());
			rm.setBody(requ.getMessageBody());
		} else {
			logger.warn("the RequestMsgXml is null");
			rm = null;
		}
		
		// The dispatcher is called even when rm is null, so its handling of a null message decides
		// the reply in that case.
		ReceiveResult result = dp.doDispatch(rm);
		ReturnMsgXml ret = new ReturnMsgXml();
		if (result != null) {
		    // The int result code is boxed because the reply field takes an Integer.
		    ret.setResultCode(Integer.valueOf(result.getResultCode()));
		    ret.setResultMsg(result.getResultMessage());
		} else {
			logger.warn("the ReturnMsgXml will be null");
			ret = null;
		}
	
		return ret;
	}
}
