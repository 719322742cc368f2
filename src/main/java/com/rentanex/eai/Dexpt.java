package com.rentanex.eai;

/**
 * The Dexpt is a Dynamic data Exchange Platform.
 *
 */
public interface Dexpt {
	
	/**
	 * This method will block when no connection avalable.
	 * if timeout setted, when timeout there will some exception throwed.
	 * @return SendSession
	 * @throws DexptException
	 */
	SendSession openSession() throws DexptException;

	void setUrl( String url );

	String getUrl();

	void setAppCode( String code );

	String getAppCode();
	
	/**
	 * Milliseconds, going by the parameter name. It bounds how long openSession may block.
	 */
	void setTimeout( int ms );
	int getTimeout();
	
	
}
