/*
 * Stores received messages in the sys_message_receive table and hands them out for processing,
 * using a DataSource that setDataSource must supply before any method opens its own connection.
 * addReceiveMessage inserts a row with an initial state and returns the generated id, rolling back
 * when the call ran longer than ADD_MESSAGE_OVER_TIME. The readMessage* methods pick the lowest-id
 * row that matches a state set and a group or code, and lock it with FOR UPDATE on a connection
 * the caller supplies. The readAndLock* wrappers open a non-autocommit connection, call a reader,
 * move a STATE_READY_TO_HANDLE row to STATE_HANDLING through changeState, and then commit, so the
 * row lock lasts from the read through the state change. The changeState overloads either join the
 * caller's transaction or run in a transaction of their own.
 */
package com.rentanex.eai.ext.data;

import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ext.eaiimpl.ReceiveHandleConstant;
import com.rentanex.eai.ext.util.Kits;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 访问接收缓存的代理 <br>
 * 所有的读在指定groupName时是根据一定规则来得到唯一的消息
 */
public class ReceiveMessageDao {
	/**
	 * Logs the SQL text, per-call debug lines, timeout warnings and insert errors.
	 */
	private static Logger logger = Logger.getLogger(ReceiveMessageDao.class);
	/**
	 * Used only by addReceiveMessage, to log its begin and its end with the elapsed milliseconds.
	 */
	private static Logger interfaceTracelogger = Logger
			.getLogger("DEXPTCLIENT.TRACE.RECEIVE.DB");

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Source of every connection this class opens itself; methods taking a Connection parameter do
	 * not use it.
	 */
	private DataSource dataSource = null;

