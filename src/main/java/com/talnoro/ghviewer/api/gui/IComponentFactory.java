/*
 * Gives GUI code access to a tag data store and a text-component factory.
 */
package com.talnoro.ghviewer.api.gui;

import com.talnoro.tags.TagDataStore;

public interface IComponentFactory
{

	public TagDataStore getStore();
	
	public ITextComponentFactory getTextComponentFactory();
}
