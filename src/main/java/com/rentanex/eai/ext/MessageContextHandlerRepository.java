/*
 * Holds the MessageContextHandler for each message code and builds that table from a
 * MessageMappingInfoCache. init creates each mapping's handler class by reflection, logging and
 * skipping names that are null or fail to load, then passes the map to setHandlerMap, which keeps
 * only MessageContextHandler instances. Each rebuild swaps in a new map rather than editing the
 * old one, so refresh simply runs init again. release drops both the map and the cache, so get
 * fails until setHandlerMap or init with a cache runs.
 */
package com.rentanex.eai.ext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The handler repository.  in sample implements
 * 	
 */
public class MessageContextHandlerRepository {
	private static Logger logger = Logger.getLogger(MessageContextHandlerRepository.class);
	private Map/*<String(messageCode), MessageContextHandler>*/ handlerMap = new HashMap(0);
	private MessageMappingInfoCache messageMappingInfoCache = null;
	
	public MessageMappingInfoCache getMessageMappingInfoCache() {
		return messageMappingInfoCache;
	}

	public void setMessageMappingInfoCache(
			MessageMappingInfoCache messageMappingInfoCache) {
		this.messageMappingInfoCache = messageMappingInfoCache;
	}

	/**
	 * Filters into a fresh HashMap. Any value that is not a MessageContextHandler, null included,
	 * is logged and dropped.
	 */
	public void setHandlerMap( Map/*<String(messageCode), MessageContextHandler>*/ map){
		HashMap reMap = new HashMap();
		Set ks = map.keySet();
		Iterator iter = ks.iterator();
		while (iter.hasNext()) {
			String msgCode = (String) iter.next();
			Object obj = map.get(msgCode);
			if (obj instanceof MessageContextHandler) {
				reMap.put(msgCode, obj);
				logger.info("Load handler msgCode: " + msgCode+ " handler: " + obj);
			} else {
				logger.warn("...bad handler,it will be ignored ... msgCode: "
						+ msgCode + " handler: " + obj);
			}
		}
		this.handlerMap = reMap;
	}
	public MessageContextHandler get( String messageCode ){
		return (MessageContextHandler)this.handlerMap.get( messageCode );
	}
	/**
	 * Edits the current map in place; the next init or refresh discards the change.
	 */
	public MessageContextHandler put( String messageCode, MessageContextHandler newHandler ){
		return (MessageContextHandler)this.handlerMap.put( messageCode, newHandler );
	}
	
	public /*Set<String>*/Set keySet(){
		return handlerMap.keySet();
	}
	/**
	 * Example: code A naming class X and code B with a null name give a map holding only A. A
	 * class that loads but is not a MessageContextHandler is still created here, then dropped by
	 * setHandlerMap.
	 */
	public void init( MessageMappingInfoCache mappingInfoCache ) {  
		// instantiate each handler class named in the mapping info
		System.out.println("to create handler with 'messageMappingInfoCache'");
		Map handlerMap = new HashMap();
		Set ks = mappingInfoCache.keySet();
		Iterator iter = ks.iterator();
		while (iter.hasNext()) {
			String msgCode = (String) iter.next();
			MessageMappingInfo mappingInfo = mappingInfoCache.getMessageMappingInfo(msgCode);
			String handlerClassName = mappingInfo.getHandlerName();
			if ( handlerClassName != null ){
				try{
					 Object obj = Class.forName( handlerClassName ).newInstance();
					 handlerMap.put( msgCode,obj);
				}catch(InstantiationException e ){
					logger.warn("failed creating handler. the handler Class-name is:"+handlerClassName+" "+e.getMessage() );
				}catch(IllegalAccessException e ){
					logger.warn("failed creating handler. the handler Class-name is:"+handlerClassName+" "+e.getMessage() );
				}catch(ClassNotFoundException e ){
					logger.warn("failed creating handler. the handler Class-name: "+handlerClassName+"is not found!! "+e.getMessage() );
				}
			}else{
				logger.warn("failed creating handler. the handler Class-name: is null ");
			}
		}
		this.setHandlerMap(handlerMap);
	}
	
	public void refresh( MessageMappingInfoCache mappingInfoCache ){
		this.init( mappingInfoCache );
	}
	
	/**
	 * Does nothing while no cache is injected, leaving the handler table as it was.
	 */
	public void init() { 
		if ( messageMappingInfoCache != null )
			this.init( messageMappingInfoCache );
	}
	public void refresh(){
		if ( messageMappingInfoCache != null )
			this.refresh( messageMappingInfoCache );
	}
	public void release(){
		this.handlerMap.clear();
		this.handlerMap = null;
		this.messageMappingInfoCache = null;
	}
}
