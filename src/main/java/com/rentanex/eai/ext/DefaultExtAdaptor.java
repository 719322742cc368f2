/*
 * Adapts the ReceiveHandler interface to the single DefaultExtDispatcher bean found in the Spring
 * container from ContainerHolder, and hands each message straight to it.
 */
package com.rentanex.eai.ext;

import com.rentanex.eai.ReceiveHandler;
import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.ext.util.ContainerHolder;

import java.util.Map;

import org.springframework.context.ApplicationContext;

public class DefaultExtAdaptor implements ReceiveHandler {

  private boolean initialized = false;
  private DefaultExtDispatcher dispatcher;
	
  /**
   * The lookup is synchronized and done once. Zero or several beans throw IllegalStateException
   * and leave initialized false, so the next call looks again.
   */
  private synchronized DefaultExtDispatcher getDispatcher(){
    if(!initialized){
  	Map map = getAppContext().getBeansOfType(DefaultExtDispatcher.class);
  	int count = map.keySet().size();
  	if(count!=1){
  		throw new IllegalStateException("Only one Dispatcher allowed!");
  	}
  		
  	dispatcher = (DefaultExtDispatcher) map.values().toArray()[0];
    initialized = true;
  }
    
    return dispatcher;
  }
	public ReceiveResult handle(ReceiveMessage msg) {
		return getDispatcher().handle(msg);
	}
	
	protected ApplicationContext getAppContext(){
		return ContainerHolder.getContainer();

	}
	
}
