/*
 * Holds the service through a weak reference, so the binder never keeps it alive, and get may give
 * null.
 */
package com.norlavan.chineselovesong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service to the components that bind it in this process.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
