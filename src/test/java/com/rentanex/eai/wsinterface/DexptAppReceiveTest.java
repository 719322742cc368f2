/*
 * Tests DexptAppReceive.appReceiveMsg, called directly and through an in-process Axis server
 * configured from the webapp's server-config.wsdd. A stored message is found through the sequence
 * id in the answer's result message, and its row is then checked for code, body, state and group.
 * A null request is expected to get -1. EXT001 is expected to get -1 while unmapped and, once
 * mapped, to be handled at once with result 1 and no row stored.
 */
package com.rentanex.eai.wsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentanex.eai.DbTestSupport;
import com.rentanex.eai.schema.typedef.receive.RequestMsgXml;
import com.rentanex.eai.schema.typedef.receive.ReturnMsgXml;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.junit.Test;

/**
 * appReceiveMsg -> DefaultDispatcher -> the handler that dexpt.handler.properties names for the code.
 */
public class DexptAppReceiveTest extends DbTestSupport {

	static RequestMsgXml request(String code, String body) {
		// Only the code and body vary between calls; the source app code and send time are fixed.
		RequestMsgXml req = new RequestMsgXml();
		req.setBusinessCode(code);
		req.setSourceAppCode("rs");
		req.setMsgSendTime("20261210120000");
		req.setMessageBody(body);
		return req;
	}

	private Map storedRow(ReturnMsgXml re) {
		// A stored message answers result code 0 and "ok. client sequence-id is <id>". The id is
		// the text after that prefix ("... is 42" gives 42), and the row is read by it.
		// queryForMap throws if no row has that id.
		assertEquals(Integer.valueOf(0), re.getResultCode());
		assertTrue(re.getResultMsg(), re.getResultMsg().startsWith("ok. client sequence-id is "));
		long id = Long.parseLong(re.getResultMsg().substring("ok. client sequence-id is ".length()));
		return jdbc.queryForMap("select * from sys_message_receive where fd_message_id=?", id);
	}

	@Test
	public void storesTheMessageWithTheGroupOfItsCode() throws Exception {
		map("AB0001", null, "G1");
		Map row = storedRow(new DexptAppReceive().appReceiveMsg(request("AB0001", "body 中文")));
		assertEquals("AB0001", row.get("fd_message_code"));
		assertEquals("body 中文", row.get("fd_message_body"));
		assertEquals(0, ((Number) row.get("fd_message_state")).intValue());
		assertEquals("G1", row.get("fd_message_group_name"));

		// ZZ0001 has no mapping, so its row is expected to have a null group.
		row = storedRow(new DexptAppReceive().appReceiveMsg(request("ZZ0001", "unmapped")));
		assertEquals("ZZ0001", row.get("fd_message_code"));
		assertNull(row.get("fd_message_group_name"));
	}

	@Test
	public void answersOverSoapAsTheDeployedServiceOfWebInf() throws Exception {
		// LocalTransport runs the AxisServer inside this JVM, so the request passes through the
		// deployed service configuration and SOAP serialization without HTTP.
		LocalTransport transport = new LocalTransport(new AxisServer(new FileProvider("src/main/webapp/WEB-INF/server-config.wsdd")));
		transport.setRemoteService("dexptAppReceive");
		Call call = (Call) new Service().createCall();
		call.setTransport(transport);
		QName paraQN = new QName("http://eai.rentanex.com/schema/typedef", "RequestMsgXml");
		QName returnQN = new QName("http://eai.rentanex.com/schema/typedef", "ReturnMsgXml");
		// Both types are registered as beans under their QNames, so the Call can serialize the
		// request and deserialize the answer.
		call.registerTypeMapping(RequestMsgXml.class, paraQN, new BeanSerializerFactory(RequestMsgXml.class, paraQN),
				new BeanDeserializerFactory(RequestMsgXml.class, paraQN));
		call.registerTypeMapping(ReturnMsgXml.class, returnQN, new BeanSerializerFactory(ReturnMsgXml.class, returnQN),
				new BeanDeserializerFactory(ReturnMsgXml.class, returnQN));
		call.setOperationName(new QName("http://eai.rentanex.com/interface/normalWS", "appReceiveMsg"));
		call.addParameter("arg0", paraQN, ParameterMode.IN);
		call.setReturnType(returnQN);

		Map row = storedRow((ReturnMsgXml) call.invoke(new Object[] { request("AB0002", "over soap") }));
		assertEquals("over soap", row.get("fd_message_body"));
	}

	@Test
	public void refusesANullRequest() throws Exception {
		assertEquals(Integer.valueOf(-1), new DexptAppReceive().appReceiveMsg(null).getResultCode());
	}

	@Test
	public void dispatchesTheDirectCodeToTheHandlerOfItsMappingAtOnce() throws Exception {
		// With no mapping for the code yet, the call gets -1.
		assertEquals(Integer.valueOf(-1), new DexptAppReceive().appReceiveMsg(request("EXT001", "no handler yet")).getResultCode());

		map("EXT001", "com.rentanex.eai.ext.mock.TestHanlder", null);
		ReturnMsgXml re = new DexptAppReceive().appReceiveMsg(request("EXT001", "direct"));
		assertEquals(Integer.valueOf(1), re.getResultCode());
		// Neither call stored a row, so the table stays empty.
		assertEquals(0, jdbc.queryForObject("select count(*) from sys_message_receive", Integer.class).intValue());
	}
}
