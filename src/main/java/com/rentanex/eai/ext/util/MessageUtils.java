package com.rentanex.eai.ext.util;

public class MessageUtils {
	/**
	 * 通过消息体提取出消息编码，
	 * <br>注： 目前还没有实现，返回 ""
	 * @param message   消息体
	 * @return 从消息体中提取出来的消息编码，如果没有提取到，返回 ""
	 */
	public static String getMessageCode(String message){
		// The message is ignored, so a null message does not throw.
		return "";
	}
}
