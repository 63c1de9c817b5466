/*
 * Runs a console chat: one argument listens on that port, two connect to a host and port, and each
 * line typed is published as a Message both locally and to friends until input ends. The Message
 * handler is bound on an instance, while the join and leave handlers are bound on the class
 * because they are static.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import zjs.smartevents.SmartEvents;
import zjs.smartevents.events.Event;
import zjs.smartevents.events.SharedEvent;
import zjs.smartevents.events.UnSharedEvent;

/**
 * 
 * 控制台聊天示例：java Chat 端口 监听；java Chat 主机 端口 连接
 * 
 */

public class Chat {
	// 聊天消息事件
	public static class Message extends Event {
		private static final long serialVersionUID = 1L;
		private String m_text;

		public Message(String p_text) {
			m_text = p_text;
		}
	}

	/**
	 * A Message with no friend was published on this machine, so it is printed as "me"; one that
	 * came from a peer carries that friend.
	 */
	public void onMessage(Message p_event) {
		System.out.println((p_event.getFriend() == null ? "me: " : "friend: ") + p_event.m_text);
	}

	public static void onShared(SharedEvent p_event) {
		System.out.println("* a friend joined");
	}

	public static void onUnShared(UnSharedEvent p_event) {
		System.out.println("* a friend left");
	}

	public static void main(String[] p_args) throws Exception {
		SmartEvents.bind(Message.class, new Chat(), "onMessage");
		SmartEvents.bind(SharedEvent.class, Chat.class, "onShared");
		SmartEvents.bind(UnSharedEvent.class, Chat.class, "onUnShared");
		if (p_args.length == 1) {
			SmartEvents.acceptShareApply(Integer.parseInt(p_args[0]));
		} else {
			SmartEvents.shareWith(p_args[0], Integer.parseInt(p_args[1]));
		}
		// 每输入一行，发布到本机和所有好友
		BufferedReader t_input = new BufferedReader(new InputStreamReader(System.in));
		String t_line;
		// readLine returns null at end of input, which ends the loop and the sending.
		while ((t_line = t_input.readLine()) != null) {
			SmartEvents.happen(new Message(t_line), SmartEvents.LOCAL_NETWORK);
		}
	}
}
