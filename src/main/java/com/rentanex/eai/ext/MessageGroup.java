/*
 * Mutable bean naming a message group and whether it is blocked. blocked defaults to false, so a
 * group named orders prints "orders blocked:false".
 */
package com.rentanex.eai.ext;

/**
 * Entity for MessageGroup
 *  
 */
public class MessageGroup {
	private String groupName;
	private boolean blocked;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public String toString() {
		return groupName + " blocked:" + blocked;
	}
}
