package com.talnoro.ghviewer.dictionary;

import com.talnoro.ghviewer.api.IDatasourceFactory;
import com.talnoro.ghviewer.dictionary.impl.DictionaryPluginException;

import java.util.Collection;
import java.util.List;

/**
 * <code>IDictionary</code> instances exist in one of two 
 * lifecycle states - 'pre-configuration' and 'post-
 * configuration'. <code>IDictionary</code> instances 
 * in the 'pre-configuration' state can be configured 
 * (for example, using the UI). <code>IDictionary</code>
 * instances in the 'post-configuration' state can be 
 * populated with data (using {@link ISQLHandler}). 
 * To create a <code>IDictionary</code> in the 'pre-
 * configuration' state, use {@link IDictionaryFactory#createDictionaryInstance(com.talnoro.config.Config)}.
 * To create a <code>IDictionary</code> in the 'post-
 * configuration' state, use {@link IDictionaryFactory#createDictionaryInstance(com.talnoro.config.Config, com.talnoro.jdbc.DbConnectionPool)}.
 */
public interface IDictionary {
		
	/**
	 * @return a <code>SQLHandler</code> that can be used 
	 * 			to query the database for real-time time series 
	 * 			and counter availability data
	 */
	public ISQLHandler getSQLHandler();
	
	/**
	 * @return a <code>Collection</code> of all the top-level 
	 * 			subsources that make up this <code>IDictionary</code>
	 */
	public Collection<IDictionarySubsource> getSubsources();

	/**
	 * @return a <code>Collection</code> of all the unique
	 * 			{@link IDictionaryDatasource}s that are contained
	 * 			in this <Code>IDictionary</code>.
	 */
	public Collection<IDictionaryDatasource> getDatasources();

	/**
	 * @param ids the unique names of the subsources to look up
	 * @return a {@link List} of {@link IDictionarySubsource}s that match
	 * 			the given ids
	 */
	public List<IDictionarySubsource> getSubsources(Collection<String> ids);

    /**
     * Resolves the datasource factory for the given id. Throws DictionaryPluginException when it
     * cannot be resolved, rather than returning null.
     */
    public IDatasourceFactory getDatasourceFactory(String id) throws DictionaryPluginException;

}
