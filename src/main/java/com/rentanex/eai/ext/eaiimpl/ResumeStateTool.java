/*
 * Command-line tool that loads a Spring context from the XML file path given as its first argument
 * and takes the bean named resumeStateTool. It then calls resumeState on that bean's receive and
 * send DAOs, passing each one its ready state (0).
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ext.data.ReceiveMessageDao;
import com.rentanex.eai.ext.data.SendMessageDao;

import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ResumeStateTool {
	private ReceiveMessageDao receiveMessageDao;
	private SendMessageDao sendMessageDao;
	public static void main(String[] args) {
		if(args.length<1){
			System.out.println("usage: java ResumeStateTool config.beans.xml");
			return;
		}
		FileSystemXmlApplicationContext appCtx=new FileSystemXmlApplicationContext(args[0]);
		ResumeStateTool rst=(ResumeStateTool)appCtx.getBean("resumeStateTool");
		// Both calls share one try, so if resetting received messages fails, sent messages are not
		// reset either; the error is only printed.
		try {
			rst.receiveMessageDao.resumeState(ReceiveHandleConstant.STATE_READY_TO_HANDLE);
			rst.sendMessageDao.resumeState(SendConstant.STATE_READY_TO_SEND);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	public ReceiveMessageDao getReceiveMessageDao() {
		return receiveMessageDao;
	}
	public void setReceiveMessageDao(ReceiveMessageDao receiveMessageDao) {
		this.receiveMessageDao = receiveMessageDao;
	}
	public SendMessageDao getSendMessageDao() {
		return sendMessageDao;
	}
	public void setSendMessageDao(SendMessageDao sendMessageDao) {
		this.sendMessageDao = sendMessageDao;
	}

}
