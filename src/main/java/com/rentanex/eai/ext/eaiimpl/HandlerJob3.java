/*
 * Scheduled job that collects messages and hands each ready one to a thread pool instead of
 * handling it itself. Each run reads and locks messages for every group name held in
 * messageGroupCache and adds at most one message read for messageGroup with the blocked flag. It
 * then submits a ReceiveHandleRunner for each ready message to threadPool. The DAO, dispatcher,
 * cache and pool must be set before the job fires.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ext.MessageGroupCache;
import com.rentanex.eai.ext.data.ReceiveMessageDao;
import com.rentanex.eai.ext.data.ReceiveMessagePo;
import com.rentanex.eai.ext.util.FixedPooledExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class HandlerJob3 extends QuartzJobBean{
    private static Logger logger = Logger.getLogger(HandlerJob3.class);

  private ReceiveMessageDao  messageDao = null;

  private LeiMessageDispatcher dispatcher = null;

  private boolean blocked = false;

  private String messageGroup = null;
  
  private FixedPooledExecutor threadPool = null;
  
  private MessageGroupCache messageGroupCache = null;
  
  /**
   * Read and written only through the synchronized accessors, so every thread sees the latest
   * value.
   */
  private boolean blockedCurrent = false;

  public synchronized boolean isBlockedCurrent() {
    return blockedCurrent;
  }

  public synchronized void setBlockedCurrent(boolean blockedCurrent) {
    this.blockedCurrent = blockedCurrent;
  }

  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
   
      // The group names are the cache keys; a null or empty set skips the group-list query.
      Set groupList = messageGroupCache.keySet();
    
    try {
      List messagePoList = null;
      
    if(groupList!=null&&!groupList.isEmpty()){
        messagePoList =  messageDao.readAndLockMessageByGroupList(groupList);
    }else{
      // A fresh list lets the single message below be appended; a list returned by the DAO must
      // likewise accept add.
      messagePoList = new ArrayList(5); 
    }
    ReceiveMessagePo messagePo = messageDao.readAndLockMessage(this.messageGroup,this.blocked);
    if(messagePo!=null)
      messagePoList.add(messagePo);
    
      toExeRunner(messagePoList);
    } catch (Exception e) {
    e.printStackTrace();
    // Any failure, including an interrupted submission, is printed and rethrown wrapped for
    // Quartz; runners already submitted are not withdrawn.
    throw new JobExecutionException(e);
  }
  }
  
  
  /**
   * Submits in list order; a non-ready message is skipped and only logged, as a warning in blocked
   * mode and as an error otherwise, and no state is written for it.
   */
  private void toExeRunner(List messagePoList) throws InterruptedException{
   Iterator iter = messagePoList.iterator() ;
   while (iter.hasNext()) {
      ReceiveMessagePo messagePo = (ReceiveMessagePo) iter.next();
      logger.debug(messagePo);
      // 只有就绪状态的消息交给线程池处理
      if(messagePo.getMsgState()!=ReceiveHandleConstant.STATE_READY_TO_HANDLE){
        if(blocked){
          logger.warn("bad msg state :"+messagePo.getMsgState()+" blocking...it group");
          continue;
        }else{
          logger.error("bad msg state :"+messagePo.getMsgState());
          continue;
        }
      }
      
      // Each ready message gets its own runner, which shares the job's dispatcher and DAO.
      ReceiveHandleRunner runner = new ReceiveHandleRunner();
      runner.setDispatcher(dispatcher);
      runner.setMessageDao(messageDao);
      runner.setMessagePo(messagePo);
      this.threadPool.execute(runner);
      
      
      
    }
    
  }
 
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


  public ReceiveMessageDao getMessageDao() {
      return messageDao;
  }

  public void setMessageDao(ReceiveMessageDao messageDao) {
      this.messageDao = messageDao;
  }

public FixedPooledExecutor getThreadPool() {
  return threadPool;
}

public void setThreadPool(FixedPooledExecutor threadPool) {
  this.threadPool = threadPool;
}

public MessageGroupCache getMessageGroupCache() {
  return messageGroupCache;
}

public void setMessageGroupCache(MessageGroupCache messageGroupCache) {
  this.messageGroupCache = messageGroupCache;
}


}
