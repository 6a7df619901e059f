package com.talnoro.ghviewer.client.dbkeys;

import com.talnoro.ghviewer.SubSourceId;

import java.util.HashMap;

/**
 * Manages registered DBKeyMappers.
 *
 */
public class DBKeyMapperMgr {

	private static HashMap m_keyMappers = new HashMap();
	
	/**
	 * Register a DBKeyMapper
	 * @param mapper
	 */
	public static synchronized void registerKeyMapper(DBKeyMapper mapper) {
		// A mapper with the same key replaces the earlier one.
		m_keyMappers.put(createMapKey(mapper),mapper);
	}
	
	/**
	 * Get a DBKeyMapper for a specific database and datasource combination.
	 * @param dbId
	 * @param ssId
	 * @return
	 */
	public static synchronized DBKeyMapper getKeyMapper(String dbId, SubSourceId ssId) {		
		// Builds the same "databaseId|numericId" key as createMapKey. The two formats must stay
		// identical or lookups miss.
		return (DBKeyMapper)m_keyMappers.get(dbId + "|" + ssId.getSubCoreDetail().numericId);
	}
	
	/*
	 * create a key for mapping 
	 */
	protected static String createMapKey(DBKeyMapper mapper) {
		return mapper.getDatabaseId() + "|" + mapper.getSubSourceId().getSubCoreDetail().numericId;
	}
	
}
