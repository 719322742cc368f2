/*
 * Coordinates how messages move between the local message tables and Dexpt. doLeiReceive stores an
 * incoming message under the group name its code maps to. doHanldeMessage later loads a stored
 * message by id, runs it through LeiMessageDispatcher and writes back a complete or failed state.
 * doSendMessage sends a stored message through the plain Dexpt, while doLeiSend sends a given
 * message through the LeiDexpt wrapper. Collaborators are injected through setters; SQL errors
 * become DexptException.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.Dexpt;
import com.rentanex.eai.DexptException;
import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.SendMessage;
import com.rentanex.eai.SendResult;
import com.rentanex.eai.SendSession;
import com.rentanex.eai.ext.MessageMappingInfo;
import com.rentanex.eai.ext.MessageMappingInfoCache;
import com.rentanex.eai.ext.data.ReceiveMessageDao;
import com.rentanex.eai.ext.data.ReceiveMessagePo;
import com.rentanex.eai.ext.data.SendMessageDao;
import com.rentanex.eai.ext.data.SendMessagePo;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 这个主管负责DEXPT消息的接收处理,统一安排了数据和DEXPT的操作
 */

public class LeiManager {

	private static Logger logger = Logger.getLogger(LeiManager.class);
	
	public LeiMessageDispatcher leiMessageDispatcher = null;
	
	public ReceiveMessageDao receiveMessageDao = null;
	
	public SendMessageDao sendMessageDao = null;
	
	public Dexpt dexpt=null;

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
	 * @return the sendMessageDao
	 */
	public SendMessageDao getSendMessageDao() {
		return sendMessageDao;
	}

	/**
	 * @param sendMessageDao the sendMessageDao to set
	 */
	public void setSendMessageDao(SendMessageDao sendMessageDao) {
		this.sendMessageDao = sendMessageDao;
	}

	/**
	 * @return the receiveMessageDao
	 */
	public ReceiveMessageDao getReceiveMessageDao() {
		return receiveMessageDao;
	}

	/**
	 * @param receiveMessageDao the receiveMessageDao to set
	 */
	public void setReceiveMessageDao(ReceiveMessageDao receiveMessageDao) {
		this.receiveMessageDao = receiveMessageDao;
	}

	/**
	 * @return the leiMessageDispatcher
	 */
	public LeiMessageDispatcher getLeiMessageDispatcher() {
		return leiMessageDispatcher;
	}

	/**
	 * @param leiMessageDispatcher the leiMessageDispatcher to set
	 */
	public void setLeiMessageDispatcher(LeiMessageDispatcher leiMessageDispatcher) {
		this.leiMessageDispatcher = leiMessageDispatcher;
	}

	

	/**
	 * 这个方法处理入口，用于处理接收到的消息，从数据库里根据ID查到消息，并且找出对应的消息处理器来处理，<br>
	 * 根据其返回的状态信息，改写对应的状态
	 * 
	 * @param messageSequence 数据库生成的唯一ID
	 * @return 只是一成功处理或者失败处理的状态
	 * @throws DexptException
	 */
    public int doHanldeMessage(long messageSequence) throws DexptException {
		// Only SQLException is converted below; runtime exceptions from the dispatcher propagate
		// as they are, and the stored state is then left unchanged.
		try{
			// 根据ID查询到接收到的消息
			ReceiveMessagePo messagePo = receiveMessageDao.findMessage(messageSequence);
			
			// A missing row is reported as a DexptException instead of being dispatched.
			if(messagePo==null){
				throw new DexptException("no message you needed...");
			}
			
			// 因为框架内解析消息时所使用的BEAN对象是com.rentanex.eai.ReceiveMessage,而持久化对象是ReceiveMessagePo，所以需要转化一下
			ReceiveMessage message = new ReceiveMessage();
			// Only the code and body are copied into the message that is dispatched; no other
			// stored fields reach the handlers.
			message.setCode(messagePo.getMsgCode());
			message.setBody(messagePo.getMsgBody());

			// 执行消息处理规则，得到处理结果
			ReceiveResult re = leiMessageDispatcher.handle(message);
			
			// 临时变量，用来存储处理器执行后得到的结果状态
			int state = ReceiveHandleConstant.STATE_HANDLE_FAILED;
			
			// Any non-negative result code counts as success: 0 or 5 marks the message complete,
			// while -1 marks it failed.
			if (re.getResultCode() >= 0) {
				state = ReceiveHandleConstant.STATE_HANDLE_COMPLETE;
			} else {
				state = ReceiveHandleConstant.STATE_HANDLE_FAILED;
			}
			
			// 设置需要存到消息状态表的描述，即管理对应的状态
			String stateInfo = "ResultCode:" + re.getResultCode() + " ";
			
			// For example, result code -1 with message "timeout" stores "ResultCode:-1 timeout"; a
			// null message leaves "ResultCode:-1 " with its trailing space.
			if (re.getResultMessage() != null) {
				stateInfo = stateInfo + re.getResultMessage();
			}
			// 把刚才处理得到的状态和描述保存到消息表内
			receiveMessageDao.changeState(messagePo.getMsgId(), state, stateInfo);
			// 返回处理结果
			return re.getResultCode();
		}catch(SQLException sqle){
			// The SQLException is kept as the cause, so callers can still reach the database
			// error.
			throw new DexptException(sqle.getMessage(),sqle);
		}
		
	}
	
