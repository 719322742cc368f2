/*
 * Follows the same flow as TestClient but through the DexptXcomImpl implementation class. It sends
 * message Y40001 with a Chinese body as app X1 to a local RPC endpoint, prints the result, and
 * closes the session in finally.
 */
package com.rentanex.eai.mock;

import com.rentanex.eai.DefaultDexpt;
import com.rentanex.eai.Dexpt;
import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendMessage;
import com.rentanex.eai.SendResult;
import com.rentanex.eai.SendSession;

public class TestXmlrpcRemoteProxy {

	public static void main(String[] args) {
		SendMessage msg = new SendMessage();
		msg.setCode("Y40001");
		msg.setBody("测试电文");
		
		Dexpt dexpt = new DefaultDexpt("com.rentanex.eai.xcominterface.DexptXcomImpl");
		dexpt.setTimeout(1000);
		dexpt.setUrl("http://127.0.0.1:8080/dexptClientAll/RPC");
		dexpt.setAppCode("X1");
		
		SendSession sess = null;
		try {
			sess = dexpt.openSession();
			// A DexptException from openSession or send is printed, and the session is still
			// closed if it was opened.
			SendResult result = sess.send(msg );
			System.out.println(result.getResultCode());
			System.out.println(result.getResultMessage());
		} catch (DexptException e) {
			
			e.printStackTrace();
		}finally{
			if(sess!=null) sess.close();
		}

	}

}
