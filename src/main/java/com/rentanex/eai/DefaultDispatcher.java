/*
 * Routes each received message to a ReceiveHandler chosen by its code. A single shared instance
 * loads the table that maps codes to classes once, from the classpath file
 * dexpt.handler.properties, and creates each class by reflection. doDispatch looks the code up and
 * falls back to the handler stored under "__default__". A failure to route gives a ReceiveResult
 * with code -1 rather than an exception, and setHandlerMap can replace the whole table.
 */
package com.rentanex.eai;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class DefaultDispatcher implements Dispatcher {
	private Logger logger = Logger.getLogger(DefaultDispatcher.class);

	private DefaultDispatcher() {
	}

	private static DefaultDispatcher defaultDispatcher = null;

	/**
	 * Synchronized so that concurrent first calls build only one instance. The field is set only
	 * after init succeeds, so a failed load throws RuntimeException and the next call tries again.
	 */
	public static synchronized DefaultDispatcher getInstance() {
		if (defaultDispatcher != null)
			return defaultDispatcher;
		DefaultDispatcher d = new DefaultDispatcher();
		try {
			d.init();
		} catch (IOException e) {
			throw new RuntimeException("init eai dispatcher fatal...:"
					+ e.getMessage(), e);
		}
		defaultDispatcher = d;
		return defaultDispatcher;
	}

	private Map handlerMap = new HashMap();
	protected void init() throws IOException {
		Properties props = new Properties();
		Class clazz = DefaultDispatcher.class;
		ClassLoader clazzLoader = clazz.getClassLoader();
		InputStream is = null;
		try{
			is = clazzLoader.getResourceAsStream("dexpt.handler.properties");
			if (is == null) {
				throw new FileNotFoundException(
						"\"classpath:" + "dexpt.handler.properties" + "\" file not found...or open error...");
			}
			props.load(is);
		}finally{
			if ( is != null ){
				is.close();
			}
		}
		
		Set ks = props.keySet();
		Iterator iter = ks.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String handleClassName = props.getProperty(key);
			try {

				Class c = Class.forName(handleClassName);
				Object o = c.newInstance();

				// A class that loads but is not a ReceiveHandler is skipped without a log line.
				// Load and instantiation errors are printed and skipped as well, so one such bad
				// entry does not stop the others from loading.
				if (o instanceof ReceiveHandler) {
					handlerMap.put(key, o);
					
					System.out.println("Loaded Dexpt ReceiveHandler - " + key + " : " + handleClassName);
				}

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public ReceiveResult doDispatch(ReceiveMessage message) {
		if (message == null) {
			logger.warn("bad...message=null");
			ReceiveResult rr = new ReceiveResult();
			rr.setResultCode(-1);
			rr.setResultMessage("receiveMessage==null");
			return rr;
		}
		String msgCode = message.getCode();
		logger.info("to dispatch msg with msgCode: " + msgCode);
		if (msgCode == null) {
			logger.warn("bad...message.id=null");
			ReceiveResult rr = new ReceiveResult();
			rr.setResultCode(-1);
			rr.setResultMessage("receiveMessage.id==null");
			return rr;
		}
		ReceiveHandler handler = null;
		// Example: code "A" with no entry of its own but with a "__default__" entry goes to the
		// default handler; with neither entry the result is -1 "no handler".
		if (!handlerMap.containsKey(msgCode)) {
			if (!handlerMap.containsKey("__default__")) {
				logger.warn("no handler mapping with msgCode: " + msgCode);
				ReceiveResult rr = new ReceiveResult();
				rr.setResultCode(-1);
				rr.setResultMessage("no handler");
				return rr;
			}
			handler = (ReceiveHandler) handlerMap.get("__default__");
		} else {
			handler = (ReceiveHandler) handlerMap.get(msgCode);
			logger.info("dispathing...msg: " + msgCode + " handler: " + handler);
		}
		return handler.handle(message);
	}
	public Map getHandlerMap() {
		return handlerMap;
	}
	public void setHandlerMap(Map handlerMap) {
		this.handlerMap = handlerMap;
	}	
}
