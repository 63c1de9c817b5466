/*
 * Base class of all events, serializable so that it can travel between peers. The peer reference
 * is transient: it is not sent, and the receiving side sets it to the peer the event came from.
 */
package zjs.smartevents.events;

import java.io.Serializable;

import zjs.smartevents.ShareFriend;

public class Event implements Serializable {
	// ========================================
	// 数据区域开始
	// ========================================
	private static final long serialVersionUID = 3307517311006399924L;
	private transient ShareFriend m_friend;
	// ========================================
	// 代码区域开始
	// ========================================

	public void setFriend(ShareFriend p_friend) {
		m_friend = p_friend;
	}

	public ShareFriend getFriend() {
		return m_friend;
	}
}
