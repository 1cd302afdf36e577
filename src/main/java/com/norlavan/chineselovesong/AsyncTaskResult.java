/*
 * Wraps an untyped value, so callers cast getValue() to the type their task produces.
 */
package com.norlavan.chineselovesong;

/**
 * The value a background task produced.
 */
public class AsyncTaskResult {
	private final Object value;

	AsyncTaskResult(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
