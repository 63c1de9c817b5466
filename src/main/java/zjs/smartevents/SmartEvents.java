/*
 * Public entry point for events. Callbacks are bound per exact event class, and each binding is an
 * AsynCallBackMethod, so callbacks run on their own threads. happen queues an event to the
 * bindings for its class, fills the slot of any expect caller waiting for that class, and wakes
 * every waiter. The byte mode chooses local delivery, sending to peers, or both.
 */
package zjs.smartevents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zjs.smartevents.events.Event;

/**
 * 
 * 
 * 智能事件类
 * 
 */

public final class SmartEvents extends ShareProxyer {
	// ========================================
	// 数据区域开始
	// ========================================
	public static final byte LOCAL_ONLY = 0;
	public static final byte NETWORK_ONLY = 1;
	public static final byte LOCAL_NETWORK = 2;
	// 事件回调列表
	private static HashMap<Class<? extends Event>, HashSet<AsynCallBackMethod>> sm_bindings = new HashMap<Class<? extends Event>, HashSet<AsynCallBackMethod>>();
	// 期望线程锁对象
	private static Object sm_expect_lock = new Object();
	// 期望线程等到的事件（各一格）与其期望的事件类
	private static HashMap<Event[], Class<? extends Event>[]> sm_expects = new HashMap<Event[], Class<? extends Event>[]>();

	// ========================================
	// 代码区域开始
	// ========================================
	private SmartEvents() {
	}

	public static void bind(Class<? extends Event> p_event, Object p_host,
			String p_methodname) throws NoSuchMethodException {
		synchronized (sm_bindings) {
			// 先在事件绑定映射表里，查询是否已经拥有该映射关系
			HashSet<AsynCallBackMethod> t_methods = sm_bindings.get(p_event);
			// A host and method name already bound to this class is ignored, so binding twice
			// starts only one thread.
			if (t_methods != null) {
				// 查找是否能匹配上回调方法，如果匹配直接返回
				for (AsynCallBackMethod t_method : t_methods) {
					if (t_method.equals(p_host, p_methodname)) {
						return;
					}
				}
				// 如果匹配失败，此时绑定新的回调到事件绑定映射关系
				AsynCallBackMethod t_method;
				// If the method is not found, NoSuchMethodException propagates and the bindings
				// stay unchanged.
				t_method = new AsynCallBackMethod(p_host, p_methodname, p_event);
				t_methods.add(t_method);
				return;
			}
			// 创建新的回调方法集接口
			t_methods = new HashSet<AsynCallBackMethod>();
			// 创建新的回调方法
			AsynCallBackMethod t_method;
			t_method = new AsynCallBackMethod(p_host, p_methodname, p_event);
			// 将新的回调方法添加到集合
			t_methods.add(t_method);
			// 将事件与新的回调方法集合绑定
			sm_bindings.put(p_event, t_methods);
		}
	}

	public static void unbind(Class<? extends Event> p_event, Object p_host,
			String p_methodname) {
		synchronized (sm_bindings) {
			// 在事件绑定映射表里，查询是否已经拥有该映射关系
			HashSet<AsynCallBackMethod> t_methods = sm_bindings.get(p_event);
			// 如果没有三个要素构成的映射关系，则直接返回
			if (t_methods == null) {
				return;
			}
			// 查找是否匹配所有回调方法
			for (AsynCallBackMethod t_method : t_methods) {
				if (t_method.equals(p_host, p_methodname)) {
					// 删除并停止匹配的回调方法
					t_methods.remove(t_method);
					// Returning right after the removal avoids continuing the iteration over the
					// changed set; shutDown stops the binding's thread and drops its queued
					// events.
					t_method.shutDown();
					return;
				}
			}
			// 如果始终没有匹配，则说明没有对应映射，直接返回
			return;
		}
	}

	public static void happen(Event p_event) {
		// Bindings are looked up by the event's exact runtime class, so a subclass event does not
		// reach callbacks bound to its superclass.
		synchronized (sm_bindings) {
			// 将回调方法从事件绑定映射表里取出
			HashSet<AsynCallBackMethod> t_methods = sm_bindings.get(p_event
					.getClass());
			// 开始执行方法
			if (t_methods != null) {
				for (AsynCallBackMethod t_method : t_methods) {
					t_method.invoke(p_event);
				}
			}
		}
		// 交给期望该事件的线程，并激活期望线程锁
		synchronized (sm_expect_lock) {
			for (Map.Entry<Event[], Class<? extends Event>[]> t_expect : sm_expects.entrySet()) {
				for (Class<? extends Event> t_event : t_expect.getValue()) {
					// Only an empty slot is filled, so each waiter keeps the first matching event
					// it receives.
					if (t_event == p_event.getClass() && t_expect.getKey()[0] == null) {
						t_expect.getKey()[0] = p_event;
					}
				}
			}
			// notifyAll wakes every waiter, and each checks its own slot.
			sm_expect_lock.notifyAll();
		}
	}

	/**
	 * A mode other than the three constants does nothing. NETWORK_ONLY passes no peers with mode
	 * false, which sends to every peer.
	 */
	public static void happen(Event p_event, byte p_mode) {
		if (p_mode == LOCAL_ONLY) {
			happen(p_event);
		} else if (p_mode == NETWORK_ONLY) {
			ShareProxyer.happen(p_event, false);
		} else if (p_mode == LOCAL_NETWORK) {
			happen(p_event);
			ShareProxyer.happen(p_event, false);
		}
	}

	@SafeVarargs
	public static Event expect(Class<? extends Event>... p_events) {
		// 如果参数为空，则直接返回
		if (p_events.length == 0) {
			// With no classes to wait for, the call returns null at once rather than blocking
			// forever.
			return null;
		}
		// 等待线程，直到等到期望的事件
		Event[] t_got = new Event[1];
		// The one-element array is the map key; arrays hash by identity, so each call has its own
		// entry.
		synchronized (sm_expect_lock) {
			sm_expects.put(t_got, p_events);
			// The loop keeps waiting through wakeups meant for other waiters and through
			// interrupts, so it returns only with an event.
			while (t_got[0] == null) {
				try {
					sm_expect_lock.wait();
				} catch (Exception t_exp) {
				}
			}
			sm_expects.remove(t_got);
			return t_got[0];
		}
	}

}
