/*
 * Static helpers that manage caller-owned collections of threads or AsyncTasks, locking on the
 * collection itself for each change. Other code that touches the same collection must synchronize
 * on that object. The Queue variants cap the size at ten by evicting and stopping the oldest
 * entry, while the ArrayList variants have no cap. Null arguments make every method return without
 * effect.
 */
package com.galdador.cloudbaselib.utility;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Queue;

public class ThreadPool {

	private final static int THREADS_IN_POOL = 10;

	public static void addThread(ArrayList<Thread> pool, Thread t) {

		if (pool == null || t == null) {
			return;
		}

		synchronized (pool) {
			pool.add(t);
		}
	}

	public static void addAsyncTask(Queue<AsyncTask<Integer, Integer, String>> pool,
	                                AsyncTask<Integer, Integer, String> t) {

		if (pool == null || t == null) {
			return;
		}

		synchronized (pool) {
			pool.add(t);

			// Checked after adding, so the queue holds at most ten on return; the evicted head
			// task is cancelled with mayInterruptIfRunning set.
			if (pool.size() > THREADS_IN_POOL) {
				AsyncTask<Integer, Integer, String> atask = pool.remove();
				atask.cancel(true);
			}
		}
	}

	public static void addThread(Queue<Thread> pool, Thread t) {

		if (pool == null || t == null) {
			return;
		}

		synchronized (pool) {
			pool.add(t);

			// interrupt only requests a stop; an evicted thread that ignores interrupts keeps
			// running after losing its slot.
			if (pool.size() > THREADS_IN_POOL) {
				Thread itask = pool.remove();
				itask.interrupt();
			}
		}
	}

	public static void removeThread(ArrayList<Thread> pool, Thread t) {

		if (pool == null || t == null) {
			return;
		}

		synchronized (pool) {
			// Removes the first equal element; nothing happens if t is absent.
			pool.remove(t);
		}

	}

	public static void removeThread(Queue<Thread> pool, Thread t) {

		if (pool == null || t == null) {
			return;
		}

		synchronized (pool) {
			pool.remove(t);
		}
	}

	public static void destroyThread(ArrayList<Thread> threadPool) {
		if (threadPool == null) {
			return;
		}

		synchronized (threadPool) {
			for (Thread curr : threadPool) {
				// Returns false once the thread has been stopped (according to
				// the Java documentation)
				if (curr.isAlive()) {
					curr.interrupt();
				}
			}

			// Cleared after interrupting, so references are dropped even for threads still
			// finishing.
			threadPool.clear();
		}

	}

	public static void destroyAsyncTask(Queue<AsyncTask<Integer, Integer, String>> threadPool) {
		if (threadPool == null) {
			return;
		}

		synchronized (threadPool) {
			for (AsyncTask<Integer, Integer, String> curr : threadPool) {

				// Only unfinished tasks are cancelled; finished ones are just cleared.
				if (curr.getStatus() != AsyncTask.Status.FINISHED) {
					curr.cancel(true);
				}
			}

			threadPool.clear();
		}

	}

	public static void destroyThread(Queue<Thread> threadPool) {
		if (threadPool == null) {
			return;
		}

		synchronized (threadPool) {
			for (Thread curr : threadPool) {
				// Returns false once the thread has been stopped (according to
				// the Java documentation)
				if (curr.isAlive()) {
					curr.interrupt();
				}
			}

			threadPool.clear();
		}

	}

	/**
	 * True if any non-null entry is alive. Null entries are skipped, and an empty list gives
	 * false.
	 */
	public static boolean isThreadAlive(ArrayList<Thread> threadPool) {
		boolean isAlive = false;

		if (threadPool == null) {
			return false;
		}

		synchronized (threadPool) {
			for (Thread curr : threadPool) {
				if (curr != null) {
					if (curr.isAlive() == true) {
						isAlive = true;
						break;
					}

				}

			}
		}

		return isAlive;
	}

}
