package com.talnoro.ghviewer.client;

import java.util.LinkedList;

/**
 * Runs NewDataEvents one at a time, in arrival order, on a single background thread.
 */
public class DataUpdateManager {

	private final DataStore m_dataStore;
	private volatile Thread m_updateThread;
	private final UpdateQueue m_updateQueue = new UpdateQueue();

	public DataUpdateManager(DataStore store) {
		m_dataStore = store;
	}

	private DataStore X_getDataStore() {
		return m_dataStore;
	}

	public void start() {
		// Does nothing if a processor thread is already running.
		if (m_updateThread == null) {
			m_updateThread = new QueueProcessor();
			m_updateThread.start();
		}
	}

	public void stop() {
		// The interrupt wakes a thread blocked waiting for an event; queued events are left
		// unprocessed.
		if (m_updateThread != null) {
			// stop asap - no need to wait for queue to empty.
			m_updateThread.interrupt();
			m_updateThread = null;
		}
	}

	public void enqueueUpdate(NewDataEvent event) {
		m_updateQueue.addUpdate(event);
	}

	private class QueueProcessor extends Thread {

		@Override
		public void run() {
			// A processor runs until it is no longer the current one, so one stopped and replaced
			// by a restart ends even if it sees its interrupt late.
			while (m_updateThread == this) {
				try {
					NewDataEvent event = m_updateQueue.getUpdate();
					DataUpdateWorker w = new DataUpdateWorker(event);
					w.process(X_getDataStore());
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	public class UpdateQueue {
		private final LinkedList queue = new LinkedList();

		public void addUpdate(NewDataEvent event) {
			synchronized (queue) {
				queue.addLast(event);
				// notify wakes one waiter, which is enough because only one processor thread takes
				// events.
				queue.notify();
			}
		}

		public NewDataEvent getUpdate()
		throws InterruptedException {
			synchronized (queue) {
				while (queue.isEmpty()) {
					queue.wait();
				}
				return (NewDataEvent) queue.removeFirst();
			}
		}
	}
}
