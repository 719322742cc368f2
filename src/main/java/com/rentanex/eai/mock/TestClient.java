/*
 * Sends one message with code bc through DefaultDexpt using the web-service implementation class,
 * then prints the result code and message. The session is closed in finally whether send succeeds
 * or fails.
 */
package com.rentanex.eai.mock;

import com.rentanex.eai.DefaultDexpt;
import com.rentanex.eai.Dexpt;
import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendMessage;
import com.rentanex.eai.SendResult;
import com.rentanex.eai.SendSession;

public class TestClient {

	public static void main(String[] args) {
		SendMessage msg = new SendMessage();
		msg.setCode("bc");
		msg.setBody("body");
		
		Dexpt dexpt = new DefaultDexpt("com.rentanex.eai.wsinterface.DexptWSImpl");
		dexpt.setTimeout(1000);
		// Setting the hub.url system property points the test at another hub without editing code.
		dexpt.setUrl(System.getProperty("hub.url", "http://203.0.113.26:7501/dexptProcessPrj/com/rentanex/eai/processes/interFace/webService/inBound/DexptReceiveNormalWS.jws"));
		dexpt.setAppCode("appCode1");
		
		SendSession sess = null;
		try {
			sess = dexpt.openSession();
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
