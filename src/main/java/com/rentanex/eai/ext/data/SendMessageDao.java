/*
 * Stores and hands out outbound messages kept in the sys_message_send table, through a DataSource
 * that must be set with setDataSource before any method that opens its own connection is called.
 * addSendMessage inserts a row in one committed transaction and returns the database-generated id.
 * readAndLockMessage and readAndLockMessageWithRecovery each use one transaction: readMessage
 * selects the lowest-id eligible row of a group with a row lock, then changeState marks it sending
 * and records operate time, version and host/thread info before commit. checkEmpty counts rows
 * still in state 0 or 4, and resumeState rewrites every row in state 4 to a given state.
 */
package com.rentanex.eai.ext.data;

import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendMessage;
import com.rentanex.eai.ext.eaiimpl.SendConstant;
import com.rentanex.eai.ext.util.Kits;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class SendMessageDao {
    private static Logger logger = Logger.getLogger(SendMessageDao.class);

    /**
     * Separate trace logger that receives the begin/end timing lines of addSendMessage and
     * checkEmpty, so they can be switched on apart from the class logger.
     */
    private static Logger interfaceTracelogger = Logger
            .getLogger("DEXPTCLIENT.TRACE.SEND.DB");

    private DataSource dataSource = null;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Looks up one row by id on its own connection and returns it as a SendMessagePo, or null when
     * no row has that id; the send time column is selected but not copied into the result. A
     * non-SQL exception is rethrown as an SQLException carrying only its message, and close
     * failures in finally are printed rather than thrown.
     */
    public SendMessagePo findMessage(long messageSequence) throws SQLException {
        Connection conn = null;
        Statement state = null;
        ResultSet rs = null;
        SendMessagePo msg = new SendMessagePo();
        try {
            conn = dataSource.getConnection();
            state = conn.createStatement();
            String sql = "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_send_time,fd_message_group_name from sys_message_send where fd_message_id="
                    + messageSequence;
            logger.debug("findMessage to execute sql: " + sql);
            rs = state.executeQuery(sql);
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
            }
            return null;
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

                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

    }

    /**
     * 
     * 
     * 
     * @param message
     *            SendMessage
     * @return long
     * @throws Exception
     */
    public long addSendMessage(SendMessage message) throws Exception {
        // Delegates with a null group and the ready-to-send state, so the row's group column is
        // null and only readMessage calls with a null groupName will select it.
        return addSendMessage(message, null, SendConstant.STATE_READY_TO_SEND);
    }

    /**
     * 
     * 
     * 
     * @param message
     *            SendMessage
     * @param groupName
     *            String
     * @return long
     * @throws Exception
     */
    public long addSendMessage(SendMessage message, String groupName,
            int newState) throws Exception {
        // Start time for the cost logged in finally, which is written whether the insert succeeded
        // or threw.
        long beginTime = new Date().getTime();
        interfaceTracelogger.debug("addSendMessage begin");
        Connection conn = null;
        PreparedStatement pstmt = null;
        long id = -1;
        try {
            conn = dataSource.getConnection();
            // Auto-commit is off so the row is committed only after its generated key has been
            // read back.
            conn.setAutoCommit(false);
            // 首先新增
            String sql = "INSERT INTO sys_message_send(fd_message_code,fd_message_body,"
                    + "fd_message_state,fd_message_send_time, fd_message_operate_version, fd_message_operate_info, fd_message_group_name)VALUES " +
                    "(?, ?, " + newState + ", ?, 0, ?, ?)";
            // newState goes into the SQL text while the other values are bound; operate version
            // starts at 0 and each changeState call adds one. RETURN_GENERATED_KEYS lets the
            // database-assigned fd_message_id be read below.
            pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            // Single quotes become spaces, matching changeState, which places the same kind of
            // text inside a quoted SQL literal.
            String operatingInfo = (
                    "S:"
                            + Kits.hostNameAndFirstIPAddress()
                            + " T:" + Kits.currentThreadName() + " added successfully ")
                    .replace('\'', ' ');
            pstmt.setString(1, message.getCode());
            pstmt.setString(2, message.getBody());
            pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            pstmt.setString(4, operatingInfo);
            pstmt.setString(5, groupName);
            pstmt.execute();
            ResultSet keys = pstmt.getGeneratedKeys();
            // If the driver returns no key, id stays -1 and -1 is returned after commit.
            if (keys.next()) id = keys.getLong(1);
            keys.close();
            conn.commit();

            return id;

        } catch (Exception sqle) {
            // Failures are printed and rethrown unchanged; the connection is then closed in
            // finally without a commit.
            sqle.printStackTrace();
            throw sqle;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            interfaceTracelogger.debug("addSendMessage end. cost:"
                    + (new Date().getTime() - beginTime));
        }
    }

    /**
     * Selects, on the caller's connection and inside its transaction, the eligible row of one
     * group with the smallest fd_message_id and locks it with FOR UPDATE until that transaction
     * ends. With isblocked the eligible states are ready-to-send, failed-waiting-resend and
     * sending; otherwise only ready-to-send. Returns null when nothing is eligible, and closes
     * only its statement and result set, leaving the connection open for the caller.
     */
    public SendMessagePo readMessage(String groupName, boolean isblocked,
            Connection conn) throws SQLException {
        PreparedStatement state = null;
        ResultSet rs = null;
        SendMessagePo msg = new SendMessagePo();
        try {
            String sql = null;
            String sqlGrpSub = null;

            // A null groupName matches rows whose group is null, because comparing with = never
            // matches null; no parameter is bound then, so the bind below must keep the same null
            // test.
            if (groupName == null) {
                sqlGrpSub = "and t2.fd_message_group_name is null";
            } else {
                sqlGrpSub = "and t2.fd_message_group_name=?";
            }
            // For example, with isblocked true a row left in the sending state is still eligible,
            // so it keeps being returned ahead of every row with a higher id.
            if (isblocked) {
                sql = "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_send_time,fd_message_group_name from sys_message_send  "
                        + "where fd_message_id = ( select min(t2.fd_message_id) from sys_message_send t2  where (t2.fd_message_state="
                        + SendConstant.STATE_READY_TO_SEND
                        + " or t2.fd_message_state="
                        + SendConstant.STATE_SEND_FAILED_WAITING_RESEND
                        + " or t2.fd_message_state="
                        + SendConstant.STATE_SENDING
                        + ") "
                        + sqlGrpSub + " ) for update";
            } else {
                sql = "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_send_time,fd_message_group_name from sys_message_send  "
                        + "where fd_message_id = ( select min(t2.fd_message_id) from sys_message_send t2  where t2.fd_message_state="
                        + SendConstant.STATE_READY_TO_SEND
                        + " "
                        + sqlGrpSub + " ) for update";
            }

            logger.debug("readMessage to execute sql: " + sql);

            state = conn.prepareStatement(sql);
            // The statement has one placeholder, and only when a group is given, so index 1 is the
            // group name.
            if (groupName != null) {
                state.setString(1, groupName);
            }
            rs = state.executeQuery();
            if (rs.next()) {
                long id = rs.getLong("fd_message_id");
                String msgCode = rs.getString("fd_message_code");
                String msgBody = rs.getString("fd_message_body");
                System.out.println("msgBody:[" + msgBody + "]");
                int msgState = rs.getInt("fd_message_state");
                String msgGroup = rs.getString("fd_message_group_name");
                msg.setMsgId(id);
                msg.setMsgCode(msgCode);
                msg.setMsgBody(msgBody);
                msg.setMsgState(msgState);
                msg.setMsgGroupName(msgGroup);
                return msg;
            }
            return null;
        } catch (SQLException e) {
            e.printStackTrace();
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
     * Updates one row's state inside the caller's transaction without committing: it adds one to
     * fd_message_operate_version, stamps fd_message_operate_time with the JVM clock and overwrites
     * fd_message_operate_info with server, thread and new state. An id with no row changes nothing
     * and raises no error.
     */
    public void changeState(long id, int state, Connection conn)
            throws SQLException {
        PreparedStatement pstat = null;
        try {
            String operatingInfo = (
                    "S:"
                            + Kits.hostNameAndFirstIPAddress()
                            + " T:" + Kits.currentThreadName() + " change state to: " + state
            ).replace('\'', ' ');
            // The info text sits inside a quoted SQL literal, which is why quotes were replaced
            // above; state and id are numbers and go into the text directly.
            String sql = "update sys_message_send set fd_message_state=" + state
                    + "," +
                    " fd_message_operate_time=?," +
                    " fd_message_operate_version=fd_message_operate_version+1," +
                    " fd_message_operate_info='" + operatingInfo + "' " +
                    " where fd_message_id=" + id;
            pstat = conn.prepareStatement(sql);
            pstat.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            pstat.execute();
        } catch (SQLException e) {
            // the caller rolls its transaction back
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (pstat != null) {
                    pstat.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Claims the next message of a group in one transaction: readMessage locks the row and
     * changeState sets it to sending, so a second caller selecting the same row waits on the lock
     * until this commit. In blocked mode only a ready-to-send row is changed; a sending or
     * waiting-resend row is returned with its state untouched. In non-blocked mode the row, which
     * can only be ready-to-send, is always changed.
     */
    public SendMessagePo readAndLockMessage(String groupName, boolean isblocked)
            throws SQLException {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);
            SendMessagePo msgPo = readMessage(groupName, isblocked, conn);
            if (msgPo != null) {
                if (msgPo.getMsgState() == SendConstant.STATE_READY_TO_SEND
                        || !isblocked) {
                    changeState(msgPo.getMsgId(), SendConstant.STATE_SENDING,
                            conn);
                }
            }
            // Commits even when no row was found, ending the read transaction and releasing any
            // lock.
            conn.commit();
            return msgPo;
        } catch (SQLException sqle) {
            if (conn != null) {
                // On an SQLException the state change and lock are rolled back and the exception
                // rethrown; finally closes the connection either way.
                conn.rollback();
            }
            throw sqle;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     *
     * @param groupName String
     * @param isblocked boolean
     * @return SendMessagePo
     * @throws SQLException
     * @see readAndLockMessage(String, boolean)
     */
    public SendMessagePo readAndLockMessageWithRecovery(String groupName,
            boolean isblocked) throws SQLException {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);
            SendMessagePo msgPo = readMessage(groupName, isblocked, conn);
            if (msgPo != null) {
                // Differs from readAndLockMessage only here: in blocked mode a waiting-resend row
                // is also moved to sending, so only a row already sending is returned unchanged.
                if (msgPo.getMsgState() == SendConstant.STATE_READY_TO_SEND
                        || msgPo.getMsgState() == SendConstant.STATE_SEND_FAILED_WAITING_RESEND
                        || !isblocked) {
                    changeState(msgPo.getMsgId(), SendConstant.STATE_SENDING,
                            conn);
                }
            }
            conn.commit();
            return msgPo;
        } catch (SQLException sqle) {
            if (conn != null) {
                conn.rollback();
            }
            throw sqle;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Runs the connection-taking changeState in a transaction of its own, committing on success
     * and rolling back on SQLException.
     */
    public void changeState(long msgId, int state) throws SQLException {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);
            changeState(msgId, state, conn);
            conn.commit();
        } catch (SQLException sqle) {
            if (conn != null) {
                conn.rollback();
            }
            throw sqle;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Returns true only when no row in any group has state 0 or 4; SQL errors are wrapped in
     * DexptException with the original as cause.
     */
    public boolean checkEmpty() throws DexptException {
        long beginTime = new Date().getTime();
        interfaceTracelogger.debug("checkEmpty begin");
        Connection conn = null;
        Statement stat = null;
        ResultSet res = null;
        // Stays -1 if the count query yields no row, which the test below treats like zero, giving
        // true.
        long rowCount = -1;
        try {
            conn = dataSource.getConnection();
            stat = conn.createStatement();
            res = stat
                    .executeQuery("select count(*) from sys_message_send where fd_message_state=0 or fd_message_state=4 ");
            if (res.next()) {
                rowCount = res.getInt(1);
            }
            if (rowCount > 0) {// 说明发送未完成
                return false;
            }
            return true;
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new DexptException(sqle.getMessage(), sqle);
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
                if (stat != null) {
                    stat.close();
                }
                conn.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            interfaceTracelogger.debug("checkEmpty end. cost:"
                    + (new Date().getTime() - beginTime));
        }
    }

    /**
     * Moves every row in state 4, across all groups, to the given state with one statement,
     * bumping the version and taking operate time from the database's NOW() rather than the JVM
     * clock as changeState does; the updated row count is printed.
     */
    public void resumeState(int state) throws SQLException {
        Connection conn = null;
        Statement ste = null;
        try {
            conn = dataSource.getConnection();
            ste = conn.createStatement();
            String sql = "update sys_message_send t " +
                    "set t.fd_message_state = " + state + ", " +
                    "t.fd_message_operate_time = NOW()," +
                    "t.fd_message_operate_version = t.fd_message_operate_version + 1," +
                    "t.fd_message_operate_info = 'resume state:" + state + "' " +
                    "where t.fd_message_state = 4";
            int r = ste.executeUpdate(sql);
            System.out.println("Send-table resume :" + r);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw sqle;
        } finally {
            if (ste != null) {
                ste.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }
}
