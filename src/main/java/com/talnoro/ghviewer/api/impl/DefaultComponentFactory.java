/*
 * Holds a tag data store and a text-component factory given at construction and returns them
 * unchanged; neither reference can be replaced later.
 */
package com.talnoro.ghviewer.api.impl;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.api.gui.ITextComponentFactory;
import com.talnoro.tags.TagDataStore;

public class DefaultComponentFactory implements IComponentFactory
{

	private final ITextComponentFactory m_textFactory;
	private final TagDataStore m_store;
	
	/**
	 * Both arguments are stored as given, with no null check.
	 */
	public DefaultComponentFactory(final TagDataStore store, final ITextComponentFactory textFactory)
	{
		m_store = store;
		m_textFactory = textFactory;
	}

	@Override
	public TagDataStore getStore()
	{
		return m_store;
	}

	@Override
	public ITextComponentFactory getTextComponentFactory()
	{
	
		return m_textFactory;
	}

}
