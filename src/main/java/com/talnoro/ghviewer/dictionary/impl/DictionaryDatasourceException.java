/*
 * Wraps a datasource creation failure and records whether its cause was a NoClassDefFoundError.
 */
package com.talnoro.ghviewer.dictionary.impl;

public class DictionaryDatasourceException extends Exception {
	private final boolean causeNoClassDefFound;

	public DictionaryDatasourceException(Throwable t, boolean causeNoClassDefFound) {
		super(t);
		this.causeNoClassDefFound = causeNoClassDefFound;
	}

	public boolean isCauseNoClassDefFound() {
		return causeNoClassDefFound;
	}
}
