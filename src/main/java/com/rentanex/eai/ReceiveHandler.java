package com.rentanex.eai;

/**
 * MessageHandler. The handler have to keep thread safty.
 *
 */
public interface ReceiveHandler {
	/**
	 * The handler have to keep thread safty.
	 * @param message ReceiveMessage
	 * @return ReceiveResult
	 */
	ReceiveResult handle( ReceiveMessage message );
}
