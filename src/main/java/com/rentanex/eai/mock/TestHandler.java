package com.rentanex.eai.mock;

import com.rentanex.eai.ReceiveHandler;
import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;

public class TestHandler implements ReceiveHandler {

	public ReceiveResult handle(ReceiveMessage encryptMessage) {
		System.out.println(encryptMessage);
		if(encryptMessage!=null){
			System.out.println(encryptMessage.getCode());
			System.out.println(encryptMessage.getBody());
		}
		ReceiveResult re = new ReceiveResult();
		re.setResultCode(0);
		re.setResultMessage("Hello");
		return re;
	}

}
