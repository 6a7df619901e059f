package com.talnoro.ghviewer.client.dbkeys;

import com.talnoro.ghviewer.MostRecentValue;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.utils.SQLUtils;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbPreparedStatementPool;
import com.talnoro.jdbc.IDbConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps indexed IDs to the corresponding values in DB tables.
 * There will be one mapper for each datasource->[parentdatasource] combination.  
 *
 */
public class DBKeyMapper {
	
	private static final Logger LOG = Logger.getLogger("ghviewer.client.dbkeys");
	private final SubSourceId m_ssId;
	
	private final DbPreparedStatementPool m_dbPool;
	private List m_keyCounters;
	private List m_allKeyCounters;
	private HashMap m_keys;

	private String m_sql;
	
	private DBKeyMapper m_parentMapper;
	
	private final StringBuffer m_scratch = new StringBuffer(40);
	
	/**
	 * Constructor
	 * @param ssId
	 * @param dbPool
	 */
	public DBKeyMapper(SubSourceId ssId, IDbConnectionPool dbPool) {
		
		m_ssId = ssId;
		m_dbPool = new DbPreparedStatementPool((DbConnectionPool)dbPool);
		
		initialise();
	}	

	/**
	 * Get the SubSourceID for this instance
	 * @return
	 */
	public SubSourceId getSubSourceId() {
		return m_ssId;
	}

	/**
	 * Get a key counter for this datasource or optionally a parent datasource. 
	 * @param counterId
	 * @return
	 */
	public DBKeyCounter getKeyCounter(String counterId) {
		
		DBKeyCounter keyCtr = null;
		int idx = 0;
		
		// Check parent first for search value  
		if ( m_parentMapper != null ) {
			// A counter id found anywhere in the parent chain wins over the same id here. The
			// result is null if no mapper in the chain has it.
			keyCtr = m_parentMapper.getKeyCounter(counterId);
		}
		
		if ( keyCtr == null ) {
			// not found above so search here.
			for ( Iterator it = m_keyCounters.iterator(); it.hasNext(); ) {
				if ( ((ICounter)it.next()).getId().equals(counterId) ) {
					// The index is the counter's position in this mapper's key values. The loop
					// does not stop, so with duplicate ids the last match is used.
					keyCtr = new DBKeyCounter(this,idx);
				}
				idx++;
			}			
			return keyCtr;				
		} else {
			return keyCtr;
		}
		
	}
	
	/**
	 * Get a list of key counters for this datasource.
	 * @return
	 */
	public List getKeyCounters() {
		return Collections.unmodifiableList(m_keyCounters);
	}

	/**
	 * Get the number of key counters for this datasource.
	 * @return
	 */
	public int getKeyCount() {
		return m_keyCounters.size();
	}
	
	public DBKeyMapper getParentMapper() {
		return m_parentMapper;
	}
	
	public String getDatabaseId() {
		return m_dbPool.getDbConnectionPool().getDatabaseId();
	}
	
	/*
	 * Initialise by collecting the key counters and any parent associations for this SubSourceId.
	 */
	protected void initialise() {

		LOG.log(Level.FINE, "Initialising DBKeyMapper for: " + m_ssId.getId() );
				
		m_keys = new HashMap();
    	MostRecentValue mrv = m_ssId.getSubCoreDetail().mrv;
    	MostRecentValue parentMRV = mrv.getParentMRV();
    	
		m_keyCounters = mrv.getIndexCounters();
		m_allKeyCounters = new ArrayList();
		m_allKeyCounters.addAll(m_keyCounters);
		
		// compose SQL
		m_sql = (parentMRV != null)? "select %1, " + parentMRV.getTableName() + "_id from %2 where id = ?" : "select %1, '-1' from %2 where id = ?";		
		m_sql = m_sql.replaceFirst("%2", mrv.getTableName());
		String cols = SQLUtils.createColumnList(m_keyCounters,"");
		// Drops the last two characters of the column list, the separator left after the final
		// column.
		m_sql = m_sql.replaceFirst("%1", cols.substring(0,cols.length()-2));
		
		// determine if parent mapping is being used and create parent mapper
		if ( parentMRV != null ) {
			SubSourceId ssId = new SubSourceId(parentMRV.getSubCoreDetail());
			// Parent mappers are shared through DBKeyMapperMgr by database and parent datasource.
			// One is built and registered only when none exists, and building it initialises its
			// own parent in turn.
			m_parentMapper = DBKeyMapperMgr.getKeyMapper(getDatabaseId(), ssId);
			if ( m_parentMapper == null ) {
				m_parentMapper = new DBKeyMapper(ssId,m_dbPool.getDbConnectionPool());
				DBKeyMapperMgr.registerKeyMapper(m_parentMapper);
			}
			
			// The parent's counters are added, followed by those of its parents.
			m_allKeyCounters.addAll(m_parentMapper.m_allKeyCounters);
		}	
		
		LOG.log(Level.FINE,"Using keyCounters: " + m_allKeyCounters );
			
	}
	
