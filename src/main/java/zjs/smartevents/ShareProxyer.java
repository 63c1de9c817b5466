/*
 * Static registry of connected peers, plus an optional listening server. acceptShareApply opens or
 * replaces the server and starts an accept thread bound to it; each accepted socket becomes a peer
 * that is stored and announced with a SharedEvent. shareWith connects outward, happen sends an
 * event to a chosen subset of peers, and peers that fail to send or receive are removed and
 * announced with an UnSharedEvent. sm_lock guards the server, while the monitor of sm_friends
 * guards the peer set.
 */
package zjs.smartevents;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;

import zjs.smartevents.events.Event;
import zjs.smartevents.events.SharedEvent;
import zjs.smartevents.events.UnSharedEvent;

/**
 * 
 * 事件共享代理类
 * 
 */

class ShareProxyer {
	// ========================================
	// 数据区域开始
	// ========================================
	private static Object sm_lock = new Object();
	private static ServerSocket sm_server = null;
	private static HashSet<ShareFriend> sm_friends = new HashSet<ShareFriend>();
	private static Thread sm_listen = null;
	// ========================================
	// 代码区域开始
	// ========================================

	public static void acceptShareApply(int p_port) throws IOException {
		synchronized (sm_lock) {
			// 如果服务器已经开启，直接关闭
			if (sm_server != null) {
				// Closing the old server makes its pending accept throw, which ends the previous
				// listen thread.
				sm_server.close();
			}
			// 启动服务器
			sm_server = new ServerSocket(p_port);
			// 启动新服务器的监听线程，旧线程随旧服务器关闭而结束
			startListen();
		}
	}

	public static void refuseShareApply() throws IOException {
		synchronized (sm_lock) {
			// 如果服务器已经关闭，直接返回
			if (sm_server == null) {
				return;
			}
			// 关闭服务器
			sm_server.close();
			// Setting the field to null lets later calls return early; the listen thread ends when
			// accept throws on the closed server.
			sm_server = null;
		}
	}

	public static ShareFriend shareWith(String p_host, int p_port)
			throws IOException {
		synchronized (sm_friends) {
			// Outgoing connections are added without publishing a SharedEvent; only accepted ones
			// publish it.
			Socket t_socket = new Socket(p_host, p_port);
			// 启动该套接字
			ShareFriend t_friend = new ShareFriend(t_socket);
			// 保存好友
			sm_friends.add(t_friend);
			// 返回新的好友
			return t_friend;
		}
	}

	public static void unshareWith(ShareFriend p_friend) throws IOException {
		synchronized (sm_friends) {
			// 关闭好友
			p_friend.shutDown();
			// 删除该好友
			sm_friends.remove(p_friend);
		}
	}

	public static void unshareWithAll() throws IOException {
		synchronized (sm_friends) {
			// 循环关闭每一个好友
			for (ShareFriend t_friend : sm_friends) {
				t_friend.shutDown();
			}
			// 清空所有好友
			sm_friends.clear();
		}
	}

	public static void happen(Event p_event, boolean p_mode,
			ShareFriend... p_friends) {
		synchronized (sm_friends) {
			// 将数组转换为集合
			HashSet<ShareFriend> t_friends = new HashSet<ShareFriend>();
			for (ShareFriend t_friend : p_friends) {
				t_friends.add(t_friend);
			}
			// 对共享好友发送事件
			HashSet<ShareFriend> t_errors = null;
			for (ShareFriend t_friend : sm_friends) {
				// With p_mode false, every peer not listed gets the event; with p_mode true, only
				// listed peers get it. For example, p_mode false with no list sends to all peers,
				// and p_mode true with {A} sends only to A.
				if (!p_mode ^ t_friends.contains(t_friend)) {
					try {
						t_friend.happen(p_event);
					} catch (IOException t_exp) {
						// Failed peers are collected and removed after the loop, because removing
						// from sm_friends while iterating over it would throw
						// ConcurrentModificationException.
						if (t_errors == null) {
							t_errors = new HashSet<ShareFriend>();
						}
						t_errors.add(t_friend);
					}
				}
			}
			// 抛出所有错误好友的信号
			if (t_errors != null) {
				for (ShareFriend t_friend : t_errors) {
					// 删除并关闭该好友
					sm_friends.remove(t_friend);
					try {
						t_friend.shutDown();
					} catch (IOException t_exp) {
					}
					// 发布失败事件
					SmartEvents.happen(new UnSharedEvent(t_friend));
				}
			}
		}
	}

	/**
	 * Called from a peer's receive thread when its connection drops without shutDown.
	 */
	protected static void friendReceiveError(ShareFriend p_friend) {
		// 删除该好友
		synchronized (sm_friends) {
			sm_friends.remove(p_friend);
			SmartEvents.happen(new UnSharedEvent(p_friend));
		}
	}

	private static void startListen() {
		// Capturing the current server keeps this thread on its own socket even after sm_server is
		// replaced.
		final ServerSocket t_server = sm_server;
		sm_listen = new Thread() {
			@Override
			public void run() {
				Socket t_socket;
				while (true) {
					try {
						// 接受连接
						t_socket = t_server.accept();
						// 锁定共享好友
						synchronized (sm_friends) {
							// 启动该套接字，失败则放弃该连接
							ShareFriend t_friend;
							try {
								t_friend = new ShareFriend(t_socket);
							} catch (IOException t_exp) {
								// A peer whose streams fail is skipped, and the loop goes on
								// accepting.
								continue;
							}
							// 保存好友
							sm_friends.add(t_friend);
							// 发布好友事件
							SmartEvents.happen(new SharedEvent(t_friend));
						}
					} catch (Exception t_exp) {
						// accept throws once the server is closed, which ends the thread.
						break;
					}
				}
			}
		};
		sm_listen.setDaemon(true);
		sm_listen.start();
	}
}
