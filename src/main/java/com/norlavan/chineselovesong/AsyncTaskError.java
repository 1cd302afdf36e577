/*
 * Holds the exception that ended a background task, as handed to AsyncTaskListener.onFailure.
 */
package com.norlavan.chineselovesong;

/**
 * Why a background task failed.
 */
public class AsyncTaskError {
	final Exception exception;

	AsyncTaskError(Exception exception) {
		this.exception = exception;
	}
}
