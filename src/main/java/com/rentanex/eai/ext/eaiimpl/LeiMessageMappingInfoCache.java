/*
 * Post-processes the map loaded by the parent MessageMappingInfoCache, rewriting each entry's
 * group name in place and returning the same map object.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ext.MessageMappingInfo;
import com.rentanex.eai.ext.MessageMappingInfoCache;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 在父类加载的消息映射信息基础上整理分组名：<br>
 * 分组名为__default__时取消息代码的前两位，空白分组名视为没有分组。
 */
public class LeiMessageMappingInfoCache extends MessageMappingInfoCache {
	private static Logger logger = Logger
	.getLogger(LeiMessageMappingInfoCache.class);

	protected Map loadMessageMappingInfoMap() {
		Map infoMap = super.loadMessageMappingInfoMap();
		
		//为读出来的infoMap进行处理
		Set keySet = infoMap.keySet();
		Iterator iter = keySet.iterator();
		while(iter.hasNext()){
			String msgCode = (String)iter.next();
			
			MessageMappingInfo info = (MessageMappingInfo)infoMap.get(msgCode);
			String groupName = info.getGroupName();
			// The match ignores case: code AB123 with group __DEFAULT__ becomes group AB. Codes
			// must be at least two characters long, or substring throws.
			if("__default__".equalsIgnoreCase(groupName)){
				groupName = msgCode.substring(0,2);
			}else if(groupName==null||"".equalsIgnoreCase(groupName.trim())){
				groupName = null;
			}
			// Writing back into the same info object changes the map's values in place, and no new
			// entries are created.
			info.setGroupName(groupName);
			
			if(groupName!=null){
				logger.info("msg: "+msgCode+" has group: "+groupName);
			}else{
				logger.info("msg: "+msgCode+" has no group ");
			}
		}
		
		return infoMap;
	}
}
