/*
 * Forwards every Dexpt call, openSession included, to one wrapped implementation that is fixed at
 * construction, either built from a class name by reflection or passed in, and exposed through
 * getInternalDexpt.
 */
package com.rentanex.eai;

import org.apache.log4j.Logger;

/**
 * This is only a proxy, not a internalDexpt.
 * 
 */
public class DefaultDexpt implements Dexpt {
	private static Logger logger = Logger.getLogger(DefaultDexpt.class);
	private Dexpt dexpt = null;
	
	public DefaultDexpt( String internalDexptClassName ){
		try{
			logger.info("new Dexpt instance with class-name:"+internalDexptClassName );
			// Class.forName plus newInstance needs a public no-argument constructor. Any failure
			// lands in the catch below, including a class that is not a Dexpt, which fails the
			// cast.
			Dexpt d = (Dexpt)Class.forName(internalDexptClassName).newInstance();
			if ( d instanceof DefaultDexpt ){
				// This IllegalArgumentException is itself caught below and reaches the caller
				// wrapped in a RuntimeException.
				throw new IllegalArgumentException("DefaultDexpt.internalDexpt must not a instance of DefaultDexpt");
			}
			dexpt = d;
			return;
		}catch( Exception e ){
			logger.error("bad InternalDexptClassName... do new instance failed...:"+e.getMessage(), e );
			throw new RuntimeException("bad InternalDexptClassName... do new instance failed...:"+e.getMessage(), e );
		}
	}
	public DefaultDexpt( Dexpt internalDexpt ){
		// instanceof is false for null, so a null delegate gets through and each forwarded call
		// then throws NullPointerException.
		if ( internalDexpt instanceof DefaultDexpt ){
			throw new IllegalArgumentException("DefaultDexpt.internalDexpt must not a instance of DefaultDexpt");
		}
		dexpt = internalDexpt;
	}
	
	public String getUrl() {
		
		return dexpt.getUrl();
	}

	public SendSession openSession() throws DexptException {
		
		return dexpt.openSession();
	}

	public void setUrl(String url) {
		dexpt.setUrl( url );
	}
	
	public Dexpt getInternalDexpt(){
		return dexpt;
	}
	public String getAppCode() {
		return dexpt.getAppCode();
	}
	public void setAppCode(String code) {
		dexpt.setAppCode( code );
	}
	public int getTimeout() {
		return dexpt.getTimeout();
	}
	public void setTimeout(int ms) {
		dexpt.setTimeout( ms );
	}

}
