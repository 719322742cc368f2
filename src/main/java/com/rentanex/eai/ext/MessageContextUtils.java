/*
 * Reads back the Spring ApplicationContext that DefaultExtDispatcher stores in each
 * ReceiveMessageContext under APP_CTX_KEY, throwing IllegalArgumentException when that entry is
 * absent or of another type.
 */
package com.rentanex.eai.ext;

import org.springframework.context.ApplicationContext;

/**
 * MessageContextUtils.
 * 
 */
public class MessageContextUtils {
	public static final String APP_CTX_KEY="MSG_CTX_APP_CTX";
	
	public static ApplicationContext getSpringAppCtx( ReceiveMessageContext context ){
		Object obj = context.get( APP_CTX_KEY );
		if ( obj instanceof ApplicationContext ){
			return (ApplicationContext)obj;
		}else{
			throw new IllegalArgumentException("the context with the message:"+context.getReceiveMessage()+" have no ApplicationContext" );
		}
	}
}
