/*
 * Quartz job that drains queued outgoing messages. It repeatedly asks messageDao to read and lock
 * the next row for messageGroup, sends the row's code and body through a session opened from
 * dexpt, and records the outcome with changeState. Rows are handled one at a time until the DAO
 * returns null or a row fails; every failure path writes a state and returns, leaving the
 * remaining rows for the next trigger. One SendMessage instance is refilled for each row.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.Dexpt;
import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendMessage;
import com.rentanex.eai.SendResult;
import com.rentanex.eai.SendSession;
import com.rentanex.eai.ext.data.SendMessageDao;
import com.rentanex.eai.ext.data.SendMessagePo;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class SenderJob2 extends QuartzJobBean {
	private static Logger logger = Logger.getLogger(SenderJob2.class);
	
	
	private SendMessageDao messageDao = null;
	
	private Dexpt dexpt = null;
	
	/**
	 * Passed unchanged as the second argument of readAndLockMessageWithRecovery; this class gives
	 * it no other meaning.
	 */
	private boolean blocked = false;
	
	/**
	 * Passed as the first argument of readAndLockMessageWithRecovery on every read; it stays null
	 * unless configured.
	 */
	private String messageGroup = null;
	
	
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		
		SendMessage msg = new SendMessage();
		
		try {
			SendMessagePo mp = null;
			while ((mp = messageDao.readAndLockMessageWithRecovery(messageGroup,blocked)) != null) {
				logger.debug("SendMessagePo: " + mp);
				SendSession sess = null;
				// A row in any other state ends the whole run, not just this row, so later rows
				// wait for the next trigger.
				if( mp.getMsgState()!=SendConstant.STATE_READY_TO_SEND && 
					mp.getMsgState() != SendConstant.STATE_SEND_FAILED_WAITING_RESEND){
					logger.debug("give up, because other thread proccessing it...or bad state:"+ mp.getMsgState());
					return;
				}
				
				msg.setCode(mp.getMsgCode());
				msg.setBody(mp.getMsgBody());
				
				try{
					sess = dexpt.openSession();
					
					logger.debug("to sned msg: " + msg);
					
					SendResult sr = sess.send(msg);
					// A null result or any non-zero result code counts as failed; for example
					// resultCode 0 gives STATE_SEND_COMPLETE and 3 gives STATE_SEND_FAILED.
					int state = SendConstant.STATE_SEND_COMPLETE;
					if (sr == null) {
						state = SendConstant.STATE_SEND_FAILED;
					} else {
						if (sr.getResultCode() == 0) {
							state = SendConstant.STATE_SEND_COMPLETE;
						} else {
							state = SendConstant.STATE_SEND_FAILED;
						}
					}
					messageDao.changeState(mp.getMsgId(), state);
				}catch(DexptException  de){
					de.printStackTrace();
					try {
						messageDao.changeState(mp.getMsgId(), SendConstant.STATE_SEND_FAILED_WAITING_RESEND);
					} catch (SQLException ee) {
						ee.printStackTrace();
					}
					logger.error("failed to send message: " + msg
							+ " state will be -1 for re-sending. to break Loop");
					return;
					
				}catch(SQLException sqle){
					try {
						messageDao.changeState(mp.getMsgId(), -5);//error!
					} catch (SQLException ee) {
						ee.printStackTrace();
					}
					sqle.printStackTrace();				
					return;
				}catch(RuntimeException re){
					re.printStackTrace();
					try {
						messageDao.changeState(mp.getMsgId(), SendConstant.STATE_SEND_FAILED_WAITING_RESEND);
					} catch (SQLException ee) {
						ee.printStackTrace();
					}
					logger.error("there are runtime-exception:"+re.getMessage()+". failed to send message: " + msg
							+ " state will be -1 for re-sending. to break Loop",re);
					return;
				}
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
	}


	/**
	 * @return the messageGroup
	 */
	public String getMessageGroup() {
		return messageGroup;
	}


	/**
	 * @param messageGroup the messageGroup to set
	 */
	public void setMessageGroup(String messageGroup) {
		this.messageGroup = messageGroup;
	}


	/**
	 * @return the blocked
	 */
	public boolean isBlocked() {
		return blocked;
	}


	/**
	 * @param blocked the blocked to set
	 */
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
	
	public boolean getBlocked() {
		return blocked;
	}


	/**
	 * @return the dexpt
	 */
	public Dexpt getDexpt() {
		return dexpt;
	}


	/**
	 * @param dexpt the dexpt to set
	 */
	public void setDexpt(Dexpt dexpt) {
		this.dexpt = dexpt;
	}


	/**
	 * @return the messageDao
	 */
	public SendMessageDao getMessageDao() {
		return messageDao;
	}


	/**
	 * @param messageDao the messageDao to set
	 */
	public void setMessageDao(SendMessageDao messageDao) {
		this.messageDao = messageDao;
	}

	
	
}
