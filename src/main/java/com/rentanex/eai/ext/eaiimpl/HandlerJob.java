/*
 * Scheduled job that handles at most one received message per run directly over JDBC. In one
 * transaction it selects the oldest matching row of sys_message_receive with a row lock, switches
 * it to the handling state and commits. It then dispatches the message and writes the complete or
 * failed state in a second commit. Row selection depends on messageGroup and blocked, and
 * dataSource and dispatcher must be set before the job fires.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ReceiveResult;
import com.rentanex.eai.ext.data.ReceiveMessagePo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class HandlerJob extends QuartzJobBean {
    private static Logger logger = Logger.getLogger(HandlerJob.class);

    private DataSource dataSource = null;

    private LeiMessageDispatcher dispatcher = null;

    /**
     * When true the read also selects rows in states -1 and 4, not only 0; since only the oldest
     * matching row is taken, such a row can come back ahead of newer ones.
     */
    private boolean blocked = false;

    /**
     * Null restricts the read to rows whose group name is null; otherwise the name is bound as a
     * query parameter.
     */
    private String messageGroup = null;

    public String getMessageGroup() {
        return messageGroup;
    }

    public void setMessageGroup(String messageGroup) {
        this.messageGroup = messageGroup;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public LeiMessageDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(LeiMessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        Connection conn = null;

        ReceiveMessagePo mp = null;

        try {
            conn = dataSource.getConnection();
            // Auto-commit is off so the lock taken by select ... for update lasts until the first
            // commit or rollback below.
            conn.setAutoCommit(false);
            mp = readMessage(conn);
            logger.debug("MessagePo: " + mp);
            int state = ReceiveHandleConstant.STATE_HANDLE_FAILED;
            if (mp != null) {
                // 就绪状态
                if (mp.getMsgState() != ReceiveHandleConstant.STATE_READY_TO_HANDLE) {
                    logger.warn("Rceiver job blocking...bad state is (" + mp.getMsgId() + ")...MessagePo: " + mp);
                    // A not-ready row is released by rollback without any change, so later runs
                    // keep selecting it while it stays the oldest match.
                    conn.rollback();
                    return;
                }
                // 开始处理中状态
                changeState(mp.getMsgId(), ReceiveHandleConstant.STATE_HANDLING, conn);
                // 提交目前的修改
                conn.commit();

                // By here the handling state is committed and the row lock released, so the
                // dispatch runs without the lock; a runtime exception from the dispatcher is not
                // caught here and leaves the row in the handling state.
                ReceiveMessage message = new ReceiveMessage();
                message.setCode(mp.getMsgCode());
                message.setBody(mp.getMsgBody());

                // 开始处理.....................................

                ReceiveResult re = dispatcher.handle(message);

                // 根据处理结果设置状态........................

                if (re.getResultCode() > 0) {
                    // 成功
                    state = ReceiveHandleConstant.STATE_HANDLE_COMPLETE;
                } else {
                    // 失败
                    state = ReceiveHandleConstant.STATE_HANDLE_FAILED;
                }
                // Only a result code above 0 counts as complete; 0 and negative codes are written
                // as failed, and the commit that follows makes this durable.
                changeState(mp.getMsgId(), state, conn);

            } else {
                logger.debug("have no message need to handler...MessagePo: " + mp);
            }
            conn.commit();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            try {
                // 读取消息之前失败时没有要标记的消息
                if (mp != null) {
                    // An SQL failure after a message was read, including one during the
                    // handling-state commit, marks the row with state -5 and commits that on the
                    // same connection.
                    changeState(mp.getMsgId(), -5, conn);
                    conn.commit();
                }
            } catch (SQLException ee) {
                ee.printStackTrace();
            }
        } finally {

            try {
                // The connection is closed on every path, including the early return for a bad
                // state.
                if (conn != null)
                    conn.close();
            } catch (SQLException ee) {
                ee.printStackTrace();
            }

        }
    }

    /**
     * Fragments joined in readMessage: the select list, then the where clause with the group
     * filter, then ascending id order with limit 1 and for update, so only the oldest matching row
     * is read and locked.
     */
    private static final String READ_MESSAGE_SELECT_SUB = "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,"
            + "fd_message_receive_time,fd_message_group_name from sys_message_receive ";

    private static final String READ_MESSAGE_WHERE_SUB = " fd_message_state=0 ";

    private static final String READ_MESSAGE_SUFFIX_SUB = " order by fd_message_id asc limit 1 for update ";

    private static final String READ_MESSAGE_WITHOUT_BAD_STATE = 
        "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,"
            + "fd_message_receive_time,fd_message_group_name from sys_message_receive "
            + "where fd_message_state=0 order by fd_message_id asc limit 1 for update ";

    private static final String READ_MESSAGE_WITH_BAD_STATE = 
        "select fd_message_id,fd_message_code,fd_message_body,fd_message_state,"
            + "fd_message_receive_time,fd_message_group_name from sys_message_receive "
            + "where fd_message_state=0 or fd_message_state=-1 order by fd_message_id asc limit 1 for update ";

    /**
     * Builds the query from blocked and messageGroup. For example, group A in non-blocked mode
     * gives "... where  fd_message_state=0 and fd_message_group_name=? order by fd_message_id asc
     * limit 1 for update" with A bound as parameter 1. The single row is mapped to a
     * ReceiveMessagePo, or null is returned when none matches.
     */
    private ReceiveMessagePo readMessage(Connection conn) throws SQLException {
        PreparedStatement state = null;
        ResultSet rs = null;

        ReceiveMessagePo msg = new ReceiveMessagePo();

        try {
            // 读取sys_message_receive表中的消息记录
            String sql = null;
            String sqlGrpSub = null;
            if (messageGroup == null)
                sqlGrpSub = "and fd_message_group_name is null";
            else
                sqlGrpSub = "and fd_message_group_name=?";
            if (blocked)// 堵塞模式下也读取处理失败和处理中的消息
                sql = READ_MESSAGE_SELECT_SUB + " where ( fd_message_state=0  or fd_message_state=-1 or fd_message_state=4 ) " + sqlGrpSub
                        + READ_MESSAGE_SUFFIX_SUB;
            else
                sql = READ_MESSAGE_SELECT_SUB + " where  fd_message_state=0 " + sqlGrpSub + READ_MESSAGE_SUFFIX_SUB;

            logger.debug("readMessage to execute sql: " + sql);

            state = conn.prepareStatement(sql);
            if (messageGroup != null)
                state.setString(1, messageGroup);

            // 读取数据
            rs = state.executeQuery();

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
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw e;
        } finally {
            // Close errors are only printed, so they do not replace the returned result or the
            // original exception.
            try {
                if (rs != null)
                    rs.close();
                if (state != null)
                    state.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Sets the row's state by id on the caller's connection without committing, so the caller's
     * commit or rollback decides whether the change is kept.
     */
    private void changeState(long id, int state, Connection conn) throws SQLException {
        Statement stat = null;

        try {
            stat = conn.createStatement();
            stat.executeUpdate("update sys_message_receive set fd_message_state=" + state + " where fd_message_id="
                    + id);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw e;
        } finally {
            try {
                if (stat != null)
                    stat.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

}
