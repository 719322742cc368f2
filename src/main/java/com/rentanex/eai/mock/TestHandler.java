/*
 * Acts as a ReceiveHandler that prints the incoming message, plus its code and body when it is not
 * null, and always answers with result code 0 and the text Hello.
 */
package com.rentanex.eai.mock;

import com.rentanex.eai.ReceiveHandler;
import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;

public class TestHandler implements ReceiveHandler {

	public ReceiveResult handle(ReceiveMessage message) {
		System.out.println(message);
		if(message!=null){
			System.out.println(message.getCode());
			System.out.println(message.getBody());
		}
		ReceiveResult re = new ReceiveResult();
		re.setResultCode(0);
		re.setResultMessage("Hello");
		return re;
	}

}
