/*
 * Tests the backup job and the resume tool against rows whose ids, states and ages are set
 * directly. The first test checks which rows the backupMessageJob bean moves into the _back
 * tables. The second starts ResumeStateTool as a separate JVM over the same database and checks
 * which states it resets.
 */
package com.rentanex.eai.ext.eaiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentanex.eai.DbTestSupport;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.JobDetail;

public class BackupAndResumeTest extends DbTestSupport {

	private void row(String table, String timeColumn, long id, int state, int hoursAgo) {
		// Rows are inserted with an explicit id so the assertions can compare id lists. The age is
		// subtracted in SQL from the database clock; for example, hoursAgo 72 sets a time three
		// days back.
		jdbc.update("insert into " + table + "(fd_message_id,fd_message_code,fd_message_state," + timeColumn
				+ ",fd_message_operate_version) values (?,'BK0001',?,now() - interval ? hour,0)", id, state, hoursAgo);
	}

	private String ids(String table) {
		// Returns the ids sorted and rendered by List.toString, for example "[2, 3, 4]", so one
		// assertEquals checks both which ids are present and their order.
		return jdbc.queryForList("select fd_message_id from " + table + " order by fd_message_id", Long.class).toString();
	}

	@Test
	public void backupMessageJobMovesTheOldFinishedRowsOnly() throws Exception {
		row("sys_message_receive", "fd_message_receive_time", 1, 1, 72);
		row("sys_message_receive", "fd_message_receive_time", 2, 1, 0);
		row("sys_message_receive", "fd_message_receive_time", 3, 0, 72);
		// backup.safeHours=24: 23 hours are too recent, also when the day changed in between
		row("sys_message_receive", "fd_message_receive_time", 4, 1, 23);
		row("sys_message_send", "fd_message_send_time", 1, 1, 72);
		row("sys_message_send", "fd_message_send_time", 2, -2, 72);
		row("sys_message_send", "fd_message_send_time", 3, 0, 72);
		row("sys_message_send", "fd_message_send_time", 4, 1, 0);
		row("sys_message_send", "fd_message_send_time", 5, 1, 23);

		run(context.getBean("backupMessageJob", JobDetail.class));

		assertEquals("[1]", ids("sys_message_receive_back"));
		assertEquals("[2, 3, 4]", ids("sys_message_receive"));
		// Send row 2, in state -2, is expected to move along with row 1. Rows in state 0 stay in
		// both tables however old they are.
		assertEquals("[1, 2]", ids("sys_message_send_back"));
		assertEquals("[3, 4, 5]", ids("sys_message_send"));
	}

	@Test
	public void resumeStateToolSetsTheRowsInHandlingBackToReadyAndEnds() throws Exception {
		row("sys_message_receive", "fd_message_receive_time", 1, 4, 0);
		row("sys_message_receive", "fd_message_receive_time", 2, 1, 0);
		row("sys_message_send", "fd_message_send_time", 1, 4, 0);

		// The tool runs in its own process because it ends on its own. It gets this class path and
		// jdbc.url so it reaches the test database, and its output goes to
		// target/resumeStateTool.log.
		Process tool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Djdbc.url=" + System.getProperty("jdbc.url"),
				ResumeStateTool.class.getName(), "src/main/resources/applicationContext.xml").redirectErrorStream(true)
				.redirectOutput(new File("target/resumeStateTool.log")).start();
		// Only checks that the tool ended within 60 s. The exit value is not checked; the row
		// states below are.
		assertTrue(tool.waitFor(60, TimeUnit.SECONDS));

		assertEquals(0, receiveState(1));
		assertEquals(1, receiveState(2));
		assertEquals(0, sendState(1));
	}
}
