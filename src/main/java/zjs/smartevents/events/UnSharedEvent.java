package zjs.smartevents.events;

import zjs.smartevents.ShareFriend;

/**
 * Announces a peer that was dropped after a failure; getFriend returns the peer held in this
 * class's own field.
 */
public final class UnSharedEvent extends Event {
	private static final long serialVersionUID = -8478719069614016141L;
	private ShareFriend m_friend;

	public UnSharedEvent(ShareFriend p_friend) {
		m_friend = p_friend;
	}

	@Override
	public ShareFriend getFriend() {
		return m_friend;
	}
}
