/*
 * JUnit tests that drive SmartEvents through binding, local publishing, expect and sharing with
 * peers over loopback sockets. Before each test, setUp binds the ping, shared and unshared methods
 * of a new Host. After it, tearDown unbinds them, stops accepting and unshares every friend, so no
 * bindings or connections carry into the next test. Handlers only push events into blocking
 * queues, which the tests poll with a 5 s limit. Peer stands in for the remote side, writing and
 * reading raw object streams on sockets that either the library or the test itself opened.
 */
package zjs.smartevents;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import zjs.smartevents.events.Event;
import zjs.smartevents.events.SharedEvent;
import zjs.smartevents.events.UnSharedEvent;

public class SmartEventsTest {
	// ========================================
	// 数据区域开始
	// ========================================
	@Rule
	public Timeout m_timeout = Timeout.seconds(30);
	/**
	 * Loopback keeps every socket on this machine.
	 */
	private static final InetAddress sm_loopback = InetAddress.getLoopbackAddress();
	private Host m_host;

	public static class Ping extends Event {
		private static final long serialVersionUID = 1L;
		public String m_text;

		public Ping(String p_text) {
			m_text = p_text;
		}
	}

	public static class Pong extends Event {
		private static final long serialVersionUID = 1L;
	}

	// 不是事件的对象：记下它是否在本机被建出
	public static class NotEvent implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * volatile because the flag may be set on whichever thread deserializes while the test
		 * thread reads it.
		 */
		private static volatile boolean sm_built = false;

