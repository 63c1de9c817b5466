/*
 * Wraps one connected socket as a peer that exchanges serialized events. The output stream is
 * built before the input stream because the ObjectInputStream constructor blocks until it reads
 * the other side's stream header, so two peers that both opened input first would wait on each
 * other. A filter then rejects any top-level object that is not an Event, and a daemon thread
 * republishes each received event locally, tagged with this peer. shutDown closes the socket to
 * end that thread, and the stop flag keeps this from being reported as a failure.
 */
package zjs.smartevents;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import zjs.smartevents.events.Event;

/**
 * 
 * 共享好友类
 * 
 */

public final class ShareFriend {
	// ========================================
	// 数据区域开始
	// ========================================
	private Socket m_socket;// 套接字
	private ObjectOutputStream m_output;// 输出流
	private ObjectInputStream m_input;// 输入流
	private Thread m_thread;// 接收线程
	private volatile boolean m_stopped = false;// 是否已主动关闭
	// ========================================
	// 代码区域开始
	// ========================================

	protected ShareFriend(Socket p_socket) throws IOException {
		// 保存套接字
		m_socket = p_socket;
		try {
			// 创建输出流
			m_output = new ObjectOutputStream(m_socket.getOutputStream());
			// 创建输入流
			m_input = new ObjectInputStream(m_socket.getInputStream());
		} catch (IOException t_exp) {
			// 建立数据流失败时关闭套接字
			m_socket.close();
			// The socket is already closed at this point, so the caller gets the original error
			// and no half-built peer.
			throw t_exp;
		}
		// 只接受事件类的对象，其余在建出之前拒绝
		m_input.setObjectInputFilter(t_info -> t_info.depth() == 1
				&& t_info.serialClass() != null
				&& !Event.class.isAssignableFrom(t_info.serialClass())
				? ObjectInputFilter.Status.REJECTED
				: ObjectInputFilter.Status.UNDECIDED);
		// 启动事件接收线程
		m_thread = new Thread() {
			@Override
			public void run() {
				ShareFriend.this.receive();
			}
		};
		m_thread.setDaemon(true);
		m_thread.start();
	}

	protected void shutDown() throws IOException {
		// 标记主动关闭，事件接收线程随套接字关闭而结束
		m_stopped = true;
		// 关闭套接字
		m_socket.close();
	}

	protected void happen(Event p_event) throws IOException {
		synchronized (m_output) {
			// 发送指定的事件
			m_output.reset();// 重设数据流缓存
			m_output.writeObject(p_event);// 发送事件
			m_output.flush();// 提交数据
		}
	}

	private void receive() {
		Event t_event = null;// 待发布的事件
		while (true) {
			try {
				// Any failure, such as end of stream, a rejected class or a failed cast, closes
				// the socket and ends the loop.
				t_event = (Event) m_input.readObject();
				// 绑定事件与好友的关系
				t_event.setFriend(this);
				// 对本机发布事件
				SmartEvents.happen(t_event);
			} catch (Exception t_exp) {
				try {
					m_socket.close();
				} catch (Exception t_error) {
				}
				break;
			}
		}
		// 不是主动关闭时，通知连接失败
		if (!m_stopped) {
			ShareProxyer.friendReceiveError(this);
		}
	}
}
