/*
 * Signals a failure reported by the native performance counter calls.
 */
package com.talnoro.ghviewer.plugins.perfmon;

@SuppressWarnings("serial")
public final class PerfmonException extends Exception {
	
	public PerfmonException( String msg ) {
		super( msg );
	}
	
}
