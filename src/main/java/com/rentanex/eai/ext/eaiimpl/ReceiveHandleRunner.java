/*
 * Handles the single received message set on it before run. The stored row is turned into a
 * ReceiveMessage and passed to the dispatcher, and the row's state is then set to complete or
 * failed by the result code. Each run handles only that one message, and a database error marks
 * the row with state -5.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.ext.data.ReceiveMessageDao;
import com.rentanex.eai.ext.data.ReceiveMessagePo;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ReceiveHandleRunner implements Runnable{
	private static Logger logger=Logger.getLogger(ReceiveHandleRunner.class);
	private ReceiveMessageDao messageDao=null;
	private LeiMessageDispatcher dispatcher=null;
	private ReceiveMessagePo messagePo=null;
	public void run() {
		ReceiveMessagePo mp=messagePo;
		try {
			logger.debug("MessagePo: "+mp);
			int state=ReceiveHandleConstant.STATE_HANDLE_FAILED;
			if(mp!=null){
				if(mp.getMsgState()!=ReceiveHandleConstant.STATE_READY_TO_HANDLE)
					messageDao.changeState(mp.getMsgId(), mp.getMsgState());
				ReceiveMessage message=new ReceiveMessage();
				message.setCode(mp.getMsgCode());
				message.setBody(mp.getMsgBody());
				ReceiveResult re=dispatcher.handle(message);
				// Only a positive code counts as complete; for example code 0 is recorded as
				// failed (-1), unlike the group runner, which accepts 0.
				if(re.getResultCode()>0){
					state=ReceiveHandleConstant.STATE_HANDLE_COMPLETE;
				}
				else {
					state=ReceiveHandleConstant.STATE_HANDLE_FAILED;
				}
				messageDao.changeState(mp.getMsgId(), state);
			}
			else {
				logger.debug("have no message need to handler...MessagePo: "+mp);
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			try {
				// mark the message as failed because of a data error
				messageDao.changeState(mp.getMsgId(), -5);
			} catch (SQLException ee) {
				ee.printStackTrace();
			}	
		}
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
}
