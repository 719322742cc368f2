/*
 * Calls the appReceiveMsg operation of a local Axis web service with a hand-built RequestMsgXml
 * and prints the code and message of the ReturnMsgXml it returns. Both bean classes are registered
 * with Axis's bean serializer and deserializer under their schema QNames, so Axis can turn them
 * into XML and back. The Call is then given its endpoint, operation, one IN parameter and return
 * type before invoke.
 */
package com.rentanex.eai.mock;

import com.rentanex.eai.schema.typedef.receive.RequestMsgXml;
import com.rentanex.eai.schema.typedef.receive.ReturnMsgXml;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

public class TestMyService {
	public static void main(String[] args) throws Exception {
		RequestMsgXml msg = new RequestMsgXml();
		msg.setBusinessCode("appCode01");
		msg.setMsgSendTime("time");
		msg.setSourceAppCode("rs");
		msg.setMessageBody("bodyfdsafhkdashfdkasfhda");
		
		String endPoint = "http://127.0.0.1:8080/dexptClient/services/dexptAppReceive?wsdl";
		Service service = new Service();
		Call call = (Call)service.createCall();
		QName paraQN = new QName("http://eai.rentanex.com/schema/typedef","RequestMsgXml");
		// Without this mapping Axis has no serializer for RequestMsgXml, and invoke would fail.
		call.registerTypeMapping(RequestMsgXml.class, 
				paraQN,
	                new BeanSerializerFactory(RequestMsgXml.class,paraQN),
	                new BeanDeserializerFactory(RequestMsgXml.class,paraQN));
		QName returnQN = new QName("http://eai.rentanex.com/schema/typedef","ReturnMsgXml");
		call.registerTypeMapping(ReturnMsgXml.class, 
				returnQN,
	                new BeanSerializerFactory(ReturnMsgXml.class,returnQN),
	                new BeanDeserializerFactory(ReturnMsgXml.class,returnQN));
		
		try {
			call.setTargetEndpointAddress(new URL(endPoint));
			call.setOperationName(new QName("http://eai.rentanex.com/interface/normalWS", "appReceiveMsg"));//设置要调用哪个方法
			call.addParameter("arg0",paraQN,  ParameterMode.IN);//设置要传递的参数
			call.setReturnType(returnQN);
			// Arguments go in the order addParameter declared them. The cast depends on the
			// ReturnMsgXml mapping registered above.
			ReturnMsgXml result = (ReturnMsgXml)call.invoke(new Object[]{msg});
			System.out.println(result.getResultCode());
			System.out.println(result.getResultMsg());
		} catch (AxisFault e1) {
			e1.printStackTrace();
		}
	}
}
