/*
 * Runs an OperationQueue whose status listener adds the operations each time a run starts. The
 * test records operation names, threads, progress values and listener callbacks to check order,
 * weighting, threading and cancellation. Operations write to synchronized collections because they
 * run on a worker thread. The listener records whether it is ever called off the main looper.
 */
package com.selverel.mfcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.selverel.libs.thread.OperationQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

@RunWith(RobolectricTestRunner.class)
public class OperationQueueTest {
	final OperationQueue queue = new OperationQueue();
	/**
	 * Synchronized because both the worker's operations and the main-thread listener add to it.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Only the listener writes here, and the tests assert it runs on the main looper.
	 */
	final List<Double> progress = new ArrayList<Double>();
	final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
	/**
	 * Set by any listener callback that runs off the main looper; each test asserts it stays
	 * false.
	 */
	boolean offUiThread = false;

	Runnable op(final String name) {
		return () -> {
			events.add(name);
			threads.add(Thread.currentThread());
		};
	}

	/** Fills the queue when a run starts, as EnhanceActivity does; fill gets the run's number. */
	class Listener implements OperationQueue.OperationStatus {
		final IntConsumer fill;
		/**
		 * Counts runs so that fill can queue different operations on the first run and on later
		 * ones.
		 */
		int runs = 0;

		Listener(IntConsumer fill) {
			this.fill = fill;
		}

		void checkThread() {
			if(Looper.myLooper() != Looper.getMainLooper())
				offUiThread = true;
		}

		public void onStartedRunning(OperationQueue q) {
			checkThread();
			events.add("start");
			fill.accept(++runs);
		}

		public void onProgressChanged(OperationQueue q, double complete) {
			checkThread();
			progress.add(complete);
		}

		public void onFinishedRunning(OperationQueue q, boolean canceled) {
			checkThread();
			events.add("end " + canceled + " size " + q.size() + " running " + q.isRunning());
		}
	}

	@Test
	public void runStartsOnUiThreadRunsOpsInOrderOnOneWorkerAndEndsAtFullProgress() {
		Listener l = new Listener(run -> {
			queue.addOperation(op("a"), 1);
			queue.addOperation(op("b"), 2, true);
			queue.addOperation(op("c"), 1);
		});
		queue.addStatusListener(l);
		// The same listener is added twice, yet the expected events hold one "start" and one end,
		// so a repeated add has no effect.
		queue.addStatusListener(l);

		queue.runInBackground();
		assertTrue(queue.isRunning());
		TestSupport.idleUntil(() -> !queue.isRunning());

		assertEquals(Arrays.asList("start", "a", "b", "c", "end false size 0 running false"), events);
		// Weights 1, 2 and 1 sum to 4, so progress after each op is 1/4, 3/4 and 4/4.
		assertEquals(Arrays.asList(0.25, 0.75, 1.0), progress);
		// All three ops ran on one thread, and the next line shows it is not the main thread.
		assertEquals(1, threads.size());
		assertNotSame(Looper.getMainLooper().getThread(), threads.iterator().next());
		assertFalse(offUiThread);
	}

	@Test
	public void callDuringRunCancelsItSkippingAllButAlwaysRunOpsThenRunsOnceMore() throws Exception {
		final CountDownLatch blocked = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		queue.addStatusListener(new Listener(run -> {
			if(run == 1) {
				// Ops added with true still run when the run is cancelled; their weights are not
				// checked here.
				queue.addOperation(op("lock"), 0.2, true);
				queue.addOperation(() -> {
					events.add("slow");
					blocked.countDown();
					try {
						// Holds the worker until the test releases it, with a 30 s bound so a
						// failed test does not block forever.
						release.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}, 1);
				queue.addOperation(op("skipped"), 1);
				queue.addOperation(op("unlock"), 0.1, true);
			} else
				queue.addOperation(op("second"), 1);
		}));

		queue.runInBackground();
		// Waits until the slow op has started, so the next calls arrive in the middle of the run.
		TestSupport.idleUntil(() -> blocked.getCount() == 0);
		queue.runInBackground();
		// Two calls during one run lead to only one further run in the expected events.
		queue.runInBackground();
		release.countDown();
		TestSupport.idleUntil(() -> !queue.isRunning());

		// The cancelled run skips "skipped" but still runs "unlock", and it ends with canceled
		// true while isRunning already reports the next run. The follow-up run then finishes
		// normally.
		assertEquals(Arrays.asList("start", "lock", "slow", "unlock", "end true size 0 running true",
				"start", "second", "end false size 0 running false"), events);
		assertFalse(offUiThread);
	}
}
