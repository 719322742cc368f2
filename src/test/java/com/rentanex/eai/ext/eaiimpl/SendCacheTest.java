/*
 * Tests the send side against the HubStandIn process on port 7502, whose printed lines show what
 * reached the hub. LeiDexpt is expected to send at once when sys_message_send holds no pending
 * row. It stores the message instead when a row is pending or the hub is unreachable. senderJob2
 * and SenderJob drain the stored rows, and LeiManager is tested from receive to send. Tests change
 * the shared dexptWS URL and the cacheAll flag, so @After puts both back for the next test.
 */
package com.rentanex.eai.ext.eaiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentanex.eai.DbTestSupport;
import com.rentanex.eai.HubStandIn;
import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.SendResult;
import com.rentanex.eai.ext.data.SendMessageDao;
import com.rentanex.eai.wsinterface.DexptWSImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * LeiDexpt and its sys_message_send cache, the senders that drain it, and LeiManager, over the hub stand-in.
 */
public class SendCacheTest extends DbTestSupport {
	@Autowired
	private DexptWSImpl dexptWS;
	@Autowired
	private LeiDexpt leiDexpt;
	@Autowired
	private LeiManager leiManager;
	@Autowired
	private SendMessageDao sendMessageDao;
	private String hubUrl;

	@Before
	public void startHub() throws Exception {
		// start() launches the process only once per JVM, and later calls return at once.
		// forgetLines drops lines left by earlier tests, so nextLine reads only this test's lines.
		HubStandIn.start();
		HubStandIn.forgetLines();
		// Saved because hubDown changes the URL on the shared bean.
		hubUrl = dexptWS.getUrl();
	}

	@After
	public void hubBack() {
		dexptWS.setUrl(hubUrl);
		leiDexpt.setCacheAll(false);
	}

	private void hubDown() {
		// Nothing listens on port 1 of localhost, so a send cannot connect.
		dexptWS.setUrl("http://localhost:1/DexptReceiveNormalWS.jws");
	}

	private long pending(String code) {
		// Adds a state 0 row with the body "pending", as a queued message would be. The id is read
		// back as the largest id.
		jdbc.update("insert into sys_message_send(fd_message_code,fd_message_body,fd_message_state,fd_message_send_time,"
				+ "fd_message_operate_version) values (?,'pending',0,now(),0)", code);
		return jdbc.queryForObject("select max(fd_message_id) from sys_message_send", Long.class);
	}

	private List states() {
		// Returns the states in id order, compared through toString, for example "[1, -2, 1]".
		return jdbc.queryForList("select fd_message_state from sys_message_send order by fd_message_id", Integer.class);
	}

	@Test
	public void leiDexptSendsAtOnceWhenNothingIsPendingAndLogsItWithCacheAll() throws Exception {
		// Nothing is pending and cacheAll is off, so the result is 0 and no row is written.
		assertEquals(0, leiDexpt.openSession().send(message("SD0001", "now")).getResultCode());
		assertTrue(states().isEmpty());

		leiDexpt.setCacheAll(true);
		assertEquals(0, leiDexpt.openSession().send(message("SD0001", "logged")).getResultCode());
		// With cacheAll on, the sent message is also kept as a row in state 1.
		assertEquals("[1]", states().toString());
		assertTrue(HubStandIn.nextLine().contains("messageBody=now"));
		assertTrue(HubStandIn.nextLine().contains("messageBody=logged"));
	}

	@Test
	public void leiDexptQueuesBehindAPendingMessageAndWhenTheHubIsDown() throws Exception {
		long pending = pending("SD0001");
		// The hub is up, but a row is pending, so the new message is queued behind it. The result
		// is 1, and a second state 0 row with a higher id keeps the send order.
		SendResult queued = leiDexpt.openSession().send(message("SD0002", "queued"));
		assertEquals(1, queued.getResultCode());
		assertEquals("[0, 0]", states().toString());
		assertTrue(jdbc.queryForObject("select max(fd_message_id) from sys_message_send", Long.class) > pending);

		jdbc.update("delete from sys_message_send");
		hubDown();
		// Nothing is pending but the hub is unreachable, so the message is stored for later:
		// result 1, state 0.
		assertEquals(1, leiDexpt.openSession().send(message("SD0003", "hub down")).getResultCode());
		assertEquals("[0]", states().toString());
	}

