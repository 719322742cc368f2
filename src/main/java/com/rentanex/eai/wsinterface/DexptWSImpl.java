/*
 * Holds the settings for sending over a web service (endpoint url, timeout, app code and whether
 * the app code comes from each message) and opens send sessions from them. Each openSession call
 * builds a new SOAP client stub for the endpoint and copies the current settings into a new
 * SendSessionWSImpl. Settings changed later therefore do not reach sessions already opened. setUrl
 * has to be called before openSession, and a malformed url ends in a DexptException.
 */
package com.rentanex.eai.wsinterface;

import com.rentanex.eai.Dexpt;
import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendSession;
import com.rentanex.eai.wsinterface.normalWS.DexptReceiveNormalWSSoapStub;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Service;
import org.apache.log4j.Logger;

public class DexptWSImpl implements Dexpt {
	
	private static Logger logger = Logger.getLogger(DexptWSImpl.class);
	
	private boolean isAppCodeByMsg = false;
	private String appCode = null;
	
	private String endPoint = null;
	/**
	 * A value of -1 means no timeout; openSession applies only values above zero.
	 */
	private int timeout = -1;

	public SendSession openSession() throws DexptException {
		logger.debug("to open the web service session");
			try {
				Service service = new Service();
				logger.debug("to create web-service client with url:" + endPoint);
				DexptReceiveNormalWSSoapStub  client = new  DexptReceiveNormalWSSoapStub (new URL(endPoint),service);	
				
				// With zero or a negative value the stub keeps its own default timeout.
				if(timeout > 0){
					logger.debug("to set timeout: " + timeout + " for session");
					client.setTimeout(timeout);
				}
				
				logger.debug("to create web-service SendSession");
				SendSessionWSImpl session = new SendSessionWSImpl();
				session.setClient(client);
				session.setAppCode(this.appCode);
				session.setAppCodeByMsg(this.isAppCodeByMsg);
				
				return session;
			} catch (AxisFault e) {
				logger.error("to open session failed...: "  + e.getMessage(), e);
				throw new DexptException("to open session failed...: "  + e.getMessage(), e);
			} catch (MalformedURLException e) {
				logger.error("to open session failed, bad endPoint(url) "+endPoint+", ...: "  + e.getMessage(), e);
				throw new DexptException("to open session failed, bad endPoint(url) "+endPoint+", ...: "  + e.getMessage(), e);
			}
	}

	public void setUrl(String url) {
		logger.debug("setting url : " + url);
		this.endPoint = url;
	}
	
	public String getUrl(){
		return this.endPoint;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Getter-style alias that returns the same flag as isAppCodeByMsg.
	 */
	public boolean getAppCodeByMsg(){
		return isAppCodeByMsg();
	}

	public boolean isAppCodeByMsg() {
		return isAppCodeByMsg;
	}

	public void setAppCodeByMsg(boolean isAppCodeByMsg) {
		this.isAppCodeByMsg = isAppCodeByMsg;
	}
}
