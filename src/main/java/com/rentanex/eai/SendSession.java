package com.rentanex.eai;

/**
 * Session from the message sender stand for the long connection.
 * 
 */
public interface SendSession {
	/**
	 * @param message SendMessage
	 * @return SendResult
	 * @throws DexptException
	 */
	SendResult send(SendMessage message) throws DexptException;

	void setAppCode(String code);

	String getAppCode();

	/**
	 * Ends the long connection this session stands for.
	 */
	void close();
}
