package com.selverel.libs.thread;

import com.selverel.libs.utils.ThreadUtils;

import java.util.ArrayList;

/**
 * Runs the queued operations in order on one worker thread and reports to its listeners on the
 * UI thread. A runInBackground during a run cancels it (only always-run operations still run)
 * and starts a new run once it has ended.
 */
public class OperationQueue {
	public interface OperationStatus {
		void onStartedRunning(OperationQueue queue);
		void onProgressChanged(OperationQueue queue, double complete);
		void onFinishedRunning(OperationQueue queue, boolean canceled);
	}

	static class Operation {
		Runnable runnable;
		double weight;
		boolean alwaysRun;
	}

	class Run extends Thread {
		ArrayList<Operation> ops;
		volatile boolean canceled = false;

		Run(ArrayList<Operation> ops) {
			super("OperationQueue");
			this.ops = ops;
		}

		public void run() {
			double total = 0;
			for(Operation op : ops)
				total += op.weight;
			double done = 0;
			for(Operation op : ops) {
				if(canceled && !op.alwaysRun)
					continue;
				op.runnable.run();
				done += op.weight;
				final double complete = done / total;
				ThreadUtils.getMainHandler().post(new Runnable() { public void run() {
					for(OperationStatus l : listeners())
						l.onProgressChanged(OperationQueue.this, complete);
				}});
			}
			ThreadUtils.getMainHandler().post(new Runnable() { public void run() {
				finished(Run.this);
			}});
		}
	}

	ArrayList<Operation> queued = new ArrayList<Operation>();
	ArrayList<OperationStatus> listeners = new ArrayList<OperationStatus>();
	Run current;
	boolean restart = false;
	/** Set by a runInBackground made while the coming run's start is still posted. */
	boolean startCanceled = false;
	boolean running = false;

	public void addOperation(Runnable runnable, double weight) {
		addOperation(runnable, weight, false);
	}

	/** alwaysRun operations run even in a cancelled run. */
	public synchronized void addOperation(Runnable runnable, double weight, boolean alwaysRun) {
		Operation op = new Operation();
		op.runnable = runnable;
		op.weight = weight;
		op.alwaysRun = alwaysRun;
		queued.add(op);
	}

	/** The operations queued for the coming run. */
	public synchronized int size() {
		return queued.size();
	}

	public synchronized void addStatusListener(OperationStatus listener) {
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	synchronized ArrayList<OperationStatus> listeners() {
		return new ArrayList<OperationStatus>(listeners);
	}

	/** True from runInBackground until the last run has ended, a pending restart included. */
	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * Called on the UI thread. The run starts in a post to it, so the caller's own work is done
	 * before its listeners fill the queue.
	 */
	public void runInBackground() {
		synchronized(this) {
			if(running) {
				if(current != null)
					current.canceled = true;
				else
					startCanceled = true;
				restart = true;
				return;
			}
			running = true;
		}
		postStart();
	}

	void postStart() {
		ThreadUtils.getMainHandler().post(new Runnable() { public void run() {
			for(OperationStatus l : listeners())
				l.onStartedRunning(OperationQueue.this);
			synchronized(OperationQueue.this) {
				current = new Run(queued);
				current.canceled = startCanceled;
				startCanceled = false;
				queued = new ArrayList<Operation>();
				current.start();
			}
		}});
	}

	void finished(Run run) {
		boolean again;
		synchronized(this) {
			current = null;
			again = restart;
			restart = false;
			running = again;
		}
		for(OperationStatus l : listeners())
			l.onFinishedRunning(this, run.canceled);
		if(again)
			postStart();
	}
}
