/*
 * Plain bean for one message mapping row. It holds the message code, the handler class name that
 * MessageContextHandlerRepository creates by reflection, a numeric state, a group name, a type, a
 * description, five business fields and a free parameter map. MessageMappingInfoCache fills every
 * field except the parameter map from its table, and DefaultExtDispatcher puts the instance into
 * each message context.
 */
package com.rentanex.eai.ext;

import java.util.Map;

/**
 * Entity for MessageMappingInfo
 *  
 */
public class MessageMappingInfo {
	private String messageCode;
	private String handlerName;
	/**
	 * Read with ResultSet.getInt, so a SQL NULL in the state column arrives as 0.
	 */
	private int state;
	private String description;
	private String groupName;
	private String type;
	
	private String businessModule;
	private String businessFunction;
	private String businessParaOne;
	private String businessParaTwo;
	private String businessParaThree;
	
	/**
	 * The database load never sets this, so it stays null unless setParaMap is called.
	 */
	private Map/*<String name,(String value)>*/paraMap;
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getHandlerName() {
		return handlerName;
	}

	public void setHandlerName(String handlerName) {
		this.handlerName = handlerName;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public Map /*String(name)-String(value)*/getParaMap() {
		return paraMap;
	}

	public void setParaMap( Map /*String(name)-String(value)*/ paraMap) {
		this.paraMap = paraMap;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public String getBusinessFunction() {
		return businessFunction;
	}

	public void setBusinessFunction(String businessFunction) {
		this.businessFunction = businessFunction;
	}

	public String getBusinessModule() {
		return businessModule;
	}

	public void setBusinessModule(String businessModule) {
		this.businessModule = businessModule;
	}

	public String getBusinessParaOne() {
		return businessParaOne;
	}

	public void setBusinessParaOne(String businessParaOne) {
		this.businessParaOne = businessParaOne;
	}

	public String getBusinessParaThree() {
		return businessParaThree;
	}

	public void setBusinessParaThree(String businessParaThree) {
		this.businessParaThree = businessParaThree;
	}

	public String getBusinessParaTwo() {
		return businessParaTwo;
	}

	public void setBusinessParaTwo(String businessParaTwo) {
		this.businessParaTwo = businessParaTwo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Includes only the code, handler, group, module and function, separated by spaces; a null
	 * field prints as "null". This is the text logged for each loaded row.
	 */
	public String toString(){
		return this.messageCode+" "+this.handlerName+" "+this.groupName+" "+businessModule+" "+businessFunction;
	}
}