	/**
	 * Get an array of DBKey objects for the given index. 
	 * This calls getDBKey on the parent mapper if there is one, returning the resultant DBKeys
	 * as part of the array.
	 * @param idx database index of the MRV for this datasource.
	 * @return
	 * @throws SQLError
	 */
	public synchronized DBKey[] getDBKey(long idx) throws SQLError {
		List keys = new ArrayList();
		getDBKey(idx,keys);
		return (DBKey[])keys.toArray(new DBKey[0]);
	}

	/**
	 * Get a concatenated string list of DB keys.
	 * @param idx
	 * @return
	 * @throws SQLError
	 */
	public synchronized String getStringDBKey(long idx) throws SQLError {
		DBKey[] keys = getDBKey(idx);
		String[] keyVals;
		ICounter keyCtr;
		int k = 0;
		// m_scratch is shared between calls, which is why these methods are synchronized.
		m_scratch.delete(0, m_scratch.length());
		for ( int i = 0; i < keys.length; i++ ) {
			if  ( keys[i] == null ) continue;
			keyVals = keys[i].getKeyValues();			
			for ( int j = 0; j < keyVals.length; j++ ) {
				// m_allKeyCounters lists this mapper's counters, then the parent chain's, in the
				// same order getDBKey fills the key list, so k walks both in step. Null keys are
				// skipped without advancing k.
				keyCtr = (ICounter)m_allKeyCounters.get(k++);
				m_scratch.append(keyCtr.getId() + ": ");
				m_scratch.append(keyVals[j] + ", ");
			}
		}
		int len = m_scratch.length();
		if ( len != 0 ) {
			// Removes the trailing ", ", so two keys give "a: x, b: y". With no keys the result is
			// empty.
			m_scratch.delete(len-2, len);
		}
		return m_scratch.toString();
	}

	/*
	 * Get the DBKey for the given index, also checking the parent mapper if there is one,
	 * adding the resulting DBKey object(s) to the specified list.
	 */
	protected void getDBKey(long idx, List keys) throws SQLError {

		Long i = Long.valueOf(idx);
		
		// Keys are cached by index and never evicted. A cache hit still walks the parent chain,
		// using the FK stored in the key.
		DBKey k = (DBKey)m_keys.get(i);
		if ( k != null ) {
			keys.add(k);
			if ( m_parentMapper != null ) {
				m_parentMapper.getDBKey(k.getMRVFK(), keys);
			}
		} else {
			try {
				// loadKeyValue returns null when no row matches. Without a parent the null is
				// added to the list. With a parent, reading its FK throws and is reported as
				// SQLError. A cached null reads as a miss, so the query runs again next time.
				k = loadKeyValue(idx);
				m_keys.put(i,k);
				keys.add(k);
				if ( m_parentMapper != null ) {
					m_parentMapper.getDBKey(k.getMRVFK(), keys);					
				}				
			} catch ( Exception e ) {
				LOG.log(Level.SEVERE, "Failed to get DB key for index: " + idx, e );
				throw new SQLError("Failed to get DB key!",e);
			}		
		}

	}

	/*
	 * Get the key values for the given MRV ID
	 */
	protected DBKey loadKeyValue(long idx) throws Exception {
	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			
			stmt = m_dbPool.prepareStatement(m_sql);
			stmt.setLong(1,idx);
			rs = stmt.executeQuery();
			// Only the first matching row is read.
			if ( rs.next() ) {
				String[] keyValues = new String[m_keyCounters.size()];
				for ( int i = 0; i < keyValues.length; i++ ) {
					keyValues[i] = rs.getString(i + 1);
				}
				return new DBKey(this,idx,rs.getLong(keyValues.length + 1),keyValues);				
			}
		} finally {
			if ( rs != null ) rs.close();
			if ( stmt != null ) m_dbPool.releaseStatement(stmt);
		}
		
		return null;
	}

	public String toString() {
		return m_ssId.getDisplayId() + " " + m_allKeyCounters;
	}
	
	/**
	 * Simple class that allows lookups for DBKey counter values.
	 */
	public static class DBKeyCounter {
		
		DBKeyMapper mapper;
		int counterIdx;
		
		public DBKeyCounter(DBKeyMapper mapper, int counterIdx) {
			this.mapper = mapper;
			this.counterIdx = counterIdx;
		}
		
		public String getCounterValue(DBKey[] keyValues) {
			for ( int i = 0; i < keyValues.length; i++ ) {
				// Finds the key produced by this counter's mapper by identity. Returns null when
				// the array has none from that mapper.
				if ( keyValues[i] != null && keyValues[i].getKeyMapper() == mapper ) {
					return keyValues[i].getKeyValues()[counterIdx];
				}
			}
			return null;
		}
		
		public String toString() {
			return "Idx: " + counterIdx;
		}
		
	}
		
	
}
