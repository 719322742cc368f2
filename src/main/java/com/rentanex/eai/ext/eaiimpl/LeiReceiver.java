/*
 * Receive handler that stores each incoming message in the local receive table, together with the
 * group name its code maps to in MessageMappingInfoCache. It reports the outcome as a
 * ReceiveResult and never throws from handle. Each call's begin, end and elapsed milliseconds are
 * written to the DEXPTCLIENT.TRACE.RECEIVE logger.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ReceiveHandler;
import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.ext.MessageMappingInfo;
import com.rentanex.eai.ext.MessageMappingInfoCache;
import com.rentanex.eai.ext.ReceiveMessageContext;
import com.rentanex.eai.ext.data.ReceiveMessageDao;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * DEXPT消息接收处理器：把收到的消息连同其分组名存入本地数据库，等待后续处理<br>
 */
public class LeiReceiver implements ReceiveHandler {

	private static Logger logger = Logger.getLogger(LeiReceiver.class);
	
	/**
	 * A named logger separate from the class logger, so call tracing can be switched on or off
	 * independently.
	 */
	private static Logger interfaceTracelogger = Logger.getLogger("DEXPTCLIENT.TRACE.RECEIVE");
	
	private MessageMappingInfoCache messageMappingInfoCache = null;
	
	private ReceiveMessageDao receiveMessageDao = null;
	
    public ReceiveMessageDao getReceiveMessageDao() {
		return receiveMessageDao;
	}

	public void setReceiveMessageDao(ReceiveMessageDao receiveMessageDao) {
		this.receiveMessageDao = receiveMessageDao;
	}

	/**
	 * 这个方法处理入口，用于从DEXPT标准中定义的消息到EAI的消息处理控制器
	 * 
	 * @param message 这里传递进来的是DEXPT约定的消息包含标准的一些属性
	 * @return 返回来的是一个消息接收结果,包含了返回处理结果代码或失败异常的错误消息
	 */
	public ReceiveResult handle(ReceiveMessage message) {
		
		// The start time in milliseconds; the finally block subtracts it to log the call's cost.
		long beginTime = new Date().getTime();
		interfaceTracelogger.debug("LeiReceiver.handle begin");
		// 创建一个返回结果，用于返回执行成功或失败的结果
		ReceiveResult re = new ReceiveResult();

		// Every failure path returns result code -1 instead of throwing. The two-argument
		// addReceiveMessage is used, and only a returned id above 0 counts as stored: id 0 or
		// lower gives code -1, while id 42 gives code 0 with 42 in the message.
		try {

			// 从消息-分组缓存池中还原根据当前消息代码得到消息的INFO
			MessageMappingInfo mappingInfo = messageMappingInfoCache
					.getMessageMappingInfo(message.getCode());
			
			// 消息分组的变量
			String groupName = null;
			
			// A code with no mapping info is still stored, under a null group.
			if (mappingInfo == null) {// 如果得不到消息分组的信息
				groupName = null;// 将分组设置为空
				logger.error("message:" + message.getCode()
								+ " has no mapping-info in cache. its group will be null and it will not be processed until have its mapping-info. ");
			} else {
				groupName = mappingInfo.getGroupName();
			}

			// 内部数据库进行消息类型的新增操作，并返回一个消息的唯一ID
			long id = receiveMessageDao.addReceiveMessage(message, groupName);

			// 如果新增操作成功
			if (id > 0) {//这里以数据库的自动生成ID来判断
				// 那么创建一个结果变成成功，即代码为0
				re.setResultCode(0);
				// 返回一个成功消息处理的描述
				re.setResultMessage("ok. client sequence-id is " + id);
			} else {
				// 如果新增失败，这个代码也失败
				re.setResultCode(-1);
				// 返回失败的描述信息
				re.setResultMessage("failed to receive message, may be time-out...return -1 for eai");
			}

			// 返回消息接收结果,如果发生异常或出错信息，则包含在返回结果中
			return re;
		}
		catch (Exception e) {
			// Any exception, including a NullPointerException, becomes result code -1 with the
			// exception's message.
			e.printStackTrace();
			logger.error("failed to receive message,to return -1 for eai",e);
			// 如果发生其它异常
			re.setResultCode(-1); // 也是失败
			// 异常的相关描述信息
			re.setResultMessage("failed to receive message,Exception:" + e.getMessage());
			// 返回结果
			return re;
		}finally{
			// Runs after either return, so the cost is logged on success and on failure alike.
			interfaceTracelogger.debug("LeiReceiver.handle end. cost:"+( new Date().getTime() - beginTime ));
		}
	}
	
	/**
	 * 把消息包装成内部处理过程中使用的消息环境
	 */
	protected ReceiveMessageContext convert(ReceiveMessage message){
		// A fresh context wraps the given message on each call; being protected, this can be
		// overridden by a subclass.
		ReceiveMessageContext rcvMsgCtx = new ReceiveMessageContext(message);
		
		return rcvMsgCtx;
	}

	public MessageMappingInfoCache getMessageMappingInfoCache() {
		return messageMappingInfoCache;
	}

	public void setMessageMappingInfoCache(
			MessageMappingInfoCache messageMappingInfoCache) {
		this.messageMappingInfoCache = messageMappingInfoCache;
	}

	public void init() {
	}
	
	public void release(){
	    // Once the cache reference is cleared, later handle calls fail with a
	    // NullPointerException, which the catch turns into result code -1.
	    messageMappingInfoCache = null;
	}
}
