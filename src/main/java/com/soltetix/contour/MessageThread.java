/*
 * Runs a worker thread that hands queued objects, one at a time in queue order, to a handler given
 * at construction. Producers enqueue at the tail, or at the head to jump ahead, and then call
 * trySignal; the worker waits on a lock condition until signaled and then drains the whole queue
 * before waiting again. The signaled flag keeps a signal sent while the worker is busy, so
 * messages added then are still handled.
 */
package com.soltetix.contour;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MessageThread extends Thread {
	private List<Object> queue = null;
	private long ownerThreadId = 0;
	private boolean signaled = false;
	private Lock lock = null;
	private Condition condition = null;
	private Object handler;

	public MessageThread(Object handler) {
		this.handler = handler;
		queue = Collections.synchronizedList(new LinkedList<Object>());
		lock = new ReentrantLock();
		condition = lock.newCondition();
	}

	private synchronized void signal() throws InterruptedException {
		lock.lock();
		signaled = true;
		condition.signal();
		lock.unlock();
	}

	private void await() throws InterruptedException {
		lock.lock();
		try {
			if (!signaled)
				condition.await();
			// Cleared under the lock after waking, and a signal sent before this call finds
			// signaled true and skips the wait.
			signaled = false;
		} finally {
			lock.unlock();
		}
	}

	private void dispatchMessages() {
		boolean ret = true;
		Object handler = this.handler;
		while (ret == true) {
			Object obj = dequeue();
			// The handler must implement MessageHandler, or the cast throws and ends the thread;
			// with a null handler messages are taken and dropped.
			if (obj != null) {
				/* consume the message */
				if(null != handler){
					((MessageHandler)handler).onMessage(obj);
				}
			}else {
				ret = false;
			}
		}
	}

	/**
	 * An interrupted wait returns false, which ends the run loop unless a signal has already set
	 * signaled.
	 */
	private boolean awaitSignal() {
		boolean ret = false;
		try {
			await();
			ret = true;
		} catch (InterruptedException e) {

		}
		return ret;
	}

	/**
	 * start throws IllegalThreadStateException on a second call, which is reported here as false.
	 */
	public boolean tryStart() {
		boolean ret = false;
		try {
			start();
			ret = true;
		} catch (RuntimeException e) {
			ret = false;
		}
		return ret;
	}

	public void enqueue(Object object) {
		synchronized (this.queue) {
			this.queue.add(object);
		}
	}

	public void enqueueFirst(Object object) {
		synchronized (this.queue) {
			this.queue.add(0, object);
		}
	}

	public void clearQueue() {
		synchronized (this.queue) {
			this.queue.clear();
		}
	}

	public Object dequeue() {
		boolean b = true;
		// checked and removed under one lock, so a clear in between cannot empty the queue
		synchronized (this.queue) {
			b = this.queue.isEmpty();
			if (b == true) {
				return null;
			} else {
				return this.queue.remove(0);
			}
		}
	}

	public boolean trySignal() {
		boolean ret = false;
		try {
			signal();
			ret = true;
		} catch (InterruptedException e) {
			ret = false;
		}
		return ret;
	}

	public void resetPriority() {
		if (ownerThreadId == Thread.currentThread().getId() && Thread.currentThread().getPriority() != 5) {
			Thread.currentThread().setPriority(5);
		}
	}

	public void run() {
		ownerThreadId = Thread.currentThread().getId();
		Thread.currentThread().setPriority(5);
		while (signaled == true || awaitSignal() == true) {
			if (signaled == true) {
				signaled = false;
			}
			dispatchMessages();
		}
	}
}
