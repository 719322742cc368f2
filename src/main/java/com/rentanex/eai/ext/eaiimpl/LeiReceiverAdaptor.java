/*
 * Receive handler that forwards every message to the single LeiReceiver bean found in the Spring
 * context that ContainerHolder supplies, resolving that bean lazily on first use and reusing it
 * afterwards.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ReceiveHandler;
import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.ext.util.ContainerHolder;

import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * Delegates received messages to the single LeiReceiver bean of the Spring context <br> 
 */
public class LeiReceiverAdaptor implements ReceiveHandler {

	private boolean initialized = false;

    private LeiReceiver receiver;
    
    /**
     * Synchronized, so concurrent first calls resolve the bean only once. With zero or several
     * LeiReceiver beans it throws and leaves initialized false, so the next call tries the lookup
     * again.
     */
    private synchronized LeiReceiver getReceiver() {
        if (!initialized) {
            ApplicationContext appContext = getAppContext();
            Map map = appContext.getBeansOfType(LeiReceiver.class);
            int count = map.keySet().size();
            if (count != 1) {
                throw new IllegalStateException("Only one LeiReceiver allowed!");
            }
            receiver = (LeiReceiver) map.values().toArray()[0];            
            initialized = true;
        }
        return receiver;
    }	
	
	public ReceiveResult handle(ReceiveMessage msg) {
	    System.out.println("...handle by LeiReceiverAdaptor...");
		return getReceiver().handle(msg);
	}    
	
	/**
	 * Protected, so a subclass can supply a different ApplicationContext, for example in tests.
	 */
	protected ApplicationContext getAppContext(){
	    System.out.println("...load springContext...");
	    return ContainerHolder.getContainer();
	}
}
