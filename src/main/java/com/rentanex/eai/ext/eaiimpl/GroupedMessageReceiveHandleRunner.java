/*
 * Runnable that drains one message group by repeatedly reading and locking the next message of
 * groupName through the DAO, dispatching it and recording the outcome state with a log text. The
 * loop ends when no message is left, when a message is not ready, or on an SQL error. The message
 * in progress is exposed through currentMessagePo for other threads to inspect and is cleared when
 * the runner ends. The DAO, dispatcher and group name must be set before run is called.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.ext.data.ReceiveMessageDao;
import com.rentanex.eai.ext.data.ReceiveMessagePo;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 实现接收消息处理Runner, 有消息分组功能,参数中使用了消息分组
 */
public class GroupedMessageReceiveHandleRunner implements Runnable {

    private static Logger logger = Logger.getLogger(GroupedMessageReceiveHandleRunner.class);

    /**
     * 消息DAO
     */
    private ReceiveMessageDao messageDao = null;

    /**
     * 消息分发器
     */
    private LeiMessageDispatcher dispatcher = null;

    /**
     * 消息组名
     */
    private String groupName = null;

    /**
     * Message the loop is working on, or null outside run; it is set before the state check, so
     * even a not-ready message is visible until run returns.
     */
    private ReceiveMessagePo currentMessagePo = null;

    /**
     * 
     * Run方法
     */
    public void run() {

        try {

            ReceiveMessagePo mp = null;

            while (true) {

                try {

                    // 读取消息(读取失败时mp为null,不沿用上一条已处理的消息)
                    mp = null;
                    mp = messageDao.readAndLockMessageByGroupName(groupName);

                    this.currentMessagePo = mp;

                    if (mp == null) {
                        logger.debug("have no message need to handler...stop loop");

                        // 停止Runner
                        return;
                    }

                    // 当前消息必须为就绪状态
                    if (mp.getMsgState() != ReceiveHandleConstant.STATE_READY_TO_HANDLE) {
                        logger.info("bad state ... stop loop & ignore message:" + mp);
                        // 坏的状态不处理了，停止Runner,等待下次任务的启动
                        return;

                    }

                    // 开始分发消息
                    // 构建
                    ReceiveMessage message = new ReceiveMessage();
                    message.setCode(mp.getMsgCode());
                    message.setBody(mp.getMsgBody());

                    // 开始处理.....................................

                    ReceiveResult re = this.dispatcher.handle(message);

                    int state = ReceiveHandleConstant.STATE_HANDLE_FAILED;

                    // A result code of 0 or above counts as complete, e.g. 0 completes while -1
                    // fails.
                    if (re.getResultCode() >= 0)
                        state = ReceiveHandleConstant.STATE_HANDLE_COMPLETE;
                    else
                        state = ReceiveHandleConstant.STATE_HANDLE_FAILED;

                    // The text from createLogMessage is stored with the new state; if this update
                    // throws a RuntimeException, the handler below rewrites the state as failed
                    // and the loop goes on.
                    this.messageDao.changeState(mp.getMsgId(), state, this.createLogMessage(re));

                } catch (RuntimeException re) {// 捕获基类统一的异常

                    // 读取失败: 没有要记录的消息, 停止Runner,等待下次任务的启动
                    if (mp == null)
                        throw re;
                    // 记录失败日志.
                    this.messageDao.changeState(mp.getMsgId(), ReceiveHandleConstant.STATE_HANDLE_FAILED,
                            "base-ware RTException:" + re.getMessage());

                }
            }

        } catch (SQLException sqle) {
            // An SQLException from any DAO call, including the failure update inside the
            // runtime-exception handler, ends the whole loop and is logged with the group name.
            sqle.printStackTrace();
            logger.error("could not process message with GroupName:" + this.groupName + " because of:"
                    + sqle.getMessage(), sqle);

        } finally {

            this.currentMessagePo = null;

            logger.info("...runner " + this + "is over...");

        }

    }

    public ReceiveMessagePo getCurrentMessagePo() {
        return currentMessagePo;
    }

    public void setCurrentMessagePo(ReceiveMessagePo currentMessagePo) {
        this.currentMessagePo = currentMessagePo;
    }

    public LeiMessageDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(LeiMessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ReceiveMessageDao getMessageDao() {
        return messageDao;
    }

    public void setMessageDao(ReceiveMessageDao messageDao) {
        this.messageDao = messageDao;
    }

    /**
     * Builds the text saved with the state, e.g. code -2 with message timeout gives "ResultCode:-2
     * timeout", while a null message leaves "ResultCode:-2 " with its trailing space.
     */
    private String createLogMessage(ReceiveResult receiveResult) {
        String stateInfo = "ResultCode:" + receiveResult.getResultCode() + " ";
        if (receiveResult.getResultMessage() != null)
            stateInfo += receiveResult.getResultMessage();

        return stateInfo;
    }

}
