/*
 * Moves aged rows out of the received-message and sent-message tables into their backup tables,
 * using connections from an injected DataSource. Each backup method captures one timestamp, opens
 * a connection and turns off auto-commit. It then copies the matching rows with an insert-select
 * and deletes them with the same filter, committing both together or rolling back on SQLException.
 * setDataSource must be called before either backup method, or getConnection fails with a
 * NullPointerException.
 */
package com.rentanex.eai.ext.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class BackupDao {

	private static Logger logger = Logger.getLogger(BackupDao.class);

	/**
	 * Pool the two backup methods draw a fresh connection from on every call; no connection is
	 * held between calls.
	 */
	private DataSource dataSource;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
    /**
     * 方法功能描述：将sys_message_receive表中的旧数据备份到sys_message_receive_back表，并从原表删除
     * @param hours 要备份N小时前服务信息(两条语句按同一时刻now计算)
     */
    public void backupReceiveMessage(int hours) {
        Connection conn = null;
        PreparedStatement psta1 = null;
        PreparedStatement psta2 = null;
        // Captured once and bound into both statements, so the insert and the delete test rows
        // against the same instant and select the same set.
        Timestamp now = new Timestamp(new Date().getTime());
        try {
            conn = dataSource.getConnection();
            logger.debug("create connection:" + conn);
            // With auto-commit off the copy and the delete commit as one unit, so a failure in the
            // delete also undoes the copy through the rollback below.
            conn.setAutoCommit(false);
            //copy old rows into sys_message_receive_back table
            String sql =
                "insert into sys_message_receive_back select * from sys_message_receive t where t.fd_message_state=1 and TIMESTAMPDIFF(HOUR, FD_MESSAGE_RECEIVE_TIME, ?)>?";
            logger.debug("back message execute sql(insert): " + sql);
            psta1 = conn.prepareStatement(sql);
            psta1.setTimestamp(1, now);
            psta1.setInt(2, hours);
            psta1.executeUpdate();
            logger.debug("insert over...");
            //remove the copied rows from sys_message_receive table
            sql =
                "delete from sys_message_receive where fd_message_state=1 and TIMESTAMPDIFF(HOUR, FD_MESSAGE_RECEIVE_TIME, ?)>?";
            logger.debug("back message execute sql(delete): " + sql);
            psta2 = conn.prepareStatement(sql);
            psta2.setTimestamp(1, now);
            psta2.setInt(2, hours);
            psta2.executeUpdate();
            logger.debug("delete over...");
            // Nothing from either statement is visible to other connections until this commit.
            conn.commit();
            logger.info("commit over...");
        } catch (SQLException e) {
            // The exception is printed and not rethrown, so the method returns normally whether or
            // not the backup succeeded.
            e.printStackTrace(System.out);
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                if (psta1 != null) {
                    psta1.close();
                }
                if (psta2 != null) {
                    psta2.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace(System.out);
            }
            // Runs in finally after the statements are closed, so the connection is released on
            // success and on failure.
            try {
                if (conn != null) {
                    conn.close();
                    logger.info("after close...connection isClosed?:" + conn.isClosed());
                }
            } catch (Exception ee) {
                ee.printStackTrace(System.out);
            }
        }
    }
    
    /**
     * 方法功能描述：将sys_message_send表中的旧数据备份到sys_message_send_back表，并从原表删除
     * @param hours 要备份N小时前服务信息(两条语句按同一时刻now计算)
     */
    public void backupSendMessage(int hours) {
        Connection conn = null;
        PreparedStatement psta1 = null;
        PreparedStatement psta2 = null;
        // Same single instant for both statements, as in backupReceiveMessage.
        Timestamp now = new Timestamp(new Date().getTime());
        try {
            conn = dataSource.getConnection();
            logger.debug("create connection:" + conn);
            // Keeps the insert and delete in one transaction, as in the receive backup.
            conn.setAutoCommit(false);
            //copy old rows into sys_message_send_back table
            String sql =
                "insert into sys_message_send_back select * from sys_message_send t where (t.fd_message_state=1 or t.fd_message_state=-2) and TIMESTAMPDIFF(HOUR, FD_MESSAGE_SEND_TIME, ?)>?";
            logger.debug("back message execute sql(insert): " + sql);
            psta1 = conn.prepareStatement(sql);
            psta1.setTimestamp(1, now);
            psta1.setInt(2, hours);
            psta1.executeUpdate();
            logger.debug("insert over...");
            //remove the copied rows from sys_message_send table
            sql =
                "delete from sys_message_send where (fd_message_state=1 or fd_message_state=-2) and TIMESTAMPDIFF(HOUR, FD_MESSAGE_SEND_TIME, ?)>?";
            logger.debug("back message execute sql(delete): " + sql);
            psta2 = conn.prepareStatement(sql);
            psta2.setTimestamp(1, now);
            psta2.setInt(2, hours);
            psta2.executeUpdate();
            logger.debug("delete over...");
            // Makes the copy and the delete visible together.
            conn.commit();
            logger.info("commit over...");
        } catch (SQLException e) {
            // Printed and swallowed here too, so callers see a normal return after a rollback.
            e.printStackTrace(System.out);
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                if (psta1 != null) {
                    psta1.close();
                }
                if (psta2 != null) {
                    psta2.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace(System.out);
            }
            try {
                // Closed last, after both statements, whatever the outcome of the transaction.
                if (conn != null) {
                    conn.close();
                    logger.info("after close...connection isClosed?:" + conn.isClosed());
                }
            } catch (Exception ee) {
                ee.printStackTrace(System.out);
            }
        }
    }
}
