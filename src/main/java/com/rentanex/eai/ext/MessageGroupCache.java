/*
 * Keeps MessageGroup objects by group name. init asks loadGroupSet for the names, creates a group
 * marked blocked for each, and replaces the whole map. setGroupMap is the other way to fill it.
 */
package com.rentanex.eai.ext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The Message Group for dis-order. 
 * 	
 */

public class MessageGroupCache {
	private static Logger logger = Logger.getLogger(MessageGroupCache.class);
	private Map/*<String(GroupName), MessageGroup>*/ groupMap = new HashMap(0);
	private DataSource dataSource = null;
	
	protected Map/*<String(GroupName), MessageGroup>*/ getGroupMap(){
		return groupMap;
	}

	public /*Set<String>*/Set keySet(){
		return groupMap.keySet();
	}
	
	/**
	 * 1) load message-group
	 * 2) refresh/reset group to blocked
	 */
	
	public void init(){
		Map groupMap = new HashMap();
		Set groupSet = loadGroupSet();
		Iterator iter = groupSet.iterator();
		while ( iter.hasNext() ){ 
			MessageGroup group = new MessageGroup();
			String groupName = (String)iter.next();
			group.setGroupName( groupName );
			group.setBlocked( true );
			groupMap.put( groupName, group );
		}
		this.groupMap = groupMap;
	}
	
	/**
	 * Copies into a new HashMap, logging and dropping any value that is not a MessageGroup, null
	 * included.
	 */
	public void setGroupMap( Map/*<String(GroupName), MessageGroup>*/ map){
		HashMap reMap = new HashMap();
		Set ks = map.keySet();
		Iterator iter = ks.iterator();
		while (iter.hasNext()) {
			String groupName = (String) iter.next();
			Object obj = map.get( groupName );
			if (obj instanceof MessageGroup) {
				reMap.put( groupName, obj );
				logger.info("Load group-name: " + groupName+ " group: " + obj);
			} else {
				logger.warn("...bad group,it will be ignored ... group-name: "
						+ groupName + " group: " + obj);
			}
		}
		this.groupMap = reMap;
	}
	
	/**
	 * Protected hook that supplies the group names. This version returns an empty set, so init
	 * leaves an empty map unless a subclass overrides it.
	 */
	protected Set/*<String(GroupName)>*/ loadGroupSet(){
		return new HashSet(0);
	}
	
	/**
	 * Returns null for an unknown name.
	 */
	public MessageGroup get( String groupName ){
		return (MessageGroup)this.groupMap.get( groupName );
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

}
