/*
 * Quartz job that, on each run, fetches and locks the messages of every group name currently held
 * in the MessageGroupCache, adds at most one more message fetched with a null group, keeps only
 * those in the ready-to-handle state and submits each one to the shared FixedPooledExecutor as a
 * ReceiveHandleRunner2. The DAO, dispatcher, thread pool and group cache are injected through
 * setters and must all be set before the job first fires. Any failure during a run is printed and
 * rethrown as a JobExecutionException, so Quartz sees that run as failed.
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

/**
 * description: reads and locks messages of the cached message-groups plus one message without group,
 * and hands each ready message to the thread pool <br> 
 */
public class HandlerJob4 extends QuartzJobBean {

	private static Logger logger = Logger.getLogger(HandlerJob4.class);
	
	private ReceiveMessageDao messageDao = null;
	
	private LeiMessageDispatcher dispatcher = null;
	
	private boolean blocked = false;
	
	private String messageGroup = null;
	
	private FixedPooledExecutor threadPool = null;
	
	private MessageGroupCache messageGroupCache = null;
	

    /**
     * Read and written only through the synchronized accessors below, so reads and writes from
     * different threads go through this job's monitor, unlike the plain blocked flag.
     */
    private boolean blockedCurrent = false;

    synchronized public boolean isBlockedCurrent() {
        return blockedCurrent;
    }

    synchronized public void setBlockedCurrent(boolean blockedCurrent) {
        this.blockedCurrent = blockedCurrent;
    }

    protected void executeInternal(JobExecutionContext context) 
			throws JobExecutionException {
		
		// The cache's key set supplies the group names whose messages are fetched together in one
		// DAO call.
		Set groupList = messageGroupCache.keySet();
		
		try{
			List messagePoList = null;
			
			// A null or empty key set skips the group query, but a mutable list is still needed
			// because the non-group message may be appended to it below.
			if(groupList!=null && !groupList.isEmpty()){
				messagePoList = messageDao.readAndLockMessageByGroupList(groupList);
			}else{
				messagePoList = new ArrayList(5);
			}
			
			// additionally read and lock one message without group
		    ReceiveMessagePo messagePo = messageDao.readAndLockMessage(null, false);
			// A null result is skipped, so the list holds only real messages before filtering.
			if(messagePo!=null){
				messagePoList.add(messagePo);
			}		
			
			
			// filter builds a new list, so the list from the DAO is not modified by it.
			messagePoList=filter(messagePoList);//remove RUNNING message
			
			// Returning here means no runner is created and nothing is submitted when no message
			// is ready.
			if(messagePoList.size()==0){
				logger.debug("no message in List to handle...");
				return;
			}
			
			logger.info("there "+messagePoList.size()+" message(s) to Handler...");
			
			toExeRunner(messagePoList);
		}catch(Exception e){
			// The exception is printed and then wrapped, so the failure reaches Quartz as this
			// run's JobExecutionException.
			e.printStackTrace();
			throw new JobExecutionException(e);
		}
	}
	
	/**
	 * 
	 * it seems that this method is unnecessary,
	 * 'for' : just for more protect~~:)
	 */
	private List filter(List messagePoList){
		// Copies into a new list only the messages whose state equals STATE_READY_TO_HANDLE and
		// logs the rest; for example, of three messages with one in another state, two are
		// returned in their original order.
		List reList = new ArrayList();
		Iterator iter = messagePoList.iterator();
		while(iter.hasNext()){
			ReceiveMessagePo messagePo = (ReceiveMessagePo)iter.next();
			if(messagePo.getMsgState()==ReceiveHandleConstant.STATE_READY_TO_HANDLE){
				reList.add(messagePo);
			}else{
				logger.info("ignore messagePo:"+messagePo);
			}
		}
		return reList;
	}
	
	/**
	 * Submits one runner per message; threadPool.execute may throw InterruptedException, which
	 * propagates to executeInternal and is wrapped there.
	 */
	private void toExeRunner(List messagePoList) throws InterruptedException{

		Iterator iter = messagePoList.iterator();
        while( iter.hasNext()  ){
			ReceiveMessagePo messagePo = (ReceiveMessagePo) iter.next();
			logger.debug(messagePo);
			// Checks the state again per message, so a list passed in without filtering still
			// submits only ready messages.
			if(messagePo.getMsgState() != ReceiveHandleConstant.STATE_READY_TO_HANDLE){
				logger.warn("bad msg state : "+messagePo.getMsgState() + " ignore... ");
				continue;
			}
			
			// Every runner gets this job's own dispatcher and DAO instances, so these
			// collaborators are shared across all submitted runners.
			ReceiveHandleRunner2 runner = new ReceiveHandleRunner2(); //all is script runner
            runner.setDispatcher(dispatcher);
			runner.setMessageDao(messageDao);
			runner.setMessagePo(messagePo);
			// Only messages with no group get setBlocked(false); grouped messages keep whatever
			// blocked value the runner starts with.
			if(messagePo.getMsgGroupName()==null ){
				runner.setBlocked(false);	
			}
			threadPool.execute( runner );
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
