/*
 * Drains the ready received messages that share one message code. Each pass asks the DAO to read
 * and lock the next message for messageCode, dispatches it and stores the new state with a text
 * built from the result. The loop stops when no message is returned or one is not in the ready
 * state. Unlike the group runners, a database error here is only logged and no message state is
 * changed. currentMessagePo holds the message of the current pass and is cleared when the run
 * ends.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.ext.data.ReceiveMessageDao;
import com.rentanex.eai.ext.data.ReceiveMessagePo;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SameMessageReceiveHandleRunner implements Runnable{
	private static Logger logger=Logger.getLogger(SameMessageReceiveHandleRunner.class);
	private ReceiveMessageDao messageDao=null;
	private LeiMessageDispatcher dispatcher=null;
	/**
	 * Must be set before run; it selects which messages the DAO hands out.
	 */
	private String messageCode=null;
	
	private ReceiveMessagePo currentMessagePo=null;
	public void run() {
		try {
			ReceiveMessagePo mp=null;
			while (true){
				mp=messageDao.readAndLockMessageByMessageCode(messageCode);
				currentMessagePo=mp;
				int state=ReceiveHandleConstant.STATE_HANDLE_FAILED;
				if(mp!=null){
					if(mp.getMsgState()!=ReceiveHandleConstant.STATE_READY_TO_HANDLE){
						logger.info("bad state ... stop loop & ignore message:"+mp);
						currentMessagePo=null;
						return;
					}
					ReceiveMessage message=new ReceiveMessage();
					message.setCode(mp.getMsgCode());
					message.setBody(mp.getMsgBody());
					ReceiveResult re=dispatcher.handle(message);
					// Zero and positive codes count as complete, negatives as failed.
					if(re.getResultCode()>=0){
						state=ReceiveHandleConstant.STATE_HANDLE_COMPLETE;
					}
					else {
						state=ReceiveHandleConstant.STATE_HANDLE_FAILED;
					}
					messageDao.changeState(mp.getMsgId(), state,createLogMessage(re));
				}
				else {
					logger.debug("have no message need to handler...stop loop");
					currentMessagePo=null;
					return;
				}// if 
			}// while
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			logger.error("could not process message with messageCode:"+messageCode+ " because of:"+sqle.getMessage(),sqle);
		}finally{
			currentMessagePo=null;
			logger.info("...runner " + this + "is over...");
		}
	}

	public LeiMessageDispatcher getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(LeiMessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public String getMessageCode() {
		return messageCode;
	}
	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public ReceiveMessageDao getMessageDao() {
		return messageDao;
	}

	public void setMessageDao(ReceiveMessageDao messageDao) {
		this.messageDao = messageDao;
	}
	/**
	 * Builds the stored state text; for example code 2 with message "ok" gives "ResultCode:2 ok",
	 * and a null message leaves just "ResultCode:2 ".
	 */
	private String createLogMessage(ReceiveResult receiveResult){
		String stateInfo="ResultCode:"+receiveResult.getResultCode()+" ";
		if(receiveResult.getResultMessage()!=null)
			stateInfo+=receiveResult.getResultMessage();
		return stateInfo;
	}

	public ReceiveMessagePo getCurrentMessagePo() {
		return currentMessagePo;
	}

	public void setCurrentMessagePo(ReceiveMessagePo currentMessagePo) {
		this.currentMessagePo = currentMessagePo;
	}
}
