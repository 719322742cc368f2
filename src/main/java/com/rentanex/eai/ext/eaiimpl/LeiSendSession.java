/*
 * Wraps another send session with a database cache so that outgoing messages keep their order. A
 * message goes straight to the wrapped session only when the DAO reports the cache empty;
 * otherwise it is appended to the cache for later delivery. A failed direct send also falls back
 * to the cache, and with cache-all enabled every direct send is recorded there too, with its
 * outcome state. Close, app code and the internal session are passed through to the wrapped
 * session.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendMessage;
import com.rentanex.eai.SendResult;
import com.rentanex.eai.SendSession;
import com.rentanex.eai.ext.data.SendMessageDao;

import java.util.Date;

import org.apache.log4j.Logger;

public class LeiSendSession implements SendSession {
	private static Logger logger=Logger.getLogger(LeiSendSession.class);
	private static Logger interfaceTracelogger=Logger.getLogger("DEXPTCLIENT.TRACE.SEND");
	
	private SendMessageDao sendMessageDao=null;
	private SendSession session=null;
	/**
	 * When true, messages sent directly are also written to the cache as a record; set through
	 * setCacheAll.
	 */
	private boolean isCacheAll=false;
	public LeiSendSession(SendSession session,SendMessageDao sendMessageDao){
		this.session=session;
		this.sendMessageDao=sendMessageDao;
	}
	public SendSession getInternalSession(){
		return session;
	}
	public void close() {
		session.close();
	}

	public SendResult send(SendMessage message) throws DexptException {
		long beginTime= new Date().getTime();
		interfaceTracelogger.debug("send begin");
		try{
			SendResult sr=null;
			try {

				// While older messages still wait in the cache, sending this one directly would
				// let it overtake them, so it is queued instead.
				boolean isEmpty=sendMessageDao.checkEmpty();
				if(isEmpty){
					try{
						long sendbeginTime= new Date().getTime();
						sr=session.send(message);
						interfaceTracelogger.debug("internal-session send end. cost:"+(new Date().getTime()-sendbeginTime));
						if(sr.getResultCode()<0)
							logger.error("the EAI return the bad Result for send message: "+message);
						if(isCacheAll){
							// A negative result code is stored as waiting for resend (-1),
							// anything else as complete (1).
							int state=(sr.getResultCode()<0 ? SendConstant.STATE_SEND_FAILED_WAITING_RESEND:SendConstant.STATE_SEND_COMPLETE);
							long id=sendMessageDao.addSendMessage(message, null,state);
							logger.debug("write message into cache as log. the message seq-id:"+id);
						}
					}catch(DexptException de){
						de.printStackTrace();
						// 写入数据库缓冲
						long id=sendMessageDao.addSendMessage(message);
						logger.warn("write message into cache as log. the message seq-id:"+id);
						// The caller gets a cache result: code 1 if the row got a positive id, -1
						// otherwise.
						sr=cacheResult(id);
						sr.setResultMessage("Have a Exception...,put this message into DB-Cache.");
					}
					return sr;
				}
				// 写入数据库缓冲
				long id=sendMessageDao.addSendMessage(message);
				sr=cacheResult(id);
				sr.setResultMessage("Have message to send in DB-Cache, put this message into it.");
				return sr;

			}catch(Exception e){
				e.printStackTrace();
				throw new DexptException(e.getMessage());
			}
		}finally{
			interfaceTracelogger.debug("send end. cost:"+(new Date().getTime()-beginTime));
		}

	}
	/**
	 * Maps a cache row id to a result; for example id 42 gives code 1 and id 0 gives code -1.
	 * Callers then replace the message text.
	 */
	private SendResult cacheResult(long id){

		SendResult sr=new SendResult();
		if(id>0){
			sr.setResultCode(1);
			sr.setResultMessage("have been written into cache...");
		}
		else {
			sr.setResultCode(-1);
			sr.setResultMessage("failed to write into cache...");
		}		
		return sr;
	}
	public void setCacheAll(boolean isCacheAll) {
		this.isCacheAll = isCacheAll;
	}
	public String getAppCode() {
		return session.getAppCode();
	}
	public void setAppCode(String appCode) {
		session.setAppCode(appCode);		
	}


}
