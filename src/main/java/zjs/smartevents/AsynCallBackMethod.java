/*
 * Wraps one public method that takes a single event parameter and runs it on its own daemon
 * thread. A Class host means the method must be static; any other host is the instance to call it
 * on. invoke appends events to a list under that list's monitor and wakes the thread, and execute
 * removes them in arrival order and calls the method, swallowing whatever it throws. After
 * shutDown sets the stop flag and interrupts the thread, any events still queued are dropped.
 */
package zjs.smartevents;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import zjs.smartevents.events.Event;

/**
 * 
 * 动态回调方法类。以Class的形式方法宿主对象，也可以以对象方式。
 * 
 * 
 * 
 * 本类为事件调用类时，不允许使用本类抛出异常。
 * 
 */

final class AsynCallBackMethod {
	// ========================================
	// 数据区域开始
	// ========================================
	private Object m_host;// 方法宿主对象
	private String m_methodname;// 方法名称
	private Method m_method;// 方法对象
	private ArrayList<Event> m_events;// 事件队列
	private Thread m_thread;// 事件执行线程
	private volatile boolean m_stopped = false;// 是否已停止
	// ========================================
	// 代码区域开始
	// ========================================

	protected AsynCallBackMethod(Object p_host, String p_methodname,
			Class<? extends Event> p_event) throws NoSuchMethodException {
		// 保存方法宿主或宿主类
		m_host = p_host;
		// 保存对方需要执行的方法名
		m_methodname = p_methodname;
		// 将方法与参数匹配出来
		if (m_host instanceof Class<?>) {
			// getMethod finds only public methods whose parameter type is exactly this event
			// class; a non-static match is rejected because a Class host gives no instance to call
			// it on.
			m_method = ((Class<?>) m_host).getMethod(m_methodname, p_event);
			if (!Modifier.isStatic(m_method.getModifiers())) {
				throw new NoSuchMethodException();
			}
		} else {
			m_method = m_host.getClass().getMethod(m_methodname, p_event);
		}
		// 初始化事件队列
		m_events = new ArrayList<Event>();
		// 初始化执行线程
		m_thread = new Thread() {
			@Override
			public void run() {
				AsynCallBackMethod.this.execute();
			}
		};
		m_thread.setDaemon(true);
		m_thread.start();
	}

	// 对象相等判断
	protected boolean equals(Object p_host, String p_methodname) {
		// 如果方法名称都不相等，直接返回假
		if (!m_methodname.equals(p_methodname)) {
			return false;
		}
		// 判断实例方法的执行主体
		if (!Modifier.isStatic(m_method.getModifiers())) {
			// Instance methods match only the very same host object, compared by reference.
			if (m_host == p_host) {
				return true;
			}
			return false;
		}
		// 判断静态方法的执行主体
		Class<?> t_class_1, t_class_2;
		// Static methods match when both hosts resolve to the same class, so a Class and an
		// instance of that class count as the same binding.
		if (m_host instanceof Class<?>) {
			t_class_1 = (Class<?>) m_host;
		} else {
			t_class_1 = m_host.getClass();
		}
		if (p_host instanceof Class<?>) {
			t_class_2 = (Class<?>) p_host;
		} else {
			t_class_2 = p_host.getClass();
		}
		// 如果执行主体都一致，代表方法相等。
		if (t_class_1 == t_class_2) {
			return true;
		}
		return false;
	}

	protected void invoke(Event p_event) {
		// 加入事件队列
		synchronized (m_events) {
			m_events.add(p_event);
			m_events.notify();
		}
	}

	protected void shutDown() {
		// 标记停止，并中断执行线程的等待或执行
		m_stopped = true;
		m_thread.interrupt();
	}

	private void execute() {
		while (true) {
			Event t_event = null;
			synchronized (m_events) {
				// The loop re-checks after spurious wakeups and after an interrupt; interrupts are
				// swallowed so that only the flag ends the thread.
				while (m_events.isEmpty() && !m_stopped) {
					try {
						m_events.wait();
					} catch (Exception t_exp) {
					}
				}
				// 已停止则结束线程，丢弃余下的事件
				if (m_stopped) {
					return;
				}
				// Removing index 0 keeps first-in, first-out order.
				t_event = m_events.remove(0);
			}
			try {
				m_method.invoke(m_host, t_event);
			} catch (Exception t_exp) {
			}
		}
	}
}