	/**
	 * Plain lookup by primary key on an autocommit connection, with no lock and no state filter.
	 * It returns null when no row matches. fd_message_receive_time is selected but not copied into
	 * the result.
	 */
	public ReceiveMessagePo findMessage(long messageSequence)
			throws SQLException {
	    Connection conn = null;

		Statement state = null;

		ResultSet rs = null;
		ReceiveMessagePo msg = new ReceiveMessagePo();
		try {
			conn = dataSource.getConnection();

			state = conn
					.createStatement();

			/* 生成SQL */
			String sql = "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_receive_time,fd_message_group_name from sys_message_receive where fd_message_id="
					+ messageSequence;

			/* 根据SQL读取表中接收缓存表 */
			logger.debug("readMessage to execute sql: " + sql);
			// messageSequence is a long, so concatenating it produces a numeric literal and no
			// bind parameter is needed.
			rs = state.executeQuery(sql);

			/* 将数据库中的数据取到缓存表示对象中 */
			if (rs.next()) {
				long id = rs.getLong("fd_message_id");
				String msgCode = rs.getString("fd_message_code");
				String msgBody = rs.getString("fd_message_body");
				int msgState = rs.getInt("fd_message_state");
				String msgGroup = rs.getString("fd_message_group_name");

				msg.setMsgId(id);
				msg.setMsgCode(msgCode);
				msg.setMsgBody(msgBody);
				msg.setMsgState(msgState);
				msg.setMsgGroupName(msgGroup);

				// The state is returned as the raw int from the table; callers compare it with
				// ReceiveHandleConstant values.
				return msg;
			} else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception ioe) {
			ioe.printStackTrace();
			// Any non-SQL exception reaches the caller as an SQLException carrying only the
			// original message.
			throw new SQLException(ioe.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (state != null) {
					state.close();
				}
				
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	/**
	 * Message加入到接收缓存表中<br>
	 * 
	 * @param message
	 *            Message对象
	 * @param groupName
	 *            消息的群组名,可为null
	 * @return 新记录的id(数据库自动生成)
	 * @throws Exception
	 * @see readMessage
	 */
	public long addReceiveMessage(ReceiveMessage message,String groupName)
			throws Exception {
		// New rows start as STATE_READY_TO_HANDLE, the only state that the non-blocked readMessage
		// query and the readAndLock* state change act on.
		return addReceiveMessage(message, groupName,
				ReceiveHandleConstant.STATE_READY_TO_HANDLE);
	}
	
	/**
	 * Message加入到接收缓存表中<br>
	 * 耗时超过ADD_MESSAGE_OVER_TIME时回滚
	 * 
	 * @param message
	 *            Message对象
	 * @param groupName
	 *            消息的群组名,可为null
	 * @param newState
	 *            消息的初始状态
	 * @return 新记录的id(数据库自动生成)
	 * @throws Exception
	 */
	public long addReceiveMessage(ReceiveMessage message,String groupName,int newState)
			throws Exception {

		// The clock starts before the connection is obtained, so the measured cost includes pool
		// wait as well as the insert.
		long beginTime = new Date().getTime();
		interfaceTracelogger.debug("addReceiveMessage begin");

		
		Connection conn = null ;
		PreparedStatement pstmt = null;

		/* 本地设置基础变量 */
		long id = -1L;

		try {

			conn = dataSource.getConnection();
			// Autocommit is turned off so that the insert can still be undone by the timeout check
			// below.
			conn.setAutoCommit(false);
			/* 判断group是否有值,用于日志输出 */
			String group = groupName;
			// The quoted or "null" form is only for the log line; the SQL receives groupName
			// itself.
			if (group == null) {
				group = "null";
			} else {
				group = "'" + group + "'";
			}

			logger.debug("to insert message: " + message + " with group is "
					+ group);

			/* 生成SQL */
			String sql = "INSERT INTO sys_message_receive(fd_message_code,fd_message_body,fd_message_state,fd_message_receive_time,fd_message_group_name "
					+ " ,FD_MESSAGE_OPERATE_INFO, FD_MESSAGE_OPERATE_VERSION"
					+ ") VALUES (?,?,"
					+ newState
					+ ",?,?,?,0)";

			// The statement's placeholders are bound as 1 code, 2 body, 3 receive time, 4 group
			// and 5 operate info. newState goes into the SQL as an int literal, and the operate
			// version starts at 0 and is incremented by each changeState.
			logger.debug("insert received message...");
			// RETURN_GENERATED_KEYS makes the driver expose the database-assigned fd_message_id,
			// which is read after execution.
			pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			// 填充操作痕迹
			String operatingInfo = (
				"S:"+ Kits.hostNameAndFirstIPAddress()
				+" T:"+Kits.currentThreadName()
				+" added successfully "
				
			).replace('\'',' ');
			
			// getCode's value is converted to text with String.valueOf before it is bound.
			pstmt.setString(1, String.valueOf(message.getCode()));
			pstmt.setString(2, message.getBody());
			pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			pstmt.setString(4, groupName);
			pstmt.setString(5, operatingInfo);
			pstmt.execute();
			ResultSet keys = pstmt.getGeneratedKeys();
			// id stays -1 when the driver returns no key row.
			if (keys.next()) id = keys.getLong(1);
			keys.close();
			
			long endTime = new Date().getTime();

			// 最好在timeout后，进行rollback处理。
			long cost = endTime - beginTime;
			// With beginTime 1000 and endTime 47000, cost is 46000, which exceeds 45000, so the
			// insert is rolled back and -1 is returned even though a key was read. A negative
			// cost, from a clock step backwards, is also rolled back.
			if (cost > ADD_MESSAGE_OVER_TIME
					|| cost < 0L) {
				conn.rollback();
				logger.warn("message received...cost: " + cost
						+ "ms, rollback it.message is: " + message);
				return -1;
			}
			
			conn.commit();
			logger.debug("message received...cost: " + cost
					+ "ms.message is: " + message);
			
			return id;

		} catch (Exception e) {
			// On any exception the transaction is rolled back, then the original exception is
			// rethrown; a failure during rollback is only logged.
			e.printStackTrace();
			logger.error("have exception while receiving,message is:" + message,
					e);
			try{
				if (conn != null)
					conn.rollback();
			}catch(SQLException sqle){
				logger.error("error", sqle);
			}

			throw e;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
				if (conn != null)
					conn.close();
			} catch (Exception e) {

				e.printStackTrace();

			}
			// The end trace runs on every path, so its elapsed time includes commit or rollback
			// and the close calls.
			interfaceTracelogger.debug("addReceiveMessage end. cost:"
					+ (new Date().getTime() - beginTime));
		}
	}

	/**
	 * 读取表中比较合适的message_rs(使用for update锁定),并将对应查询的对象传回
	 * 
	 * @param conn
	 *            数据库连接对象
	 * @param groupName
	 *            定义需要读取的group_name(null表示读取没有group的消息)
	 * @param isblocked 为true时同时读取处理失败和处理中的消息
	 * @return 查询记录对应的ReceiveMessagePo对象<br>
	 *         将该记录抽取为ReceiveMessagePo中;若没有则传回null
	 * @throws SQLException
	 *             数据库操作失败时抛出
	 * @see ReceiveMessagePo
	 * @see changeState
	 * @see addReceiveMessage
	 */
	public ReceiveMessagePo readMessage(String groupName, boolean isblocked,
			Connection conn) throws SQLException {
		// The caller owns conn: it must have autocommit off for the FOR UPDATE lock to outlast
		// this call, and it is left open here; only the statement and result set are closed.
		PreparedStatement state = null;
		
		ResultSet rs = null;
		ReceiveMessagePo msg = new ReceiveMessagePo();

		try {
			/* 生成SQL */
			String sql = null;
			// A null group becomes an IS NULL test with no placeholder; otherwise the single
			// placeholder is bound at index 1 below.
			String sqlGrpSub = null;
			/* 根据groupName生成sql中部分where条件 */
			if (groupName == null) {
				sqlGrpSub = "and t2.fd_message_group_name is null";
			} else {
				sqlGrpSub = "and t2.fd_message_group_name=?";
			}
			// Blocked mode accepts ready, failed and handling rows, while non-blocked mode accepts
			// only ready ones. The subquery takes the minimum id among them, and the outer select
			// locks that one row. Example: if group G has id 5 in STATE_HANDLE_FAILED and id 7
			// ready, blocked mode returns 5 and non-blocked mode returns 7.
			if (isblocked) {
				sql = "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_receive_time,fd_message_group_name from sys_message_receive "
						+ " where fd_message_id = "
						+ "( select min(t2.fd_message_id) from sys_message_receive t2 "
						+ " where ( t2.fd_message_state="
						+ ReceiveHandleConstant.STATE_READY_TO_HANDLE
						+ " or t2.fd_message_state="
						+ ReceiveHandleConstant.STATE_HANDLE_FAILED
						+ " or t2.fd_message_state="
						+ ReceiveHandleConstant.STATE_HANDLING
						+ " ) "
						+ sqlGrpSub
						+ " ) for update" ;
			}else{
				sql = "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_receive_time,fd_message_group_name from sys_message_receive "
					+ " where fd_message_id = "
					+ "( select min(t2.fd_message_id) from sys_message_receive t2 "
					+ " where t2.fd_message_state="+ReceiveHandleConstant.STATE_READY_TO_HANDLE+" "
					+ sqlGrpSub
					+ " ) for update";
			}

			state = conn
					.prepareStatement(sql);
			// Binding only when groupName is non-null matches the placeholder count chosen above.
			if (groupName != null) {
				state.setString(1, groupName);
			}

			/* 根据SQL读取表中接收缓存表 */
			logger.debug("readMessage to execute sql: " + sql);
			// At most one row can come back, because the outer condition compares against a single
			// id.
			rs = state.executeQuery();

			/* 将数据库中的数据取到缓存表示对象中 */
			if (rs.next()) {
				long id = rs.getLong("fd_message_id");
				String msgCode = rs.getString("fd_message_code");
				String msgBody = rs.getString("fd_message_body");
				
				int msgState = rs.getInt("fd_message_state");
				String msgGroup = rs.getString("fd_message_group_name");

				msg.setMsgId(id);
				msg.setMsgCode(msgCode);
				msg.setMsgBody(msgBody);
				msg.setMsgState(msgState);
				msg.setMsgGroupName(msgGroup);

				return msg;
			} else {
				return null;
			}

		} catch (SQLException e) {
			e.printStackTrace(System.err);
			throw e;
		} catch (Exception ioe) {
			ioe.printStackTrace(System.err);
			throw new SQLException(ioe.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (state != null) {
					state.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	/**
	 * 使用给定id对表中对应记录进行状态修改<br>
	 * 
	 * @param id
	 *            定义为修改记录的主键id信息
	 * @param state
	 *            定义需要修改的状态
	 * @param conn
	 *            定义的数据库连接对象
	 * @throws SQLException
	 *             数据库操作失败时抛出
	 * @see readMessage
	 * @see addReceiveMessage
	 */
	public void changeState(long id, int state, Connection conn)
			throws SQLException {
		// A null stateInfo makes the four-argument overload write its default text.
		changeState(id,state,null,conn);
	}
	/**
	 * 使用给定id对表中对应记录进行状态修改,并记录状态信息和操作痕迹<br>
	 * 
	 * @param id
	 *            定义为修改记录的主键id信息
	 * @param state
	 *            定义需要修改的状态
	 * @param stateInfo
	 *            定义需要存入的状态信息,为null时使用默认信息
	 * @param conn
	 *            定义的数据库连接对象
	 * @throws SQLException 
	 */
	public void changeState(long id, int state, String stateInfo, Connection conn) throws SQLException {
		// Example: state 3 with no info stores "changed state to 3".
		if(stateInfo==null)
			stateInfo = "changed state to " + state;
		// The info is passed through Kits.catStringByByteWithGBK with 390, and single quotes are
		// then replaced by spaces.
		stateInfo = Kits.catStringByByteWithGBK(stateInfo,390).replace('\'',' ');
		// 填充操作痕迹
		String operatingInfo = (
			"S:"+ Kits.hostNameAndFirstIPAddress()
			+" T:"+Kits.currentThreadName()
			+" change state to: " + state
		).replace('\'',' ');
		
		PreparedStatement pstat = null;
		try {
			// state and id are concatenated as numbers. The version is incremented inside the SQL,
			// so each call adds exactly one. No commit happens here; the caller's transaction
			// decides. A missing id updates zero rows, and the executeUpdate result is not
			// checked.
			String sql =  "update sys_message_receive set fd_message_state=" + state
			+ ",fd_message_state_info=?"
			+ ",fd_message_operate_time=?,fd_message_operate_version=fd_message_operate_version+1,fd_message_operate_info=?"
			+ " where fd_message_id=" + id;
			pstat = conn.prepareStatement(sql);
			pstat.setString(1, stateInfo);
			pstat.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
			pstat.setString(3, operatingInfo);
			pstat.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (pstat != null) {
					pstat.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}					
	}

	/**
	 * 从接收表中读取指定相适应的Message并锁定
	 * 
	 * @param groupName
	 *            接收消息对应的群组名
	 * @param isblocked
	 *            为true时同时读取处理失败和处理中的消息,且不转变其状态
	 * @return 查询记录对应的ReceiveMessagePo对象,没有则为null
	 * @throws SQLException
	 * @see readMessage
	 */
	public ReceiveMessagePo readAndLockMessage(String groupName, boolean isblocked)
			throws SQLException {
		// Its own connection with autocommit off keeps the lock taken by readMessage until the
		// commit below.
		Connection conn = null;
		
		try {
			
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);

			/* 抽取出下一条接收消息,并立刻将状态转为处理中 */
			ReceiveMessagePo msgPo = readMessage(groupName, isblocked,conn);
			
			// In blocked mode a failed or handling row is returned with its state unchanged, and
			// the commit releases the lock. A ready row, or any row in non-blocked mode (which can
			// only be ready), is set to STATE_HANDLING first. The returned object still shows the
			// state as read, not STATE_HANDLING.
			if (msgPo != null) {
				/* 若状态不为待处理,不进行状态转变,直接返回 */
				if (msgPo.getMsgState() != ReceiveHandleConstant.STATE_READY_TO_HANDLE
					&& isblocked) {
					conn.commit();
					return msgPo;
				}

				changeState(msgPo.getMsgId(), ReceiveHandleConstant.STATE_HANDLING,
						conn);
			}
			/*
			 * 把当前的事务提交
			 */
			conn.commit();
			
			// null means no candidate row existed; the commit has still ended the transaction.
			return msgPo;
		} catch (SQLException sqle) {
				// Only SQLException triggers the rollback; it is then rethrown, and the connection
				// is closed in finally either way.
				if (conn != null)
					conn.rollback();
			throw sqle;
		} finally {

			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * 使用给定id对表中对应记录进行状态修改,本身包含自身事务操作<br>
	 * 
	 * @param msgId
	 *            定义为修改记录的主键id信息
	 * @param state
	 *            定义需要修改的状态
	 * @throws SQLException
	 *             数据库操作失败时抛出
	 * @see readMessage
	 * @see addReceiveMessage
	 */
	public void changeState(long msgId, int state) throws SQLException {
		// Wraps one state update in a transaction of its own, with a default state info.
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);

			changeState(msgId, state, conn);

			conn.commit();

		} catch (SQLException sqle) {
			if (conn != null)
				conn.rollback();
			throw sqle;
		} finally {

			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * 使用给定id对表中对应记录进行状态修改,本身包含自身事务操作<br>
	 * 
	 * @param msgId
	 *            定义为修改记录的主键id信息
	 * @param state
	 *            定义需要修改的状态
	 * @param stateInfo
	 *            定义需要存入的状态信息
	 * @throws SQLException
	 *             数据库操作失败时抛出
	 * @see readMessage
	 * @see addReceiveMessage
	 */
	public void changeState(long msgId, int state, String stateInfo) throws SQLException {
		// Same as the two-argument form, but stores stateInfo; null falls back to the default
		// text.
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);

			changeState(msgId, state, stateInfo, conn);

			conn.commit();

		} catch (SQLException sqle) {
			if (conn != null)
				conn.rollback();
			throw sqle;
		} finally {

			if (conn != null) {
				conn.close();
			}
		}
	}
	

	/**
	 * 对给定集合中的每个group读取并锁定一条接收消息<br>
	 * 
	 * 本身包含自身事务操作
	 * @param groupSet
	 * @return 读取到的ReceiveMessagePo列表
	 * @throws SQLException
	 */
	public List readAndLockMessageByGroupList(Set groupSet) throws SQLException {
		// Uses one connection for every group but commits after each group, so each lock is
		// released and each state change is durable before the next group is read. A later
		// SQLException rolls back only the current group's work. Groups with no candidate add
		// nothing, so an empty set yields an empty list.
		Connection conn = null;

		List reMsgPoList = new ArrayList();
		try {
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);

			// Fixed to true, so failed and handling rows are also returned, unchanged, alongside
			// newly claimed ready rows.
			boolean isblocked = true; //被阻塞的处理
			
			//对每个group读取一条记录处理
			Iterator iter = groupSet.iterator();
			while(iter.hasNext()){
				String groupName = (String)iter.next();
				
				logger.debug("to read one Message according to group: "+groupName);
				
				/* 抽取出下一条接收消息,并立刻将状态转为处理中 */
				ReceiveMessagePo msgPo = readMessage(groupName, isblocked,conn);
				if (msgPo != null) {

					/* 若状态不为待处理,不进行状态转变,直接返回 */
					if (msgPo.getMsgState() != ReceiveHandleConstant.STATE_READY_TO_HANDLE
						&& isblocked) {
						conn.commit();
						reMsgPoList.add(msgPo);
						logger.debug("the bad MessagePo about group:"+groupName+" was found...: "+msgPo+" ,but it also will be return ");
						continue;
					}
					
					logger.debug("the MessagePo was about group:"+groupName+" found...: "+msgPo);				
					
					//转到处理中
					changeState(msgPo.getMsgId(), ReceiveHandleConstant.STATE_HANDLING,
							conn);
					conn.commit();
					reMsgPoList.add(msgPo);
					
				} else {
					logger.debug("no MessagePo is ready to handle (0) in cache about group:"+groupName);
					/*
					 * 把当前的事务提交
					 */
					conn.commit();
				}
			}
			// The list holds at most one message per group, in the set's iteration order.
			return reMsgPoList;

		} catch (SQLException sqle) {
			if (conn != null)
				conn.rollback();
			sqle.printStackTrace(System.err);
			throw sqle;
		} finally {

			if (conn != null) {
				conn.close();
			}
		}

	}
	
	/**
	 * 读取表中比较合适的message_rs(使用for update锁定),并将对应查询的对象传回
	 * 
	 * @param conn
	 *            数据库连接对象
	 * @param messageCode
	 *            定义需要读取的message_code(不允许为null,否则抛出异常)
	 * @return 查询记录对应的ReceiveMessagePo对象<br>
	 *         将该记录抽取为ReceiveMessagePo中;若没有则传回null
	 * @throws SQLException
	 *             数据库操作失败时抛出
	 * @see ReceiveMessagePo
	 * @see changeState
	 * @see addReceiveMessage
	 */

	public ReceiveMessagePo readMessageByMessageCode(String messageCode,
			Connection conn) throws SQLException {
		// A null code is rejected before any SQL runs.
		if (messageCode == null) {
			throw new NullPointerException("messageCode could not be 'null'");
		}
		PreparedStatement state = null;
		
		ResultSet rs = null;
		ReceiveMessagePo msg = new ReceiveMessagePo();

		try {
			/* 生成SQL */
			/* 根据messageCode生成sql中部分where条件 */
			String sql = "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_receive_time,fd_message_group_name from sys_message_receive "
					+ " where fd_message_id = "
					+ "( select min(t2.fd_message_id) from sys_message_receive t2 "
					+ " where ( t2.fd_message_state="
					+ ReceiveHandleConstant.STATE_READY_TO_HANDLE
					+ " or t2.fd_message_state="
					+ ReceiveHandleConstant.STATE_HANDLING
					+ " ) and t2.fd_message_code=?"
					+ " ) for update";

			state = conn
					.prepareStatement(sql);
			state.setString(1, messageCode);

			/* 根据SQL读取表中接收缓存表 */
			logger.debug("readMessage to execute sql: " + sql);
			rs = state.executeQuery();

			/* 将数据库中的数据取到缓存表示对象中 */
			if (rs.next()) {
				long id = rs.getLong("fd_message_id");
				String msgCode = rs.getString("fd_message_code");
				String msgBody = rs.getString("fd_message_body");

				int msgState = rs.getInt("fd_message_state");
				String msgGroup = rs.getString("fd_message_group_name");

				msg.setMsgId(id);
				msg.setMsgCode(msgCode);
				msg.setMsgBody(msgBody);
				msg.setMsgState(msgState);
				msg.setMsgGroupName(msgGroup);

				return msg;
			} else {
				return null;
			}

		} catch (SQLException e) {
			e.printStackTrace(System.err);
			throw e;
		} catch (Exception ioe) {
			ioe.printStackTrace(System.err);
			throw new SQLException(ioe.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}

				if (state != null) {
					state.close();
				}
				
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	/**
	 * 接收消息根据messageCode锁定指定记录<br>
	 * 
	 * 本身包含自身事务操作
	 * @param messageCode
	 * @return 读取到的表记录,没有则为null
	 * @throws SQLException
	 */
	public ReceiveMessagePo readAndLockMessageByMessageCode(String messageCode) throws SQLException {
		Connection conn = null;

		
		try {
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			
			/* 抽取出下一条接收消息,并立刻将状态转为处理中 */
			ReceiveMessagePo msgPo = readMessageByMessageCode(messageCode,conn);
			
			// There is no blocked flag here: a handling row is always returned unchanged, and only
			// a ready row is moved to STATE_HANDLING.
			if (msgPo != null) {
				/* 若状态不为待处理,不进行状态转变,直接返回 */
				if (msgPo.getMsgState() != ReceiveHandleConstant.STATE_READY_TO_HANDLE) {
					conn.commit();
					return msgPo;
				}

				changeState(msgPo.getMsgId(), ReceiveHandleConstant.STATE_HANDLING,
						conn);
			}
			/*
			 * 把当前的事务提交
			 */
			conn.commit();
			
			return msgPo;
		} catch (SQLException sqle) {
				if (conn != null)
					conn.rollback();
			throw sqle;
		} finally {

			if (conn != null) {
				conn.close();
			}
		}

		
	}

	/**
	 * 查找状态为给定值的消息中所有不为空的group name
	 * 
	 * @param state
	 * @return group name列表
	 */
	public List findAvailedGroupNames(int state) throws SQLException {

		// Distinct non-null group names among rows in the given state, read on an autocommit
		// connection without locking.
		String sql = "select distinct t.fd_message_group_name from sys_message_receive t"
				+ " where t.fd_message_state=?"
				+ " and t.fd_message_group_name is not null";

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			pst = conn.prepareStatement(sql);
			pst.setInt(1, state);
			rs = pst.executeQuery();
			List reList = new ArrayList();

			while (rs.next()) {
				String groupName = rs.getString(1);
				// Redundant with the IS NOT NULL filter, but it keeps nulls out of the list
				// whatever the driver returns.
				if (groupName != null)
					reList.add(groupName);

			}
			return reList;

		} catch (SQLException e) {
			e.printStackTrace(System.err);
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pst != null)
					pst.close();
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	/**
	 * 找到所有状态为给定值、且group name为null的消息的message code
	 * 
	 * @param state
	 * @return message code列表
	 * @throws SQLException
	 */
	public List findAvailedMessageCodesWithNullGroup(int state)
			throws SQLException {
		// Distinct non-null codes of ungrouped rows in the given state, read on an autocommit
		// connection without locking.
		String sql = "select distinct t.fd_message_code from sys_message_receive t"
				+ " where t.fd_message_state=?"
				+ " and t.fd_message_code is not null"
				+ " and t.fd_message_group_name is null";

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			pst = conn.prepareStatement(sql);
			pst.setInt(1, state);
			rs = pst.executeQuery();
			List reList = new ArrayList();

			while (rs.next()) {
				String messageCode = rs.getString(1);
				if (messageCode != null)
					reList.add(messageCode);

			}
			return reList;

		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pst != null)
					pst.close();
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	/**
	 * 读取表中比较合适的message_rs(使用for update锁定),并将对应查询的对象传回
	 * 
	 * @param conn
	 *            数据库连接对象
	 * @param groupName
	 *            定义需要读取的groupName(不允许为null,否则抛出异常)
	 * @return 查询记录对应的ReceiveMessagePo对象<br>
	 *         将该记录抽取为ReceiveMessagePo中;若没有则传回null
	 * @throws SQLException
	 *             数据库操作失败时抛出
	 * @see ReceiveMessagePo
	 * @see changeState
	 * @see addReceiveMessage
	 */

	public ReceiveMessagePo readMessageByGroupName(String groupName,
			Connection conn) throws SQLException {
		// A null group is rejected; ungrouped rows are reachable through readMessage or
		// readMessageByMessageCode instead.
		if (groupName == null) {
			throw new NullPointerException("para:"
					+ "groupName could not be null");
		}
		PreparedStatement state = null;
		
		ResultSet rs = null;
		ReceiveMessagePo msg = new ReceiveMessagePo();

		try {
			/* 生成SQL */
			/* 根据groupName生成sql中部分where条件 */
			String sql = "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_receive_time,fd_message_group_name from sys_message_receive "
					+ " where fd_message_id = "
					+ "( select min(t2.fd_message_id) from sys_message_receive t2 "
					+ " where ( t2.fd_message_state="
					+ ReceiveHandleConstant.STATE_READY_TO_HANDLE
					+ " or t2.fd_message_state="
					+ ReceiveHandleConstant.STATE_HANDLING
					+ " ) and t2.fd_message_group_name=?"
					+ " ) for update";

			state = conn
					.prepareStatement(sql);
			state.setString(1, groupName);

			/* 根据SQL读取表中接收缓存表 */
			logger.debug("readMessage to execute sql: " + sql);
			
			rs = state.executeQuery();

			/* 将数据库中的数据取到缓存表示对象中 */
			if (rs.next()) {
				long id = rs.getLong("fd_message_id");
				String msgCode = rs.getString("fd_message_code");
				String msgBody = rs.getString("fd_message_body");

				int msgState = rs.getInt("fd_message_state");
				String msgGroup = rs.getString("fd_message_group_name");

				msg.setMsgId(id);
				msg.setMsgCode(msgCode);
				msg.setMsgBody(msgBody);
				msg.setMsgState(msgState);
				msg.setMsgGroupName(msgGroup);

				return msg;
			} else {
				return null;
			}

		} catch (SQLException e) {
			e.printStackTrace(System.err);
			throw e;
		} catch (Exception ioe) {
			ioe.printStackTrace(System.err);
			throw new SQLException(ioe.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}

				if (state != null) {
					state.close();
				}
			
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	/**
	 * 接收消息根据groupName锁定指定记录<br>
	 * 
	 * 本身包含自身事务操作
	 * @param groupName
	 * @return 读取到的表记录,没有则为null
	 * @throws SQLException
	 */
	public ReceiveMessagePo readAndLockMessageByGroupName(String groupName) throws SQLException {
		Connection conn = null;
		
		
		try {
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			
			/* 抽取出下一条接收消息,并立刻将状态转为处理中 */
			ReceiveMessagePo msgPo = readMessageByGroupName(groupName,conn);
			
			// Handling rows are returned unchanged and committed; only a ready row is set to
			// STATE_HANDLING before the commit.
			if (msgPo != null) {
				/* 若状态不为待处理,不进行状态转变,直接返回 */
				if (msgPo.getMsgState() != ReceiveHandleConstant.STATE_READY_TO_HANDLE) {
					conn.commit();
					return msgPo;
				}

				changeState(msgPo.getMsgId(), ReceiveHandleConstant.STATE_HANDLING,
						conn);
			}
			/*
			 * 把当前的事务提交
			 */
			conn.commit();
			
			return msgPo;
		} catch (SQLException sqle) {
				if (conn != null)
					conn.rollback();
			throw sqle;
		} finally {

			if (conn != null) {
				conn.close();
			}
		}
		
	}


	/**
	 * 将sys_message_receive表中状态为4的消息的状态统一转换为给定值<br>
	 * 
	 * @param state
	 * @throws SQLException
	 */
	public void resumeState(int state) throws SQLException {
		// Every row in state 4 gets the given state in a single statement. No setAutoCommit call
		// is made, so the connection's default commit mode applies.
		Connection conn = null;
		Statement ste = null;
		try {
			conn = dataSource.getConnection();
			ste = conn.createStatement();
			// NOW() is evaluated by the database. The operate info is the literal text "resume
			// state:" followed by the state number, and the version is incremented once per row.
			int r = ste
					.executeUpdate("update sys_message_receive t set t.fd_message_state = "
							+ state
							+ ","
							+ " t.fd_message_operate_time = NOW(),"
							+ " t.fd_message_operate_version = t.fd_message_operate_version + 1,"
							+ " t.fd_message_operate_info = 'resume state:"
							+ state + "'" + " where t.fd_message_state = 4");
			// Prints the number of updated rows to standard output rather than to the logger.
			System.out.println("Receive-table resume :" + r);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw sqle;
		} finally {
			if (ste != null) {
				ste.close();
			}
			if (conn != null)
				conn.close();
		}

	}
	

	/**
	 * 接收消息加入到接收表中的最长时间<br>
	 * 45s
	 */
	protected static final long ADD_MESSAGE_OVER_TIME = 45000L;

}
