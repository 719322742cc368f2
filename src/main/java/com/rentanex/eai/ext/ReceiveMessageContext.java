/*
 * Carries one received message through handling: the message itself, a result that starts as a
 * fresh ReceiveResult, and a free-form data map. DefaultExtDispatcher fills that map with the
 * application context, the mapping info and the handler repository before a handler reads it.
 */
package com.rentanex.eai.ext;

import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;

import java.util.HashMap;

/**
 * ReceiveMessageContext.
 * 
 */
public class ReceiveMessageContext {
	public static final String SOURCE_APP_CODE_KEY = "SOURCE_APP_CODE";
	public static final String MESSAGE_MAPPING_INFO_KEY = "MESSAGE_MAPPING_INFO";
	
	private HashMap dataMap = new HashMap();
	
	private ReceiveMessage receiveMessage = null;
	private ReceiveResult  receiveResult = null;
	public ReceiveMessageContext( ReceiveMessage receiveMessage ){
		this.receiveMessage = receiveMessage;
		// Created up front so that the dispatcher always has a result to return, even when the
		// handler never touches it.
		this.receiveResult = new ReceiveResult();
	}
	public ReceiveMessage getReceiveMessage() {
		return receiveMessage;
	}
	public void setReceiveMessage(ReceiveMessage receiveMessage) {
		this.receiveMessage = receiveMessage;
	}
	
	public ReceiveResult getReceiveResult() {
		return receiveResult;
	}
	public void setReceiveResult(ReceiveResult receiveResult) {
		this.receiveResult = receiveResult;
	}
	
	public HashMap getDataMap() {
		return dataMap;
	}
	public void setDataMap(HashMap dataMap) {
		this.dataMap = dataMap;
	}
	
	public Object get( Object key ){
		return this.dataMap.get( key );
	}
	
	public Object put( Object key, Object value ){
		return this.dataMap.put( key, value );
	}
}
