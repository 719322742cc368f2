/*
 * Adapts the Dexpt contract to MQTT by handing out one injected SendSession. openSession returns
 * that same object on every call, so all callers share it, and it is null until setSendSession
 * runs. The app code, timeout and URL accessors store nothing, and the getters return null or 0
 * whatever was set.
 */
package com.rentanex.eai.ext.mqttv3;

import com.rentanex.eai.Dexpt;
import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendSession;

import org.apache.log4j.Logger;

public class DexptMqttImpl implements Dexpt {

	private static Logger logger = Logger.getLogger(DexptMqttImpl.class);

	private SendSession sendSession;

	public SendSession getSendSession() {
		return sendSession;
	}

	
	public void setSendSession(SendSession sendSession) {
		this.sendSession = sendSession;
	}

	

	@Override
	public String getAppCode() {
		return null;
	}

	@Override
	public int getTimeout() {
		return 0;
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public void setAppCode(String appCode) {

	}

	@Override
	public void setTimeout(int timeout) {

	}

	@Override
	public void setUrl(String url) {

	}
	
	
	@Override
	public SendSession openSession() throws DexptException{
		logger.debug("to open the mqtt session");
		try {
			return sendSession;
		} catch (Exception e) {
			logger.error("to open session failed...: " + e.getMessage(),e);
			throw new DexptException(
					"to open session failed...: " + e.getMessage(), e);
		}

	}

}
