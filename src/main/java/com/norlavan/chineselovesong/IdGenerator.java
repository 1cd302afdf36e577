/*
 * An AtomicInteger starts at a random value below 2^30 and each call adds one, so calls from
 * different threads still get distinct values.
 */
package com.norlavan.chineselovesong;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives another, from a random start, so that two
 * requests never share one PendingIntent, nor one left by an earlier run.
 */
final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger(new Random().nextInt(1 << 30));

	private IdGenerator() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
