/*
 * Thread factory that numbers the threads it makes.
 */
package com.bralevio.rc.core.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each new thread after the pool: "name-1", "name-2"...
 */
public class NobexThreadFactory implements ThreadFactory {
	private String _name;
	/**
	 * Atomic, so threads made at the same moment on several threads still get distinct numbers;
	 * the first is 1.
	 */
	private AtomicInteger _count = new AtomicInteger();

	public NobexThreadFactory(String name) {
		_name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, _name + "-" + _count.incrementAndGet());
	}
}