	/**
	 * 这个方法处理入口，用于从数据库里读出要处理的消息，并且通过消息来连接DEXPT
	 * 
	 * @param messageSequence 数据库生成的唯一ID
	 * @return 只是一成功处理或者失败处理的状态
	 * @throws DexptException 
	 */
	public int doSendMessage(long messageSequence) throws DexptException{
		// Each call opens a new session on the plain dexpt, so the LeiSendSession wrapping used by
		// doLeiSend is not involved here.
		try {
			// 根据ID查询到要发送的消息
			SendMessagePo messagePo = sendMessageDao.findMessage(messageSequence);
			
			//连接DEXPT
			SendSession sess = dexpt.openSession();
			
			//将消息转成可以发送的类型
			SendMessage sendMessage = new SendMessage();
			// Only the code and body of the stored row are sent.
			sendMessage.setCode(messagePo.getMsgCode());
			sendMessage.setBody(messagePo.getMsgBody());
			//调用DEXPT接口进行发送
			SendResult re = sess.send(sendMessage);
			//返回状态
			return re.getResultCode();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DexptException(e.getMessage(),e);
		}
	}

	/**
	 * Looked up by doLeiReceive to find the group name for a message code.
	 */
	private MessageMappingInfoCache messageMappingInfoCache = null;
	
	public MessageMappingInfoCache getMessageMappingInfoCache() {
		return messageMappingInfoCache;
	}

	public void setMessageMappingInfoCache(
			MessageMappingInfoCache messageMappingInfoCache) {
		this.messageMappingInfoCache = messageMappingInfoCache;
	}
	
	/**
	 * Used only by doLeiSend; doSendMessage uses the plain dexpt field instead.
	 */
	private LeiDexpt leiDexpt;
	
	
	/**
	 * @return the leiDexpt
	 */
	public LeiDexpt getLeiDexpt() {
		return leiDexpt;
	}

	/**
	 * @param leiDexpt the leiDexpt to set
	 */
	public void setLeiDexpt(LeiDexpt leiDexpt) {
		this.leiDexpt = leiDexpt;
	}

	public long doLeiReceive(ReceiveMessage message)
		throws DexptException {
			// New messages default to the ready-to-handle state, so handler jobs that select that
			// state can pick them up.
			return doLeiReceive(message,ReceiveHandleConstant.STATE_READY_TO_HANDLE);
	}
	
	/**
	 * 这个方法处理入口，用于从DEXPT标准中定义的消息到EAI的消息处理控制器
	 * 
	 * @param message 这里传递进来的是DEXPT约定的消息包含标准的一些属性
	 * @return 返回新增消息在数据库中的唯一ID
	 * @throws DexptException 
	 */
	public long doLeiReceive(ReceiveMessage message, int newState) throws DexptException {
		
		// 从消息-分组缓存池中还原根据当前消息代码得到消息的INFO
		MessageMappingInfo mappingInfo = messageMappingInfoCache
				.getMessageMappingInfo(message.getCode());
		
		// 消息分组的变量
		String groupName = null;
		
		// An unknown code is still stored, with a null group, rather than rejected.
		if (mappingInfo == null) {// 如果得不到消息分组的信息
			groupName = null;// 将分组设置为空
			logger.error("message:" + message.getCode()
							+ " has no mapping-info in cache. its group will be null and it will not be processed until have its mapping-info. ");
		} else {
			groupName = mappingInfo.getGroupName();
		}

		// The -1 sentinel is replaced by the DAO's result; if the DAO throws, the method throws
		// before the value is ever used.
		long id = -1;

		try {
			// 内部数据库进行消息类型的新增操作，并返回一个消息的唯一ID
			id = receiveMessageDao.addReceiveMessage(message, groupName,newState);
		} catch (Exception e) {
			// Every DAO failure, checked or not, is logged and rethrown as a DexptException.
			logger.error("add message failed", e);
			throw new DexptException("add message failed",e);
		}
		// Only negative ids are rejected, so any id from 0 upward is returned to the caller.
		if(id<0){
			throw new DexptException("the returned is <0, add message failed,may be time-out...");
		}
		// 返回消息的唯一ID
		return id;
	}	
	
	/**
	 * Goes through leiDexpt, so the session is a LeiSendSession that carries the SendMessageDao
	 * and the cache-all flag.
	 */
	public int doLeiSend(SendMessage message) throws DexptException {
		
		//通过LeiDexpt连接DEXPT
		SendSession sess = leiDexpt.openSession();
		//调用DEXPT接口进行发送
		SendResult re = sess.send(message);
		//返回状态
		return re.getResultCode();
	}	
}
