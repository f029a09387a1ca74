/*
 * Lets a thread block until any id from a requested set has been added by another thread, or until
 * a timeout runs out. Added ids wait in an inner store, a duplicate-free list behind its own
 * monitor; add stores the id and then wakes every thread waiting on the matcher's monitor. A
 * waiting match rechecks the store after each wake and removes the first requested id it finds, so
 * a single add satisfies at most one match.
 */
package com.soltetix.contour;

import java.util.LinkedList;
import java.util.Vector;

class BlockingResultMatcher implements BondingCallback {
	/**
	 * All three operations pass through dispatch, which holds the store's monitor, so adds,
	 * matches and clears on the list never interleave; an unknown operation code gives -2.
	 */
	class IdStore {
		private final byte opAdd = 0x01;
		private final byte opMatch = 0x02;
		private final byte opClear = 0x03;

		private LinkedList<Integer> ids = null;

		public IdStore() {
			ids = new LinkedList<Integer>();
		}

		private synchronized int dispatch(byte operation, int id, Vector<Integer> ids) {

			if (operation == opAdd) {
				return addUnique(id);
			} else {
				if (operation == opMatch) {
					return removeFirstMatch(ids);
				} else {
					if (operation == opClear) {
						return clearIds();
					}
				}
			}

			return -2;
		}

		private int add(int id) {
			return dispatch(opAdd, id, null);
		}

		private int addUnique(int id) {
			int ret = -1;
			boolean r = false;

			try {
				// Duplicates are refused: adding 7 twice returns 0 then -1, and 7 is stored once.
				if (ids.contains(id) == false) {
					r = ids.add(id);
				} else {
					r = false;
				}
				if (r == true) {
					ret = 0;
				}

			} catch (RuntimeException e) {

			}
			return ret;
		}

		private int clear() {
			return dispatch(opClear, 0, null);
		}

		private int clearIds() {
			int ret = -1;

			try {
				ids.clear();
				ret = 0;
			} catch (RuntimeException e) {

			}

			return ret;
		}

		private int match(Vector<Integer> ids) {
			return dispatch(opMatch, 0, ids);
		}

		/**
		 * Requested ids are tried in the caller's order, not the store's: asking for [5, 9] while
		 * 9 and then 5 are pending returns and removes 5. Gives -3 when nothing is pending and -4
		 * when no requested id is.
		 */
		private int removeFirstMatch(Vector<Integer> ids) {
			int len = ids.size();
			int ret = -3;

			int count = this.ids.size();

			if (count < 1) {
				return -3;
			}

			for (int i = 0; i < len; ++i) {
				Integer id = ids.elementAt(i);
				boolean contains = false;

				try {
					contains = this.ids.contains(id);
				} catch (RuntimeException e) {
					break;
				}

				if (contains == true) {
					ret = id;
					// id is an Integer, so this is remove(Object) and drops the value rather than
					// the element at that index.
					this.ids.remove(id);
					break;
				}
			}

			if (ret == -3 && len > 0) {
				ret = -4;
			}
			return ret;
		}
	}

	private IdStore store = null;

	public BlockingResultMatcher() {
		store = new IdStore();
	}

	/**
	 * Gives -2 once at least timeout ms have passed since start, otherwise 0.
	 */
	private long checkTimeout(long start, long timeout) {
		long now = System.currentTimeMillis();
		long diff = 0;
		long ret = 0;

		diff = now - start;
		if (diff >= timeout) {
			ret = -2;
		}

		return ret;
	}

	private int tryMatch(Vector<Integer> ids) {
		return matchFirst(ids);
	}

	private int clearAll() {
		return clearStore();
	}

	private int addAndNotify(int id) {
		int ret = 0;
		ret = addPending(id);
		// Notification follows the store update, so a woken waiter's recheck already sees the id.
		wakeWaiters();
		return ret;
	}

	private int addPending(int id) {
		return store.add(id);
	}

	private int clearStore() {
		return store.clear();
	}

	private synchronized int matchFirst(Vector<Integer> ids) {
		int ret = -1;
		ret = store.match(ids);
		return ret;
	}

	private synchronized void wakeWaiters() {
		notifyAll();
	}

	private synchronized void waitFor(long timeout) throws InterruptedException {
		wait(timeout);
	}

	private int waitForTimeout(long timeout) {
		int ret = 0;
		try {
			waitFor(timeout);
		} catch (InterruptedException e) {
			ret = -1;
		}
		return ret;
	}

	public void clear() {
		clearAll();
	}

	public void add(int id) {
		addAndNotify(id);
	}

	/**
	 * Returns the matched id, -1 for null or empty ids or an interrupted wait, and -2 for a
	 * timeout below 1 or expiry. The store is checked before waiting, so an id added earlier is
	 * returned at once, and once more at expiry. The monitor is held from that check until the
	 * wait, so an add's notification cannot fall between them.
	 */
	public synchronized int match(Vector<Integer> ids, long timeout) {
		// stays -2 when the wait runs out without a match
		int ret = -2;
		long diff = 0;
		long start = 0;
		int r = 0;
		int len = 0;

		if (ids == null) {
			return -1;
		}

		if (timeout < 1) {
			return -2;
		}

		len = ids.size();

		if (len < 1) {
			return -1;
		}

		r = tryMatch(ids);
		if (r == -1) {
			return -1;
		}
		if (r >= 0) {
			return r;
		}

		start = System.currentTimeMillis();

		diff = timeout;

		while (diff >= 1) {
			r = waitForTimeout(diff);
			if (r == -1) {
				ret = -1;
				break;
			}
			r = (int) checkTimeout(start, timeout);
			if (r == -2) {
				r = tryMatch(ids);
				ret = r >= 0 ? r : -2;
				break;
			}

			// The next wait uses only the time left: with timeout 500 and a wake after 200 ms,
			// diff becomes 300.
			diff = System.currentTimeMillis();
			diff -= start;
			diff = timeout - diff;

			r = tryMatch(ids);
			if (r == -1) {
				ret = -1;
				break;
			}
			// An empty store, no requested id pending, or a wake caused by other ids all lead to
			// another wait for the remaining time.
			if (r == -4) {
				continue;
			} else {
				if (r == -3) {
					continue;
				} else {
					if (r < 0) {
						continue;
					} else {
						if (r >= 0) {
							ret = r;
							break;
						} else {
							ret = -2;
							break;
						}
					}
				}
			}
		}

		return ret;
	}
}