		/**
		 * ObjectInputStream calls this only when it builds an instance, so sm_built stays false
		 * unless some stream actually constructs a NotEvent.
		 */
		private void readObject(ObjectInputStream p_input) {
			sm_built = true;
		}
	}

	// 绑定宿主：实例方法与静态方法各自收集事件
	public static class Host {
		/**
		 * Static, so it outlives each Host; setUp clears it to keep events from an earlier test
		 * out.
		 */
		public static BlockingQueue<Event> sm_got = new LinkedBlockingQueue<Event>();
		public BlockingQueue<Event> m_got = new LinkedBlockingQueue<Event>();
		/**
		 * Holds SharedEvent and UnSharedEvent together in arrival order, so tests can search it
		 * for the event about one friend.
		 */
		public BlockingQueue<Event> m_shares = new LinkedBlockingQueue<Event>();

		public void ping(Ping p_event) {
			m_got.add(p_event);
		}

		public void shared(SharedEvent p_event) {
			m_shares.add(p_event);
		}

		public void unshared(UnSharedEvent p_event) {
			m_shares.add(p_event);
		}

		public static void staticPing(Ping p_event) {
			sm_got.add(p_event);
		}
	}

	// 测试自己的对端：先建输出流，再建输入流
	private static class Peer {
		private Socket m_socket;
		private ObjectOutputStream m_output;
		private ObjectInputStream m_input;
		/**
		 * The ShareFriend that the library reports for this connection; tests compare it with
		 * getFriend on received events.
		 */
		private ShareFriend m_friend;

		private Peer(Socket p_socket) throws IOException {
			m_socket = p_socket;
			// A 5 s read limit makes a missing event throw SocketTimeoutException instead of
			// blocking until the 30 s rule.
			m_socket.setSoTimeout(5000);
			// The ObjectInputStream constructor blocks until it reads the other end's stream
			// header, so this end creates its own output first and neither side waits on the
			// other.
			m_output = new ObjectOutputStream(m_socket.getOutputStream());
			m_input = new ObjectInputStream(m_socket.getInputStream());
		}

		private void send(Event p_event) throws IOException {
			m_output.writeObject(p_event);
			m_output.flush();
		}

		private String read() throws Exception {
			// Every object the tests expect a peer to receive is a Ping.
			return ((Ping) m_input.readObject()).m_text;
		}
	}

	// ========================================
	// 代码区域开始
	// ========================================

	@Before
	public void setUp() throws Exception {
		m_host = new Host();
		Host.sm_got.clear();
		SmartEvents.bind(Ping.class, m_host, "ping");
		SmartEvents.bind(SharedEvent.class, m_host, "shared");
		SmartEvents.bind(UnSharedEvent.class, m_host, "unshared");
	}

	@After
	public void tearDown() throws Exception {
		SmartEvents.unbind(Ping.class, m_host, "ping");
		SmartEvents.unbind(Ping.class, Host.class, "staticPing");
		SmartEvents.unbind(SharedEvent.class, m_host, "shared");
		SmartEvents.unbind(UnSharedEvent.class, m_host, "unshared");
		SmartEvents.refuseShareApply();
		SmartEvents.unshareWithAll();
	}

	private static Event poll(BlockingQueue<Event> p_queue) throws Exception {
		// null after 5 s means nothing arrived, and the test fails with a message instead of
		// hanging.
		Event t_event = p_queue.poll(5, TimeUnit.SECONDS);
		assertNotNull("no event within 5 s", t_event);
		return t_event;
	}

	private static String text(BlockingQueue<Event> p_queue) throws Exception {
		return ((Ping) poll(p_queue)).m_text;
	}

	private static int freePort() throws IOException {
		// Port 0 makes the system pick a free port; the socket closes on return, so
		// acceptShareApply can bind that port.
		try (ServerSocket t_server = new ServerSocket(0)) {
			return t_server.getLocalPort();
		}
	}

	// 作为对端连上 acceptShareApply 打开的端口，并取得 SharedEvent 带来的好友
	private Peer acceptPeer(int p_port) throws Exception {
		Peer t_peer = new Peer(new Socket(sm_loopback, p_port));
		// Connecting is what makes the library publish a SharedEvent, and its friend is taken as
		// this connection's friend.
		t_peer.m_friend = ((SharedEvent) poll(m_host.m_shares)).getFriend();
		assertNotNull(t_peer.m_friend);
		return t_peer;
	}

	// shareWith 连向测试自己的 ServerSocket，对端在本线程接受
	private static Peer shareWithPeer() throws Exception {
		try (ServerSocket t_server = new ServerSocket(0, 1, sm_loopback)) {
			// shareWith runs on its own thread because this thread must accept and build the
			// streams it needs; get waits at most 5 s for the returned friend.
			FutureTask<ShareFriend> t_share = new FutureTask<ShareFriend>(
					() -> SmartEvents.shareWith(sm_loopback.getHostAddress(), t_server.getLocalPort()));
			new Thread(t_share).start();
			Peer t_peer = new Peer(t_server.accept());
			t_peer.m_friend = t_share.get(5, TimeUnit.SECONDS);
			assertNotNull(t_peer.m_friend);
			return t_peer;
		}
	}

	@Test
	public void bindDeliversToEachMethodOnceInOrder() throws Exception {
		// ping is already bound by setUp, so the second bind must not add a second delivery; the
		// 200 ms poll below checks that no copy arrives.
		SmartEvents.bind(Ping.class, m_host, "ping");
		SmartEvents.bind(Ping.class, Host.class, "staticPing");
		Ping t_first = new Ping("1"), t_second = new Ping("2");
		SmartEvents.happen(t_first);
		SmartEvents.happen(t_second);
		assertSame(t_first, poll(m_host.m_got));
		assertSame(t_second, poll(m_host.m_got));
		assertSame(t_first, poll(Host.sm_got));
		assertSame(t_second, poll(Host.sm_got));
		assertNull(m_host.m_got.poll(200, TimeUnit.MILLISECONDS));
		// 不存在的方法，以及经由 Class 绑定的实例方法
		assertThrows(NoSuchMethodException.class, () -> SmartEvents.bind(Ping.class, m_host, "missing"));
		// An instance method bound through the Class has no receiver, so it is rejected like a
		// missing one.
		assertThrows(NoSuchMethodException.class, () -> SmartEvents.bind(Ping.class, Host.class, "ping"));
	}

	@Test
	public void unbindStopsOnlyThatMethod() throws Exception {
		SmartEvents.bind(Ping.class, Host.class, "staticPing");
		// Only the instance binding goes; the static one keeps receiving, so the Ping shows up in
		// sm_got but not m_got.
		SmartEvents.unbind(Ping.class, m_host, "ping");
		Ping t_ping = new Ping("x");
		SmartEvents.happen(t_ping);
		assertSame(t_ping, poll(Host.sm_got));
		assertNull(m_host.m_got.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void expectReturnsOnlyANamedEvent() throws Exception {
		// With no event classes given, expect is expected to return null at once instead of
		// waiting.
		assertNull(SmartEvents.expect());
		// This Ping happens before expect starts, so it must not be the one returned.
		SmartEvents.happen(new Ping("old"));
		FutureTask<Event> t_expect = new FutureTask<Event>(() -> SmartEvents.expect(Ping.class));
		Thread t_thread = new Thread(t_expect);
		t_thread.start();
		// Spin until the thread is parked in expect, so every event below happens while it waits.
		while (t_thread.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		// 没有事件的唤醒不返回；紧接着的事件不盖过期望的事件
		t_thread.interrupt();
		// The pause gives an expect that wrongly returns on interrupt time to finish.
		Thread.sleep(100);
		assertFalse(t_expect.isDone());
		Ping t_ping = new Ping("x");
		SmartEvents.happen(new Pong());
		SmartEvents.happen(t_ping);
		SmartEvents.happen(new Pong());
		assertSame(t_ping, t_expect.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void acceptedPeerIsAFriendWhoseEventsHappenLocally() throws Exception {
		int t_port = freePort();
		SmartEvents.acceptShareApply(t_port);
		// 建立数据流前就断开的连接不妨碍之后的连接
		new Socket(sm_loopback, t_port).close();
		Peer t_peer = acceptPeer(t_port);
		t_peer.send(new Ping("hi"));
		Ping t_ping = (Ping) poll(m_host.m_got);
		assertEquals("hi", t_ping.m_text);
		// The received event carries the same friend object that the SharedEvent reported.
		assertSame(t_peer.m_friend, t_ping.getFriend());
		// 不是事件的对象在建出之前被拒绝，并断开连接
		t_peer.m_output.writeObject(new NotEvent());
		t_peer.m_output.flush();
		assertTrue(poll(m_host.m_shares) instanceof UnSharedEvent);
		assertFalse(NotEvent.sm_built);
	}

	@Test
	public void happenModesChooseLocalAndNetwork() throws Exception {
		Peer t_peer = shareWithPeer();
		// Trace: the peer must read network, both, end in that order and the local queue both,
		// local. Since the socket keeps order, reading "end" right after "both" proves "local" was
		// never sent.
		SmartEvents.happen(new Ping("network"), SmartEvents.NETWORK_ONLY);
		SmartEvents.happen(new Ping("both"), SmartEvents.LOCAL_NETWORK);
		SmartEvents.happen(new Ping("local"), SmartEvents.LOCAL_ONLY);
		SmartEvents.happen(new Ping("end"), SmartEvents.NETWORK_ONLY);
		assertEquals("network", t_peer.read());
		assertEquals("both", t_peer.read());
		assertEquals("end", t_peer.read());
		assertEquals("both", text(m_host.m_got));
		assertEquals("local", text(m_host.m_got));
	}

	@Test
	public void happenToFriendsSendsToThemOrToAllOthers() throws Exception {
		Peer t_first = shareWithPeer(), t_second = shareWithPeer();
		// true sends only to the listed friend and false to all the others; the final "end" on
		// each peer shows it received nothing else before it.
		SmartEvents.happen(new Ping("only"), true, t_first.m_friend);
		SmartEvents.happen(new Ping("others"), false, t_first.m_friend);
		SmartEvents.happen(new Ping("end"), SmartEvents.NETWORK_ONLY);
		assertEquals("only", t_first.read());
		assertEquals("end", t_first.read());
		assertEquals("others", t_second.read());
		assertEquals("end", t_second.read());
	}

	@Test
	public void refuseShareApplyKeepsExistingShares() throws Exception {
		int t_port = freePort();
		SmartEvents.acceptShareApply(t_port);
		Peer t_peer = acceptPeer(t_port);
		// Stopping the listener leaves the open share working, but a new connection to the same
		// port is refused.
		SmartEvents.refuseShareApply();
		t_peer.send(new Ping("still"));
		assertEquals("still", text(m_host.m_got));
		assertThrows(IOException.class, () -> new Socket(sm_loopback, t_port).close());
	}

	@Test
	public void unshareEndsStreamsAndALostFriendIsUnshared() throws Exception {
		Peer t_first = shareWithPeer(), t_second = shareWithPeer(), t_lost = shareWithPeer();
		// 对端关闭：好友被删除并发布 UnSharedEvent
		t_lost.m_socket.close();
		// Skip earlier share events until the UnSharedEvent for the closed peer; poll fails the
		// test if it never comes within 5 s.
		while (poll(m_host.m_shares).getFriend() != t_lost.m_friend) {
		}
		SmartEvents.happen(new Ping("after"), SmartEvents.NETWORK_ONLY);
		assertEquals("after", t_first.read());
		assertEquals("after", t_second.read());
		// Later events must not name the lost friend, so no second UnSharedEvent for it.
		for (Event t_event; (t_event = m_host.m_shares.poll(200, TimeUnit.MILLISECONDS)) != null;) {
			assertNotSame(t_lost.m_friend, t_event.getFriend());
		}
		// 主动结束共享：对端的流结束
		SmartEvents.unshareWith(t_first.m_friend);
		// readObject throws EOFException once the library closes its end of the stream.
		assertThrows(EOFException.class, t_first::read);
		SmartEvents.unshareWithAll();
		assertThrows(EOFException.class, t_second::read);
		// 主动结束的好友不发布 UnSharedEvent
		assertNull(m_host.m_shares.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void acceptOnANewPortKeepsAccepting() throws Exception {
		// 保留对端，免得被回收时关闭连接
		ArrayList<Peer> t_peers = new ArrayList<Peer>();
		// Ten times, open one port and then a second, and check that a peer can still join on the
		// newest.
		for (int t_try = 0; t_try < 10; t_try++) {
			SmartEvents.acceptShareApply(freePort());
			int t_port = freePort();
			SmartEvents.acceptShareApply(t_port);
			t_peers.add(acceptPeer(t_port));
		}
	}
}
