/*
 * Callbacks that receive an AsyncTaskResult on success or an AsyncTaskError on failure.
 */
package com.norlavan.chineselovesong;

/**
 * Receives the outcome of a background task.
 */
public interface AsyncTaskListener {
	void onSuccess(AsyncTaskResult result);

	void onFailure(AsyncTaskError error);
}
