/*
 * Polls a condition while advancing Robolectric's main looper in 20 ms steps, sleeping 20 ms of
 * real time between polls. Returns whether the condition held before the timeout.
 */
package com.iflytek.xiri.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while real threads (network, TV stand-in) work, until a condition holds.
 * The looper's clock moves on with the real one, so delayed messages come due as on a phone.
 */
public final class Wait {
	private Wait() {
	}

	public static boolean until(long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			// Checked after the condition, so a timeout of 0 still polls once.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
