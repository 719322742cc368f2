/*
 * Decorator over another Dexpt: the app code, timeout and URL accessors go straight to the wrapped
 * instance. openSession wraps each session the inner Dexpt opens in a LeiSendSession, built with
 * the configured SendMessageDao and cache-all flag. The inner Dexpt must be set before any other
 * method is used, because each one dereferences it.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.Dexpt;
import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendSession;
import com.rentanex.eai.ext.data.SendMessageDao;

/**
 * Wraps another Dexpt and opens LeiSendSession instances over its sessions <br> 
 */
public class LeiDexpt implements Dexpt {

	private Dexpt dexpt = null;
	
	private SendMessageDao sendMessageDao=null;
	
	private boolean isCacheAll = false;
	
	public Dexpt getDexpt() {
		return dexpt;
	}

	public void setDexpt(Dexpt dexpt) {
		// Any LeiDexpt is rejected as the inner instance, so one LeiDexpt can never wrap another
		// or itself.
		if(dexpt instanceof LeiDexpt){
			throw new IllegalArgumentException("internal DEXPT must not be itself... ");
		}
		this.dexpt = dexpt;
	}

	public String getAppCode() {
		return dexpt.getAppCode();
	}

	public int getTimeout() {
		return dexpt.getTimeout();
	}

	public String getUrl() {
		return dexpt.getUrl();
	}

	public SendSession openSession() throws DexptException {
		SendSession internalSession = dexpt.openSession();
		// Only failures while building the wrapper are converted here; a DexptException from the
		// inner openSession passes through unchanged.
		try {
			LeiSendSession reSess = new  LeiSendSession(internalSession,sendMessageDao);
			// Each new session takes the flag's value at the time it is opened, so later
			// setCacheAll calls affect only sessions opened afterwards.
			reSess.setCacheAll(this.isCacheAll);
			return reSess;
		} catch (Exception e) {
			throw new DexptException("open session failed!!..."+e.getMessage(),e);
		}
	}

	public void setAppCode(String code) {
		dexpt.setAppCode(code);
	}

	public void setTimeout(int ms) {
		dexpt.setTimeout(ms);
	}

	public void setUrl(String url) {
		dexpt.setUrl(url);
	}
	
	public SendMessageDao getSendMessageDao() {
		return sendMessageDao;
	}

	public void setSendMessageDao(SendMessageDao sendMessageDao) {
		this.sendMessageDao = sendMessageDao;
	}

	public void setCacheAll(boolean isCacheAll) {
		this.isCacheAll = isCacheAll;
	}
	
}
