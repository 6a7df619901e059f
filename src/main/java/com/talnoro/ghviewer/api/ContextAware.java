package com.talnoro.ghviewer.api;

/**
 * A class that implement's this interface will be provided with a reference to the context upon which
 * it is created. For instance this could be given the property manager that it resides in.
 * @param <T> the class that the context will be of.
 */
public interface ContextAware<T> {

	/**
	 * Sets the context that this object will operate in.
	 * @param context
	 */
	public void setContext(T context);

}
