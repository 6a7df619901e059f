/*
 * Creates dictionaries from a single shared plugin repository. Each call fetches a plugin map
 * through the repository's clonePlugins before building a DictionaryImpl, and any
 * DictionaryException raised while building is rethrown as the unchecked
 * DictionaryFactoryException. Only dictionaries built from a configuration alone are added to the
 * instance list.
 */
package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.dictionary.DictionaryException;
import com.talnoro.ghviewer.dictionary.DictionaryFactoryException;
import com.talnoro.ghviewer.dictionary.IDictionary;
import com.talnoro.ghviewer.dictionary.IDictionaryFactory;
import com.talnoro.ghviewer.dictionary.IDictionaryPluginRepository;
import com.talnoro.jdbc.DbConnectionPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DictionaryFactoryImpl implements IDictionaryFactory {

	public static final String UNIQUE_NAME = "dictionary.viewer4";
	
	private final DictionaryPluginRepositoryImpl m_pluginRepo;
	private final List<IDictionary> m_dictionaryInstances;

	public DictionaryFactoryImpl() {
		m_pluginRepo = new DictionaryPluginRepositoryImpl();
		m_dictionaryInstances = new ArrayList<IDictionary>();
	}
	
	private Map<String, Plugin> clonePlugins() throws DictionaryFactoryException {
		return m_pluginRepo.clonePlugins();
	}
	
	public IDictionary createDictionaryInstance(Config config) throws DictionaryFactoryException {
		// Fetched before the try, so a DictionaryFactoryException from clonePlugins propagates
		// unwrapped.
		Map<String, Plugin> clonedPlugins = clonePlugins();

		try {
			DictionaryImpl dictionary = new DictionaryImpl(clonedPlugins, config);
			// Added only after the constructor succeeds, so a failed build leaves the list
			// unchanged.
			m_dictionaryInstances.add(dictionary);
			return dictionary;
		} catch (DictionaryException e) {
			throw new DictionaryFactoryException("Failed to create instance of Viewer4Dictionary", e);
		}
	}
	
	public IDictionary createDictionaryInstance(Config config, DbConnectionPool dbConnectionPool) throws DictionaryFactoryException {
		Map<String, Plugin> clonedPlugins = clonePlugins();
		DictionaryImpl dictionary = null;
		try {
			// This overload does not add the dictionary to m_dictionaryInstances.
			dictionary = new DictionaryImpl(clonedPlugins, config, dbConnectionPool);
		} catch (DictionaryException e) {
			throw new DictionaryFactoryException("Failed to create instance of Viewer4Dictionary", e);
		}			
						
		return dictionary;
	}

	public IDictionaryPluginRepository getPluginRepository() {
		return m_pluginRepo;
	}

}
