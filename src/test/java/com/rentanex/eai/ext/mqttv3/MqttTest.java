/*
 * Runs against an MQTT broker on this machine. The check job is run first to connect the shared
 * receiver. A message published through DexptMqttImpl is then expected to arrive as a state 0 row
 * in sys_message_receive and to be handled by handlerJob5. The other tests cover a send to an
 * unreachable broker and the check job reconnecting a dropped receiver.
 */
package com.rentanex.eai.ext.mqttv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentanex.eai.DbTestSupport;
import com.rentanex.eai.DexptException;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.quartz.JobDetail;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * DexptMqttImpl publishes, the receiver connected by MqttReceiverCheckJob stores, against the broker of this machine.
 */
public class MqttTest extends DbTestSupport {
	@Autowired
	private DexptMqttImpl dexptMqtt;
	@Autowired
	private MqttMessageReceiver receiver;

	private List arrived() throws InterruptedException {
		List rows = null;
		// Arrival is asynchronous, so this polls every 100 ms, at most 100 times (about 10 s),
		// until a row appears. It returns the last read, which is empty if nothing came.
		for (int i = 0; i < 100 && (rows == null || rows.isEmpty()); i++) {
			Thread.sleep(100);
			rows = jdbc.queryForList("select * from sys_message_receive");
		}
		return rows;
	}

	@Test
	public void aMessageSentToASubscribedTopicIsStoredAndThenHandled() throws Exception {
		map("MQ0001", "com.rentanex.eai.ext.mock.TestHanlder", null);
		run(context.getBean("mqttReceiverCheckJob", JobDetail.class));
		assertTrue(receiver.getMqttClient().isConnected());

		// A non-ASCII body checks that the text survives publishing and storing unchanged.
		assertEquals(0, dexptMqtt.openSession().send(message("MQ0001", "mqtt body 中文")).getResultCode());

		List rows = arrived();
		assertEquals(1, rows.size());
		Map row = (Map) rows.get(0);
		assertEquals("MQ0001", row.get("fd_message_code"));
		assertEquals("mqtt body 中文", row.get("fd_message_body"));
		// For a code mapped without a group, this path is expected to store an empty string, not
		// null.
		assertEquals("", row.get("fd_message_group_name"));
		long id = ((Number) row.get("fd_message_id")).longValue();
		assertEquals(0, receiveState(id));

		run(context.getBean("handlerJob5", JobDetail.class));
		assertEquals(1, handledState(id));
	}

	@Test(expected = DexptException.class)
	public void aSendSessionReportsABrokerItCannotReach() throws Exception {
		// A client bean built by hand, outside the context, aimed at port 1, where nothing
		// listens.
		MqttClientBean down = new MqttClientBean();
		down.setTcpAddress("tcp://127.0.0.1:1");
		down.setClientId("dexptClientTestDown");
		MqttMessageSender sender = new MqttMessageSender();
		sender.setMqttClientBean(down);
		SendSessionMqttImpl session = new SendSessionMqttImpl();
		session.setMqttMessageSender(sender);
		session.send(message("MQ0001", "not sent"));
	}

	@Test
	public void theCheckJobConnectsTheReceiverAgainOnceItIsDown() throws Exception {
		run(context.getBean("mqttReceiverCheckJob", JobDetail.class));
		receiver.getMqttClient().disconnect();
		assertFalse(receiver.getMqttClient().isConnected());

		run(context.getBean("mqttReceiverCheckJob", JobDetail.class));
		assertTrue(receiver.getMqttClient().isConnected());
	}
}
