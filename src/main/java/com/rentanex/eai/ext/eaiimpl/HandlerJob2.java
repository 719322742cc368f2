/*
 * Scheduled job that handles at most one received message per run and leaves reading, locking and
 * state updates to the DAO. The DAO reads a message for messageGroup with the blocked flag, the
 * dispatcher handles it, and the DAO stores the resulting state. messageDao and dispatcher must be
 * set before the job fires.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.ext.data.ReceiveMessageDao;
import com.rentanex.eai.ext.data.ReceiveMessagePo;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class HandlerJob2 extends QuartzJobBean {
    private static Logger logger = Logger.getLogger(HandlerJob2.class);

    private ReceiveMessageDao  messageDao = null;

    private LeiMessageDispatcher dispatcher = null;

    private boolean blocked = false;

    private String messageGroup = null;

    public String getMessageGroup() {
        return messageGroup;
    }

    public void setMessageGroup(String messageGroup) {
        this.messageGroup = messageGroup;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public LeiMessageDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(LeiMessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
     
        ReceiveMessagePo mp = null;

        try {
            // The group and the blocked flag are passed through as they are, so the DAO decides
            // which rows and states are read.
            mp = messageDao.readAndLockMessage(messageGroup,blocked);
            logger.debug("MessagePo: " + mp);
            int state = ReceiveHandleConstant.STATE_HANDLE_FAILED;
            if (mp != null) {
                // 非就绪状态时重写当前状态后继续处理
                if (mp.getMsgState() != ReceiveHandleConstant.STATE_READY_TO_HANDLE) {
                    // A message that is not ready is not skipped here: its own state is written
                    // back unchanged and it is dispatched anyway.
                    messageDao.changeState(mp.getMsgId(), mp.getMsgState());
                }

                ReceiveMessage message = new ReceiveMessage();
                message.setCode(mp.getMsgCode());
                message.setBody(mp.getMsgBody());

                // 开始处理.....................................
               
                ReceiveResult re = dispatcher.handle(message);

                // 根据处理结果设置状态........................

                if (re.getResultCode() > 0) {
                    // 成功
                    state = ReceiveHandleConstant.STATE_HANDLE_COMPLETE;
                } else {
                    // 失败
                    state = ReceiveHandleConstant.STATE_HANDLE_FAILED;
                }
                // A result code above 0 stores the complete state; 0 or below stores failed.
                messageDao.changeState(mp.getMsgId(), state);

            } else {
                logger.debug("have no message need to handler...MessagePo: " + mp);
            }
         
        } catch (SQLException sqle) {
            // An SQL error from a DAO call is printed and the message is marked with state -5;
            // runtime exceptions from the dispatcher are not caught here.
            sqle.printStackTrace();
            try {
                messageDao.changeState(mp.getMsgId(), -5);
            } catch (SQLException ee) {
                ee.printStackTrace();
            }
        }
    }

  

    public ReceiveMessageDao getMessageDao() {
        return messageDao;
    }

    public void setMessageDao(ReceiveMessageDao messageDao) {
        this.messageDao = messageDao;
    }

}
