package com.jalvomex.nadadering.arenaofvalor;

import android.os.Binder;

/**
 * Hands a bound client the service it was made with.
 */
final class ServiceBinder<S> extends Binder {
	private final S service;

	ServiceBinder(S service) {
		this.service = service;
	}

	S getService() {
		return service;
	}
}
