/*
 * Wraps a service object so a client in the same process can get it back through getService after
 * binding.
 */
package com.bellaro.SneezingSounds;

import android.os.Binder;

/**
 * The Binder a service returns from onBind; a client in the same process gets the service itself from it.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
