/*
 * Works through a message group one message at a time, starting with the message set on it. Each
 * ready message goes to the dispatcher, and its new state is stored with the result code and text.
 * The DAO is then asked to read and lock the next message of the same group. The loop ends when no
 * message comes back or one is not in the ready state, so a message left in another state stops
 * the group. currentMessagePo tracks the message in hand, so that on a database error only that
 * one is marked with state -5.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.ext.data.ReceiveMessageDao;
import com.rentanex.eai.ext.data.ReceiveMessagePo;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ReceiveHandleRunner2 implements Runnable{
	private static Logger logger=Logger.getLogger(ReceiveHandleRunner2.class);
	private ReceiveMessageDao messageDao=null;
	private LeiMessageDispatcher dispatcher=null;
	/**
	 * Passed to readAndLockMessage when fetching the next message of the group; defaults to true.
	 */
	private boolean isBlocked=true;
	private ReceiveMessagePo messagePo=null;
	/**
	 * Non-null only between taking a message and storing its new state; exposed through
	 * getCurrentMessagePo.
	 */
	private ReceiveMessagePo currentMessagePo=null;

	public void run() {

		ReceiveMessagePo mp=messagePo;

		try {
			while (true) {
				currentMessagePo=mp;
				logger.debug("MessagePo: " + mp);
				int state = ReceiveHandleConstant.STATE_HANDLE_FAILED;
				if (mp == null) {
					logger.debug("have no message need to handler...stop loop");
					currentMessagePo=null;
					return;
				}
				// A message in any state but ready ends the run without touching its row.
				if (mp.getMsgState() != ReceiveHandleConstant.STATE_READY_TO_HANDLE) {
					logger.info("bad state ... stop loop & ignore message:"+ mp);
					currentMessagePo=null;
					return;
				}
				ReceiveMessage message = new ReceiveMessage();
				message.setCode(mp.getMsgCode());
				message.setBody(mp.getMsgBody());
				ReceiveResult re = dispatcher.handle(message);
				// Zero and positive codes count as complete; for example -1 is stored as failed.
				if (re.getResultCode()>=0 ) {
					state = ReceiveHandleConstant.STATE_HANDLE_COMPLETE;
				} else {
					state = ReceiveHandleConstant.STATE_HANDLE_FAILED;
				}
				
				// For example code 1 with message "done" is stored as "ResultCode:1 done"; with no
				// message it is "ResultCode:1 ".
				String stateInfo="ResultCode:"+re.getResultCode()+" ";
				if(re.getResultMessage()!=null)
					stateInfo+=re.getResultMessage();
				
				messageDao.changeState(mp.getMsgId(), state,stateInfo);
				currentMessagePo=null;
				// fetch the next message of the same group
				mp=messageDao.readAndLockMessage(mp.getMsgGroupName(),isBlocked);
			}// while
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			try {
				// mark the message in hand (not one already completed) as failed because of a data error
				if (currentMessagePo != null)
					messageDao.changeState(currentMessagePo.getMsgId(),-5);
			} catch (SQLException ee) {
				ee.printStackTrace();
			}
		} finally {
			// Cleared in every exit path, so getCurrentMessagePo returns null once the runner has
			// stopped.
			currentMessagePo=null;
			logger.info("...runner " + this + "is over...");
		}
	}
	
	public boolean isBlocked() {
		return isBlocked;
	}
	public void setBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}
	public LeiMessageDispatcher getDispatcher() {
		return dispatcher;
	}
	public void setDispatcher(LeiMessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	public ReceiveMessageDao getMessageDao() {
		return messageDao;
	}
	public void setMessageDao(ReceiveMessageDao messageDao) {
		this.messageDao = messageDao;
	}
	public ReceiveMessagePo getMessagePo() {
		return messagePo;
	}
	public void setMessagePo(ReceiveMessagePo messagePo) {
		this.messagePo = messagePo;
	}
	public ReceiveMessagePo getCurrentMessagePo() {
		return currentMessagePo;
	}
	
}
