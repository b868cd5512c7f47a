/*
 * Wraps a service in a Binder for local binding. Clients call serviceRef.get() and must handle
 * null, which it returns once the service has been collected.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to their clients: a bound activity takes the
 * service instance from serviceRef. The reference is weak, so a client that outlives the service
 * does not keep it alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