	@Test
	public void sendMessageDaoStoresTheGroupAndReportsAStateChangeThatFailed() throws Exception {
		long id = sendMessageDao.addSendMessage(message("SD0006", "grouped"), "G1", SendConstant.STATE_READY_TO_SEND);
		// Reading by group claims the row and sets it to sending in the same call.
		assertEquals(id, sendMessageDao.readAndLockMessage("G1", false).getMsgId());
		assertEquals(SendConstant.STATE_SENDING, sendState(id));

		// another transaction holds the row: the update runs out of time, and the caller hears of it
		Connection holder = jdbc.getDataSource().getConnection();
		Connection conn = jdbc.getDataSource().getConnection();
		try {
			holder.setAutoCommit(false);
			holder.createStatement().executeQuery("select * from sys_message_send where fd_message_id=" + id + " for update");
			conn.setAutoCommit(false);
			// Makes the blocked update give up after about 1 s instead of waiting the server's
			// default time.
			conn.createStatement().execute("set innodb_lock_wait_timeout=1");
			sendMessageDao.changeState(id, SendConstant.STATE_SEND_COMPLETE, conn);
			fail("the failed update was not reported");
		} catch (SQLException expected) {
		} finally {
			conn.close();
			holder.close();
		}
		// The failed change left the row's state as it was.
		assertEquals(SendConstant.STATE_SENDING, sendState(id));
	}

	@Test
	public void senderJob2SendsThePendingRowsInOrderAndResendsOnceTheHubIsBack() throws Exception {
		JobDetail senderJob2 = context.getBean("senderJob2", JobDetail.class);
		pending("SD0001");
		// The hub answers -1 for an empty code, and that row is expected to end at -2 while the
		// others end at 1.
		pending("");
		pending("SD0003");
		run(senderJob2);
		assertEquals("[1, -2, 1]", states().toString());
		assertTrue(HubStandIn.nextLine().contains("businessCode=SD0001"));
		assertTrue(HubStandIn.nextLine().contains("businessCode= "));
		assertTrue(HubStandIn.nextLine().contains("businessCode=SD0003"));

		jdbc.update("delete from sys_message_send");
		pending("SD0004");
		hubDown();
		run(senderJob2);
		// A send that cannot reach the hub leaves the row at -1. The next run, with the URL
		// restored, sends the row again and it ends at 1.
		assertEquals("[-1]", states().toString());
		dexptWS.setUrl(hubUrl);
		run(senderJob2);
		assertEquals("[1]", states().toString());
	}

	@Test
	public void senderJobSendsItsRowOverItsOwnQuery() throws Exception {
		long id = pending("SD0005");
		JobDataMap data = new JobDataMap();
		data.put("dexpt", dexptWS);
		data.put("dataSource", context.getBean("dataSource"));
		run(JobBuilder.newJob(SenderJob.class).usingJobData(data).build());
		assertTrue(HubStandIn.nextLine().contains("businessCode=SD0005"));
		// SenderJob counts a result code > 0 as sent; the hub's 0 leaves the row for sending again
		assertEquals(-1, sendState(id));
	}

	@Test
	public void leiManagerReceivesHandlesAndSends() throws Exception {
		map("LM0001", "com.rentanex.eai.ext.mock.TestHanlder", null);
		ReceiveMessage received = new ReceiveMessage();
		received.setCode("LM0001");
		received.setBody("to handle");
		// Receiving stores the message at state 0 and returns its id. doHanldeMessage then handles
		// it and returns 1, which the row also shows.
		long id = leiManager.doLeiReceive(received);
		assertEquals(0, receiveState(id));
		assertEquals(1, leiManager.doHanldeMessage(id));
		assertEquals(1, receiveState(id));

		assertEquals(0, leiManager.doLeiSend(message("LM0002", "lei send")));
		assertTrue(HubStandIn.nextLine().contains("businessCode=LM0002"));
		// doSendMessage sends the stored row with that id and returns the hub's result code, 0.
		assertEquals(0, leiManager.doSendMessage(pending("LM0003")));
		assertTrue(HubStandIn.nextLine().contains("businessCode=LM0003"));
	}
}
