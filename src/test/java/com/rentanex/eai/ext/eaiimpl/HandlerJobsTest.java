/*
 * Runs the receive-side handler jobs once each and checks the states they leave on
 * sys_message_receive rows. handlerJob5 comes from the shipped context; HandlerJob to HandlerJob4
 * are built by job() from the same beans, and the blocked flag decides how a failed earlier
 * message is treated. Messages handed to the thread pool are checked with handledState, which
 * waits for the result. Rows expected to stay untouched are read after a fixed 500 ms pause.
 */
package com.rentanex.eai.ext.eaiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentanex.eai.DbTestSupport;

import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The handler jobs over the shipped beans: handled -> 1, no handler -> -1, and each job's rule for a message not ready.
 */
public class HandlerJobsTest extends DbTestSupport {
	private static final String HANDLER = "com.rentanex.eai.ext.mock.TestHanlder";

	/** HandlerJob..HandlerJob4 are not scheduled by the shipped configuration: configured here with its beans */
	private JobDetail job(Class jobClass, boolean blocked) {
		// QuartzJobBean sets these entries onto the job as bean properties by key, so a key that
		// matches no property leaves that property unset.
		JobDataMap data = new JobDataMap();
		data.put("dataSource", context.getBean("dataSource"));
		data.put("messageDao", context.getBean("receiveMessageDao"));
		data.put("dispatcher", context.getBean("dispatcher"));
		data.put("threadPool", context.getBean("threadPool"));
		data.put("messageGroupCache", context.getBean("messageGroupCache"));
		// With blocked set, the tests below expect HandlerJob and HandlerJob3 to stay behind a
		// failed message, and HandlerJob2 to retry it.
		data.put("blocked", blocked);
		return JobBuilder.newJob(jobClass).usingJobData(data).build();
	}

	@Test
	public void handlerJob5HandlesEachCodeAndEachGroupAndWaitsBehindAMessageInHandling() throws Exception {
		map("HJ0001", HANDLER, null);
		map("HJ0002", HANDLER, "G5");
		map("HJ0003", HANDLER, "G6");
		long plain = receive("HJ0001", "plain", null, 0);
		long noHandler = receive("HJ0009", "no handler", null, 0);
		long first = receive("HJ0002", "first", "G5", 0);
		long second = receive("HJ0002", "second", "G5", 0);
		// A G6 message already in handling (4) is expected to hold back the later ready message of
		// the same group.
		long handling = receive("HJ0003", "handling", "G6", 4);
		long waiting = receive("HJ0003", "waiting", "G6", 0);

		run(context.getBean("handlerJob5", JobDetail.class));

		assertEquals(1, handledState(plain));
		assertEquals(-1, handledState(noHandler));
		assertEquals(1, handledState(first));
		assertEquals(1, handledState(second));
		assertTrue(jdbc.queryForObject("select fd_message_state_info from sys_message_receive where fd_message_id=?",
				String.class, first).startsWith("ResultCode:1 "));
		// These two rows are expected never to leave their states, so handledState would wait the
		// full 20 s. A short pause gives the pool time in which any change would show.
		Thread.sleep(500);
		assertEquals(4, receiveState(handling));
		assertEquals(0, receiveState(waiting));
	}

	@Test
	public void handlerJobHandlesTheFirstReadyMessageUnlessBlockedBehindAFailedOne() throws Exception {
		map("HJ0001", HANDLER, null);
		long failed = receive("HJ0001", "failed", null, -1);
		long ready = receive("HJ0001", "ready", null, 0);

		// Blocked: the failed message ahead keeps the ready one at 0.
		run(job(HandlerJob.class, true));
		assertEquals(0, receiveState(ready));

		// Not blocked: the ready message is handled, and the failed one is not retried, so it
		// stays at -1.
		run(job(HandlerJob.class, false));
		assertEquals(1, receiveState(ready));
		assertEquals(-1, receiveState(failed));
	}

	@Test
	public void handlerJobEndsQuietlyWhenItCannotReachTheDatabase() throws Exception {
		JobDetail detail = job(HandlerJob.class, false);
		// Nothing listens on port 1, so getting a connection fails. The test passes if run()
		// returns without throwing.
		detail.getJobDataMap().put("dataSource", new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:1/dexpt_test"));
		run(detail);
	}

	@Test
	public void handlerJob2RetriesTheFailedMessageFirstWhenBlocked() throws Exception {
		map("HJ0001", HANDLER, null);
		long failed = receive("HJ0001", "failed", null, -1);
		long ready = receive("HJ0001", "ready", null, 0);

		// The first blocked run retries the failed message (now 1) and leaves the ready one at 0.
		// The second run then handles the ready one, so each run handles one message.
		run(job(HandlerJob2.class, true));
		assertEquals(1, receiveState(failed));
		assertEquals(0, receiveState(ready));

		run(job(HandlerJob2.class, true));
		assertEquals(1, receiveState(ready));
	}

	@Test
	public void handlerJob3HandsReadyMessagesToThePoolAndSkipsAFailedOneWhenBlocked() throws Exception {
		map("HJ0001", HANDLER, null);
		map("HJ0002", HANDLER, "G3");
		long failed = receive("HJ0001", "failed", null, -1);
		long ready = receive("HJ0001", "ready", null, 0);

		// The failed row holds the ready one back, so nothing goes to the pool and reading the
		// state at once is enough.
		run(job(HandlerJob3.class, true));
		assertEquals(0, receiveState(ready));

		// Inserted after the blocked run, so only the non-blocked run below can pick it up.
		long grouped = receive("HJ0002", "grouped", "G3", 0);
		run(job(HandlerJob3.class, false));
		assertEquals(1, handledState(ready));
		assertEquals(1, handledState(grouped));
		assertEquals(-1, receiveState(failed));
	}

	@Test
	public void handlerJob4RunsOnInAGroupUntilAMessageThatIsNotReady() throws Exception {
		map("HJ0001", HANDLER, null);
		map("HJ0002", HANDLER, "G4");
		long plain1 = receive("HJ0001", "plain1", null, 0);
		long plain2 = receive("HJ0001", "plain2", null, 0);
		long first = receive("HJ0002", "first", "G4", 0);
		// Within G4, handling is expected to stop at the failed row, so "after" stays at 0
		// although it is ready. Both ungrouped messages are still handled.
		long failed = receive("HJ0002", "failed", "G4", -1);
		long after = receive("HJ0002", "after", "G4", 0);

		run(job(HandlerJob4.class, false));

		assertEquals(1, handledState(plain1));
		assertEquals(1, handledState(plain2));
		assertEquals(1, handledState(first));
		Thread.sleep(500);
		assertEquals(-1, receiveState(failed));
		assertEquals(0, receiveState(after));
	}
}
