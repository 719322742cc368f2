/*
 * Base class for the database tests. Spring loads both application contexts, and before every test
 * emptyTables clears the five message tables and reloads the mapping, group and handler caches, so
 * each test starts with no mappings. Subclasses seed rows through map and receive, drive a Quartz
 * job in the calling thread with run, and read the outcome with receiveState, sendState or
 * handledState. The jdbc template is built in the @Before method, so subclass code can use it only
 * after that method has run.
 */
package com.rentanex.eai;

import com.rentanex.eai.ext.MessageContextHandlerRepository;
import com.rentanex.eai.ext.eaiimpl.LeiMessageGroupCache;
import com.rentanex.eai.ext.eaiimpl.LeiMessageMappingInfoCache;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The shipped context (the scheduler not started: scheduler.autoStartup=false), over the test database,
 * its tables emptied before each test.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "classpath:applicationContext.xml", "classpath:applicationContext-jobs.xml" })
public abstract class DbTestSupport {
	@Autowired
	protected ApplicationContext context;
	@Autowired
	protected Scheduler scheduler;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private LeiMessageMappingInfoCache mappingInfoCache;
	@Autowired
	private LeiMessageGroupCache groupCache;
	@Autowired
	private MessageContextHandlerRepository handlerRepository;
	protected JdbcTemplate jdbc;

	@Before
	public void emptyTables() {
		jdbc = new JdbcTemplate(dataSource);
		for (String table : new String[] { "sys_message_info", "sys_message_receive", "sys_message_receive_back",
				"sys_message_send", "sys_message_send_back" }) {
			// Deleting rows does not reset the auto-increment counter, so later inserts keep
			// counting upward. This is why receive reads its new id back rather than assuming a
			// value.
			jdbc.update("delete from " + table);
		}
		// Without this reload, the caches would keep serving mappings that an earlier test
		// inserted after their rows were deleted.
		reloadMappings();
	}

	/** a sys_message_info row, then the caches loaded again as at start */
	protected void map(String code, String handlerName, String groupName) {
		// The caches read sys_message_info only when reloaded, so every insert is followed by a
		// reload. A null handler or group is stored as null.
		jdbc.update("insert into sys_message_info(fd_message_code,fd_message_handler_name,fd_message_group_name) values (?,?,?)",
				code, handlerName, groupName);
		reloadMappings();
	}

	// The mapping cache is refreshed first, then the group cache is built. The group keys the
	// cache test expects are the group names of the mappings.
	private void reloadMappings() {
		mappingInfoCache.refresh();
		groupCache.init();
		handlerRepository.refresh();
	}

	protected long receive(String code, String body, String group, int state) {
		// The caller chooses the state, so tests can seed rows that are already in handling (4) or
		// failed (-1). The operate version starts at 0.
		jdbc.update("insert into sys_message_receive(fd_message_code,fd_message_body,fd_message_group_name,fd_message_state,"
				+ "fd_message_receive_time,fd_message_operate_version) values (?,?,?,?,now(),0)", code, body, group, state);
		// The new id is taken as the largest id in the table. This holds only while nothing else
		// inserts into the table at the same time.
		return jdbc.queryForObject("select max(fd_message_id) from sys_message_receive", Long.class);
	}

	protected static SendMessage message(String code, String body) {
		// Only code and body are set; every other SendMessage field keeps its default.
		SendMessage msg = new SendMessage();
		msg.setCode(code);
		msg.setBody(body);
		return msg;
	}

	protected int receiveState(long id) {
		// queryForObject throws when no row has that id, so a row that was moved or deleted fails
		// the test instead of yielding a state.
		return jdbc.queryForObject("select fd_message_state from sys_message_receive where fd_message_id=?", Integer.class, id);
	}

	protected int sendState(long id) {
		return jdbc.queryForObject("select fd_message_state from sys_message_send where fd_message_id=?", Integer.class, id);
	}

	/** waits up to 20s for the row to leave the states 0 and 4 (the runners of the thread pool) */
	protected int handledState(long id) throws InterruptedException {
		// 200 polls of 100 ms give the 20 s bound. For example, a row still at 4 after all polls
		// is returned as 4 by the final read, so the caller's assertion shows the stuck state.
		for (int i = 0; i < 200; i++) {
			int state = receiveState(id);
			if (state != 0 && state != 4) {
				return state;
			}
			Thread.sleep(100);
		}
		return receiveState(id);
	}

	/** runs the job once, in this thread, the way the scheduler does: its job data applied by QuartzJobBean */
	protected void run(JobDetail detail) throws Exception {
		// A new job instance is made on each call, as the scheduler makes one per firing, so
		// nothing from an earlier run stays on the job object.
		Job job = detail.getJobClass().getDeclaredConstructor().newInstance();
		// Only the JobDetail in the bundle carries data. The trigger is new and unscheduled, the
		// calendar and fire times are null, and false marks the firing as not a recovery.
		TriggerFiredBundle bundle = new TriggerFiredBundle(detail, new SimpleTriggerImpl(), null, false, null, null, null, null);
		job.execute(new JobExecutionContextImpl(scheduler, bundle, job));
	}
}
