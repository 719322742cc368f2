/*
 * Quartz job that, on each run, asks the DAO for the message codes of ready messages that have no
 * group and submits one SameMessageReceiveHandleRunner per code, then asks for the group names
 * that have ready messages and submits one GroupedMessageReceiveHandleRunner per group. All
 * runners go to the injected FixedPooledExecutor. Each run submits at most selfGroupBatchSize code
 * runners and at most groupBatchSize group runners; anything beyond those limits is left for a
 * later run. Exceptions are printed and swallowed, so Quartz never sees a run fail.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ext.data.ReceiveMessageDao;
import com.rentanex.eai.ext.util.FixedPooledExecutor;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * description: hands available non-group messages (one runner per msg_code) and
 *              available message-groups (one runner per group) to the thread pool.
 */
public class HandlerJob5 extends QuartzJobBean {

	private static Logger logger = Logger.getLogger(HandlerJob5.class);
	
	private ReceiveMessageDao messageDao = null;
	
	private LeiMessageDispatcher dispatcher = null;
	
	private FixedPooledExecutor threadPool = null;
	
	/**
	 * Upper bound on group runners submitted per run; defaults to 4 and can be changed through its
	 * setter.
	 */
	private int groupBatchSize = 4;
	
    /**
     * Upper bound on code runners submitted per run for messages without a group; defaults to 6
     * and can be changed through its setter.
     */
    private int selfGroupBatchSize = 6;
	
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException 
	{
		try{	
			List msgCodeList = messageDao.findAvailedMessageCodesWithNullGroup(ReceiveHandleConstant.STATE_READY_TO_HANDLE);
			
			// The warning also fires when the count equals the limit: with 6 codes and a limit of
			// 6, all 6 are submitted and the warning is still logged.
			if( msgCodeList.size() >= selfGroupBatchSize ){
				logger.warn("self-group-message size is bigger then setting property:'selfGroupBatchSize'...");
			}
						
			Iterator iter = msgCodeList.iterator();
			// Stops at whichever comes first, the end of the list or the limit; with 9 codes and a
			// limit of 6, only the first 6 in the DAO's order are submitted.
			for(int i=0;iter.hasNext() && i < selfGroupBatchSize ;i++){
				String msgCode = (String)iter.next();
				SameMessageReceiveHandleRunner runner = new SameMessageReceiveHandleRunner();
				runner.setDispatcher(dispatcher);
				runner.setMessageDao(messageDao);								
				runner.setMessageCode(msgCode);				
				threadPool.execute(runner);
			}
						
			// Queried only after the code runners are submitted, so an exception in the first loop
			// also skips every group.
			List groupNameList = messageDao.findAvailedGroupNames(ReceiveHandleConstant.STATE_READY_TO_HANDLE);
			
			if( groupNameList.size() >= groupBatchSize ){
				logger.warn("availed-group size is bigger then setting property:'groupBatchSize'...");
			}
						
			Iterator iter1 = groupNameList.iterator();
			for(int j=0;iter1.hasNext() && j < groupBatchSize ;j++){
				String groupName = (String)iter1.next();
				GroupedMessageReceiveHandleRunner runner = new GroupedMessageReceiveHandleRunner();
				runner.setDispatcher(dispatcher);
				runner.setMessageDao(messageDao);								
				runner.setGroupName(groupName);
				
				threadPool.execute(runner);
			}
		}
		catch (SQLException e) {
			e.printStackTrace();			
		}catch (InterruptedException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Logged on every run, whether or not an exception occurred.
			logger.debug("job over");
		}
	}

	public LeiMessageDispatcher getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(LeiMessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public int getGroupBatchSize() {
		return groupBatchSize;
	}

	public void setGroupBatchSize(int groupBatchSize) {
		this.groupBatchSize = groupBatchSize;
	}

	public ReceiveMessageDao getMessageDao() {
		return messageDao;
	}

	public void setMessageDao(ReceiveMessageDao messageDao) {
		this.messageDao = messageDao;
	}

	public int getSelfGroupBatchSize() {
		return selfGroupBatchSize;
	}

	public void setSelfGroupBatchSize(int selfGroupBatchSize) {
		this.selfGroupBatchSize = selfGroupBatchSize;
	}

	public FixedPooledExecutor getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(FixedPooledExecutor threadPool) {
		this.threadPool = threadPool;
	}
}
