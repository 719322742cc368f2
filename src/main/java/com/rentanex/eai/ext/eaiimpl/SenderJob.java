/*
 * Quartz job that delivers one queued outgoing message per run. It reads and row-locks the oldest
 * eligible row of sys_message_send for its configured group, marks it as sending and commits. It
 * then sends the message through a session opened from the Dexpt object and stores complete,
 * waiting-for-resend or failed by the outcome. In blocked mode the oldest unfinished row is
 * picked, even one waiting for resend or still marked sending; since only ready rows are sent,
 * such a row halts the group until its state changes.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.Dexpt;
import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendMessage;
import com.rentanex.eai.SendResult;
import com.rentanex.eai.SendSession;
import com.rentanex.eai.ext.data.SendMessagePo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class SenderJob extends QuartzJobBean {
	private static Logger logger=Logger.getLogger(SenderJob.class);
	private DataSource dataSource=null;
	private Dexpt dexpt=null;
	/**
	 * When true, readMessage also returns rows in states -1 and 4, so a stuck message holds back
	 * later ones of the group.
	 */
	private boolean blocked=false;
	/**
	 * Null selects rows whose group name is null; otherwise only rows of exactly this group are
	 * selected.
	 */
	private String messageGroup=null;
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
	/**
	 * Same as isBlocked.
	 */
	public boolean getBlocked() {
		return blocked;
	}
	public DataSource getDataSource() {
		return dataSource;
	}
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	public Dexpt getDexpt() {
		return dexpt;
	}
	public void setDexpt(Dexpt dexpt) {
		this.dexpt = dexpt;
	}
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		Connection conn=null;
		try {
			conn=dataSource.getConnection();
			// With auto-commit off, the row lock taken by the select for update lasts until the
			// next commit or rollback.
			conn.setAutoCommit(false);
			SendMessagePo mp=readMessage(conn);
			logger.debug("SendMessagePo: "+mp);
			SendMessage msg=new SendMessage();
			SendSession sess=null;
			if(mp!=null){
				// Only reachable in blocked mode, where the query can return state -1 or 4;
				// rolling back releases the lock, and nothing is sent this run.
				if(mp.getMsgState()!=SendConstant.STATE_READY_TO_SEND){
					logger.warn("Sender job blocking...bad state is ("+mp.getMsgId()+")...SendMessagePo: "+mp);
					conn.rollback();
					return;
					
				}
				changeState(mp.getMsgId(),SendConstant.STATE_SENDING,conn);
				// Committing before the remote send releases the row lock and records the sending
				// state, so no database lock is held during the send.
				conn.commit();
				msg.setCode(mp.getMsgCode());
				msg.setBody(mp.getMsgBody());
				try{
					sess=dexpt.openSession();
					logger.debug("to sned msg: "+msg);
					SendResult sr=sess.send(msg);
					
					int state=SendConstant.STATE_SEND_COMPLETE;
					// A null result or a code of 0 or below means waiting for resend (-1), which
					// only a blocked job picks up again; for example code 1 gives complete (1).
					if(sr==null){
						state=SendConstant.STATE_SEND_FAILED_WAITING_RESEND;
					}
					else if(sr.getResultCode()>0){
						state=SendConstant.STATE_SEND_COMPLETE;
					}
					else {
						state=SendConstant.STATE_SEND_FAILED_WAITING_RESEND;
					}
					changeState(mp.getMsgId(),state,conn);
					conn.commit();
				}catch(DexptException de){
					de.printStackTrace();
					try{
						changeState(mp.getMsgId(),SendConstant.STATE_SEND_FAILED,conn);
						conn.commit();
					}catch(SQLException ee){
						ee.printStackTrace();
					}
				}catch(SQLException sqle){
					try{
						// mark the message as failed because of a data error
						changeState(mp.getMsgId(),-5,conn);
						conn.commit();
					}catch(SQLException ee){
						ee.printStackTrace();
					}
					sqle.printStackTrace();
				}
			}
			else {
				// No eligible row was found, so the job does nothing this run.
				System.out.println("None msg from the DB ");
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}finally{
			try{
				if(conn!=null)
					conn.close();
			}catch(SQLException ie){
				ie.printStackTrace();
			}
		}


	}
	/**
	 * Pieces of the query built in readMessage; the suffix takes the lowest id and locks that row.
	 */
	private static final String READ_MESSAGE_SELECT_SUB=
			"select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_send_time,fd_message_group_name from sys_message_send";
	private static final String READ_MESSAGE_WHERE_SUB=" fd_message_state=0 ";
	private static final String READ_MESSAGE_SUFFIX_SUB=
			" order by fd_message_id asc limit 1 for update ";

	private static final String READ_MESSAGE_WITHOUT_BAD_STATE=
		"select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_send_time from sys_message_send where fd_message_state=0 order by fd_message_id asc limit 1 for update ";
	private static final String READ_MESSAGE_WITH_BAD_STATE=
		"select fd_message_id,fd_message_code,fd_message_body,fd_message_state,fd_message_send_time from sys_message_send where fd_message_state=0 or fd_message_state=-1 order by fd_message_id asc limit 1 for update ";


	private SendMessagePo readMessage(Connection conn) throws SQLException{
		Statement statement=null;
		ResultSet rs=null;
		SendMessagePo msg=new SendMessagePo();
		try{
			statement= conn.createStatement();
			String sql=null;
			
			String sqlGrpSub=null;
			// Group filter, appended after the state condition.
			if(this.messageGroup==null){
				sqlGrpSub="and fd_message_group_name is null";
			}
			else {
				sqlGrpSub="and fd_message_group_name='"+this.messageGroup+"'";
			}

			// For example, with group g1 and blocked off the condition is fd_message_state=0 and
			// fd_message_group_name='g1'; blocked widens the state test to 0, -1 or 4.
			if(blocked){
				sql=READ_MESSAGE_SELECT_SUB+" where ("+ READ_MESSAGE_WHERE_SUB+" or fd_message_state=-1 or fd_message_state=4 ) "+sqlGrpSub+READ_MESSAGE_SUFFIX_SUB;
			}
			else{
				sql=READ_MESSAGE_SELECT_SUB+" where "+READ_MESSAGE_WHERE_SUB+sqlGrpSub +READ_MESSAGE_SUFFIX_SUB;
			}
			logger.debug("readMessage to execute sql: "+sql);
			rs=statement.executeQuery(sql);
			// At most one row comes back because of limit 1; fd_message_send_time is selected but
			// not read.
			if(rs.next()){
				long id=rs.getLong("fd_message_id");
				String msgCode=rs.getString("fd_message_code");
				String msgBody=rs.getString("fd_message_body");
				int msgState=rs.getInt("fd_message_state");
				String msgGroup=rs.getString("fd_message_group_name");

				msg.setMsgId(id);
				msg.setMsgCode(msgCode);
				msg.setMsgBody(msgBody);
				msg.setMsgState(msgState);
				msg.setMsgGroupName(msgGroup);
				return msg;
			}
			else{
				return null;
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
			throw e;
		}
		finally{
			try{
				if(rs!=null)
					rs.close();
				if(statement!=null){
					statement.close();
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	}
	/**
	 * Writes the new state for one message id on the given connection; the caller commits.
	 */
	private void changeState(long id,int state,Connection conn) throws SQLException{
		Statement stat=null;
		try{
			stat=conn.createStatement();
			stat.executeUpdate("update sys_message_send set fd_message_state="+state+" where fd_message_id="+id);
		}catch(Exception e){
			e.printStackTrace(System.err);
			throw e;
		}finally{
			try{
				if(stat!=null){
					stat.close();
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	}
}
