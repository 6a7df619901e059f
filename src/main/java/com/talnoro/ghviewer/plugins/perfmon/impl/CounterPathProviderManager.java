/*
 * Gives callers one shared counter provider.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl;

import com.talnoro.ghviewer.plugins.perfmon.CounterProvider;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.DiscoveryCounterPathProvider;

public final class CounterPathProviderManager {

	private CounterPathProviderManager() {}

	/**
	 * Created once when the class loads, so every getProvider call returns this same instance.
	 */
	private final static CounterProvider m_provider = new DiscoveryCounterPathProvider();

	public static CounterProvider getProvider() {
		return m_provider;
	}
}
