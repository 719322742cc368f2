package com.rentanex.eai.ext;

/**
 * For Spring IOC handle.
 * 
 */
public interface MessageContextHandler {
	/**
	 * Reports its outcome by changing or replacing context.getReceiveResult().
	 */
	void handle( ReceiveMessageContext context );
}
