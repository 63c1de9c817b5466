/*
 * Announces a newly accepted peer; getFriend returns the peer held in this class's own field.
 */
package zjs.smartevents.events;

import zjs.smartevents.ShareFriend;

public final class SharedEvent extends Event {
	private static final long serialVersionUID = -7055693117893260097L;
	private ShareFriend m_friend;

	public SharedEvent(ShareFriend p_friend) {
		m_friend = p_friend;
	}

	@Override
	public ShareFriend getFriend() {
		return m_friend;
	}
}
