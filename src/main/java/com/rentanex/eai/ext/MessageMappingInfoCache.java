/*
 * Caches message mapping rows, keyed by message code, read in one query from the sys_message_info
 * table through the injected DataSource. init and refresh both rebuild the whole map and replace
 * the reference only once a full load has finished. getMessageMappingInfo and keySet need init
 * first, and they throw NullPointerException before it or after release.
 */
package com.rentanex.eai.ext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The Message Mapping Info (message,handler,tag...tag)
 *  
 */

public class MessageMappingInfoCache {
	private static Logger logger = Logger.getLogger(MessageMappingInfoCache.class);
	private DataSource dataSource = null;
	private Map/*<String(messageCode), MessageMappingInfo>*/mappingInfoMap = null;
	
	public void init(){
		mappingInfoMap = this.loadMessageMappingInfoMap();
	}
	
	public void refresh(){
		mappingInfoMap = this.loadMessageMappingInfoMap();
	}
	
	public void release(){
		mappingInfoMap =null;
	}
	
	public MessageMappingInfo getMessageMappingInfo(String messageCode){
		return (MessageMappingInfo)mappingInfoMap.get(messageCode);
	}
	
	public void putMessageMappingInfo(String messageCode, MessageMappingInfo mappingInfo){
		
	}
	
	public /*Set<String>*/Set keySet(){
		return mappingInfoMap.keySet();
	}
	
	/**
	 * Opens one connection, runs the query and builds a fresh map. When a message code appears
	 * twice, the last row read wins, and a null code becomes a null key.
	 */
	protected Map/*<String(messageCode), MessageMappingInfo>*/ loadMessageMappingInfoMap(){
		Connection conn = null;
		Statement stat = null;
		ResultSet rs = null;
		Map /*<String(messageCode), MessageMappingInfo>*/ reMap = new HashMap();
		try {
				// With no DataSource set, this throws NullPointerException, which is not caught by
				// the SQLException handler.
				conn = this.dataSource.getConnection();
				stat = conn.createStatement();
				rs = stat.executeQuery("select fd_message_code,fd_message_handler_name,fd_message_state,fd_message_desc,fd_message_group_name,fd_message_type,fd_business_module,fd_business_function,fd_business_para_one,fd_business_para_two,fd_business_para_three from sys_message_info");
				
				while (rs.next()) {
					String msgCode = rs.getString("fd_message_code");
					MessageMappingInfo info = new MessageMappingInfo();
					info.setMessageCode( msgCode );
					info.setHandlerName( rs.getString("fd_message_handler_name") );
					info.setState( rs.getInt("fd_message_state") );
					info.setGroupName( rs.getString("fd_message_group_name") );
					info.setDescription( rs.getString("fd_message_desc") );
					info.setType( rs.getString("fd_message_type") );
					info.setBusinessModule( rs.getString("fd_business_module") );
					info.setBusinessFunction( rs.getString("fd_business_function") );
					info.setBusinessParaOne( rs.getString("fd_business_para_one") );
					info.setBusinessParaTwo( rs.getString("fd_business_para_two") );
					info.setBusinessParaThree( rs.getString("fd_business_para_three") );
					reMap.put(msgCode, info);
					logger.info("Load Message-Mapping-Info: " + info);
				}
			return reMap;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			// no empty map on a failed load: init fails, refresh keeps the mappings it had
			throw new IllegalStateException("failed loading Message-Mapping-Info: " + sqle.getMessage(), sqle);
		} finally {
			// Closes the result set, then the statement, then the connection, the reverse of the
			// order they were opened. A close failure is only printed, so it does not replace the
			// returned map or the exception already thrown.
			try {
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
				if (conn != null)
					conn.close();
			} catch (SQLException ee) {
				ee.printStackTrace();
			}
		}
	}
	
	public DataSource getDataSource(){
		return this.dataSource;
	}
	public void setDataSource( DataSource dataSource ){
		this.dataSource = dataSource;
	}
}
