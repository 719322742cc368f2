/*
 * Handles a received message by wrapping it in a ReceiveMessageContext, finding the
 * MessageContextHandler for its code in the injected repository, and returning the result that
 * handler leaves in the context. The context's data map carries the Spring ApplicationContext, the
 * mapping info for the code and the repository itself, for the handler to read. A missing handler
 * gives a ReceiveResult with code -1, and so does any Throwable, including the one raised when
 * release has nulled the repository.
 */
package com.rentanex.eai.ext;

import com.rentanex.eai.ReceiveHandler;
import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Handle receive adaptor
 * 
 *  
 */
public class DefaultExtDispatcher implements ReceiveHandler, ApplicationContextAware {
	private static Logger logger = Logger
			.getLogger(DefaultExtDispatcher.class);

	/**
	 * Mapping info is null when the cache has no row for the code, and it is stored anyway.
	 */
	protected ReceiveMessageContext convert(ReceiveMessage message) {
		
		ReceiveMessageContext rcvMsgCtx = new ReceiveMessageContext(message);
		rcvMsgCtx.getDataMap().put( MessageContextUtils.APP_CTX_KEY, this.applicationContext );
		logger.debug("convert message: "+message.getCode());
		
		MessageMappingInfo mappingInfo = this.handlerRepository.getMessageMappingInfoCache().getMessageMappingInfo(message.getCode());
		logger.debug("add para of mappingInfo: "+ mappingInfo);
		rcvMsgCtx.getDataMap().put( ReceiveMessageContext.MESSAGE_MAPPING_INFO_KEY, mappingInfo );
		rcvMsgCtx.getDataMap().put( "handlerRepository", this.handlerRepository );
		
		logger.debug("set MappingInfo: " + mappingInfo + " for message: " + message.getCode() );
		
		return rcvMsgCtx;
	}

	/**
	 * Returns whatever result the handler left in the context: the one created with the context,
	 * unless the handler replaced it.
	 */
	protected ReceiveResult convert(ReceiveMessageContext recMsgCtx) {
		return recMsgCtx.getReceiveResult();
	}

	public void init() {
	}

	public void release() {
		handlerRepository = null;
	}

	public ReceiveResult handle(ReceiveMessage rcvMsg) {
		try {
			ReceiveMessageContext rcvMsgCtx = convert(rcvMsg);
			
			MessageContextHandler handler = handlerRepository.get( rcvMsg.getCode() );
			
			if ( handler != null ){
				handler.handle( rcvMsgCtx );
				return convert(rcvMsgCtx);
			}else{
				logger.error("Have no Handler with the messge"+rcvMsg);
				ReceiveResult result = new ReceiveResult();
				result.setResultCode( -1 );
				result.setResultMessage("no handler for this message:"+rcvMsg+" in application");
				return result;
			}
			
		} catch (Throwable th) {
			logger.error("There are an Exception while doing handler:"
					+ th.getMessage(), th);
			ReceiveResult result = new ReceiveResult();
			result.setResultCode(-1);
			result.setResultMessage("There are an Exception while doing handler:"+th.getMessage());
			return result;
		}
	}

	private MessageContextHandlerRepository handlerRepository = null;
	public MessageContextHandlerRepository getHandlerRepository() {
		return handlerRepository;
	}

	public void setHandlerRepository(
			MessageContextHandlerRepository handlerRepository) {
		this.handlerRepository = handlerRepository;
	}

	
	private  ApplicationContext applicationContext = null;
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	protected ApplicationContext getApplicationContext(){
		return this.applicationContext;
	}
}
