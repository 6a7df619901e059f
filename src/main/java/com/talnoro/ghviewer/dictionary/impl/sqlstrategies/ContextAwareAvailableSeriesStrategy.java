/*
 * Lists available series from the LOGMEASUREMENT tables, where each mrv row stores up to
 * maxAttributes attribute id/value pairs instead of one column per index counter. getSQL selects
 * every mrv row with at least one attribute id among the index counters' user objects, together
 * with its data row count and time range. processResultSet maps each returned attribute id back to
 * its counter and builds one Series1D per row inside a Series2D.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.impl.DictionaryCounterImpl;
import com.talnoro.ghviewer.dictionary.series.Series;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ContextAwareAvailableSeriesStrategy extends AbstractSQLStrategy<Series2D> {

	private final IDictionarySubsource subsource;
	
	private final List<IDictionaryCounter> indexCounters;
	private final long testId;
	/**
	 * Number of ATTR_ID/ATTR_VAL column pairs addressed by both methods; the select, where and
	 * group by lists and the result column positions all depend on it.
	 */
	private final int maxAttributes;
	
	public ContextAwareAvailableSeriesStrategy(int maxAttributes, IDictionarySubsource dictionarySubsource, 
			List<IDictionaryCounter> indexCounters, long testId)
	{
		this.subsource = dictionarySubsource;
		this.indexCounters = indexCounters;
		this.testId = testId;
		this.maxAttributes = maxAttributes;
	}
	
	@Override
	public String getSQL() {
		
		StringBuilder inString = new StringBuilder();
		inString.append("(");
		// Only DictionaryCounterImpl counters contribute an id. If none does, inString holds just
		// the opening parenthesis, and the delete below gets a negative start and throws
		// StringIndexOutOfBoundsException.
		for (IDictionaryCounter counter : indexCounters) {
			if (counter instanceof DictionaryCounterImpl) {
				Object id = ((DictionaryCounterImpl)counter).getUserObject();
				inString.append(id).append(", ");
			}
		}
		inString.delete(inString.length() - 2, inString.length());
		inString.append(")");
		StringBuilder query = new StringBuilder("select ");
		for (int i=1; i <= maxAttributes; i++){
			if (i!=1){
				query.append(",");
			}
			query.append(String.format("B.ATTR_ID_%d, B.ATTR_VAL_%d", i,i));
		}
		query.append(",B.ID, count(A.TIME),MIN(A.TIME), MAX(A.TIME) from LOGMEASUREMENT_MRV B, LOGMEASUREMENT_TS A where (");
		for (int i=1; i <= maxAttributes; i++){
			if (i!=1){
				query.append(" or ");
			}
			// String.format turns %%%%IN_STRING%%%% into %%IN_STRING%%, which the loop below
			// replaces. For example, with maxAttributes 2 and ids 5 and 7, the clause becomes
			// (B.ATTR_ID_1 in (5, 7) or B.ATTR_ID_2 in (5, 7)).
			query.append(String.format("B.ATTR_ID_%d in %%%%IN_STRING%%%%",i));
		}
		query.append(") and A.LOGMEASUREMENT_MRV_ID = B.ID ");
		
		if (testId != -1){
			query.append(" and A.execution_id = ? ");
		}
		query.append(" group by B.ID, ");
		for (int i=1; i <= maxAttributes; i++){
			if (i!=1){
				query.append(",");
			}
			query.append(String.format("B.ATTR_ID_%d, B.ATTR_VAL_%d",i,i));
		}
		
		int index = query.indexOf("%%IN_STRING%%");
		int index2;
		while (index > -1){
			// 13 is the length of %%IN_STRING%%; the next search resumes from where the old
			// placeholder ended.
			index2 = index +13;
			query.replace(index, index2, inString.toString());
			index = query.indexOf("%%IN_STRING%%",index2);
		}
		
		return query.toString();
	}

	@Override
	public Series2D processResultSet(ResultSet results) throws SQLException {
	
		Series2D summary = new Series2D(subsource, -1, testId);
        // Now we need to process the result set and populate
        // the summary object
        while (results.next()) {
            Series1D series = new Series1D();
            
            int position = 1;
            // Columns come in id/value pairs, so the fixed columns start at 2 * maxAttributes + 1.
            // With maxAttributes 3, the mrv id is column 7 and the count, minimum time and maximum
            // time are columns 8 to 10.
            for (int i = 0; i < maxAttributes; i++){
            	Object id = results.getObject(position++);
            	String value = results.getString(position++);
            	
            	// Matching uses equals, so a user object matches only if it has the same Java type
            	// as the object the driver returns for the id column. An attribute whose id
            	// matches no counter adds nothing. Every counter is cast here, so a counter that
            	// is not a DictionaryCounterImpl throws ClassCastException.
            	for (IDictionaryCounter counter : indexCounters) {
            		if (((DictionaryCounterImpl)counter).getUserObject().equals(id)){
            			series.add(new Series(counter, value, counter.getSubsource() != subsource));
            			break;
            		}
            	}
            }
            long mrvId = results.getLong(position++);
            long dataCount = results.getLong(position++);
            long startTime = results.getLong(position++);
            long endTime = results.getLong(position++);
            series.initialise(mrvId, dataCount, startTime, endTime);
            summary.add(series);
        }

        return summary;
	}

}
