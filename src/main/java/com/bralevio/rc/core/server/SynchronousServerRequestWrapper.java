/*
 * Turns an asynchronous request into a blocking call. call() registers as a listener, starts the
 * request with post() or send(), then waits on a condition until the request reaches DONE or the
 * wait time passes (30 s by default). It returns the request only when the result was RESPONSE;
 * after an error, exception, timeout or interrupt it returns null.
 */
package com.bralevio.rc.core.server;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SynchronousServerRequestWrapper implements Callable<ServerRequest>, ServerRequest.ChangeListener {

	private static final long DEFAULT_WAIT_TIME = 30000;
	private long waitTimeMillis;

	private boolean succeeded;
	private Lock answerLock = new ReentrantLock();
	private Condition answerCond = answerLock.newCondition();

	private ServerRequest request;
	private boolean doPost;

	public SynchronousServerRequestWrapper(ServerRequest request, boolean doPost, long waitTimeMillis) {
		this.request = request;
		this.doPost = doPost;
		this.waitTimeMillis = waitTimeMillis;
	}

	public SynchronousServerRequestWrapper(ServerRequest request, boolean doPost) {
		this(request, doPost, DEFAULT_WAIT_TIME);
	}

	@Override
	public ServerRequest call() {
		ServerRequest request = null;
		this.request.addChangeListener(this);

		// The lock is taken before the request starts, so the listener's signal blocks until await
		// has released the lock and cannot be lost.
		answerLock.lock();
		try {
			if(doPost) {
				this.request.post();
			} else {
				this.request.send();
			}

			if(answerCond.await(waitTimeMillis, TimeUnit.MILLISECONDS)) {
				if(succeeded) {
					request = this.request;
				}
			} else {
				// timed out
			}
		} catch (InterruptedException e) {
			// the thread was interrupted
		} finally {
			answerLock.unlock();
		}
		return request;
	}

	@Override
	public void onRequestPhaseChange(ServerRequest request) {
		if(request.getPhase() == ServerRequest.Phase.DONE) {
			answerLock.lock();
			try {
				succeeded = request.getResult() == ServerRequest.Result.RESPONSE;
				answerCond.signal();
			} finally {
				answerLock.unlock();
			}
		}
	}
}
