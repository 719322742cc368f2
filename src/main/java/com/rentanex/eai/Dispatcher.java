package com.rentanex.eai;

/** 
 *  Handle receive adaptor
 */
public interface Dispatcher {
	/**
	 * do dispatch for the receive message.
	 * @param message ReceiveMessage
	 * @return ReceiveResult
	 */
	ReceiveResult doDispatch( ReceiveMessage message );
}
