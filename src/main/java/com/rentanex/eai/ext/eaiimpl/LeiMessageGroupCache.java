/*
 * Builds the group-name set for MessageGroupCache. It walks every message code in the injected
 * LeiMessageMappingInfoCache and adds each non-null group name to a HashSet. Duplicates collapse,
 * so two codes mapped to group AB yield a single AB entry.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ext.MessageGroupCache;
import com.rentanex.eai.ext.MessageMappingInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 消息分组的逻辑处理，从消息映射信息缓存中收集所有非空的分组名<br>
 */
public class LeiMessageGroupCache extends MessageGroupCache {

	private static Logger logger = Logger
	.getLogger(LeiMessageGroupCache.class);
	
	
	LeiMessageMappingInfoCache leiMessageMappingInfoCache = null;
	
	
	/**
	 * @return the leiMessageMappingInfoCache
	 */
	public LeiMessageMappingInfoCache getLeiMessageMappingInfoCache() {
		return leiMessageMappingInfoCache;
	}

	/**
	 * @param leiMessageMappingInfoCache the leiMessageMappingInfoCache to set
	 */
	public void setLeiMessageMappingInfoCache(
			LeiMessageMappingInfoCache leiMessageMappingInfoCache) {
		this.leiMessageMappingInfoCache = leiMessageMappingInfoCache;
	}

	/**
	 * Because the mapping cache turns blank group names into null, this loop adds only real names.
	 */
	protected Set loadGroupSet() {
		
		Set groupSet = new HashSet();
		
		Set keySet = leiMessageMappingInfoCache.keySet();
		Iterator iter = keySet.iterator();
		while(iter.hasNext()){
			String msgCode = (String)iter.next();
			MessageMappingInfo info = leiMessageMappingInfoCache.getMessageMappingInfo(msgCode);
			// Assumes every key in the cache has a mapping-info entry; the value is dereferenced
			// without a null check.
			String groupName = info.getGroupName();
			if(groupName != null){
				groupSet.add(groupName);
				logger.info("Load group-name:"+groupName);
			}
		}
		return groupSet;
	}
}
