/*
 * Holds the query-building step that the subsource SQL strategies share. It fills three
 * caller-supplied buffers with the select keys, the from list and the join conditions, which the
 * subclasses splice into their query templates. The aliases are A for the subsource data table, B
 * for its mrv table and C for the parent's mrv table.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLStrategy;

import java.util.Collection;
import java.util.List;

public abstract class AbstractSQLStrategy<T> implements SQLStrategy<T> {

	/**
	 * Appends the parent's index counters before the subsource's own, both to the select keys and
	 * to indexCtrs, so the list order matches the result column order. When no index counter
	 * exists and the buffer is empty, the delete of the trailing separator gets a negative start
	 * and throws StringIndexOutOfBoundsException.
	 */
	protected void getQueryParts(IDictionarySubsource subsource, StringBuffer mrvBuffer, StringBuffer tableNamesBuffer, StringBuffer tableJoinsBuffer, List<IDictionaryCounter> indexCtrs) {

	    IDictionarySubsource parentSS = subsource.getParent();
	    if (parentSS != null) {
	        Collection<IDictionaryCounter> parentIndexes = parentSS.getIndexCounters();
	        for (IDictionaryCounter ctr : parentIndexes) {
	            mrvBuffer.append("C." + ctr.getUniqueName() + ", ");
	            indexCtrs.add(ctr);
	        }
	    }
	    Collection<IDictionaryCounter> mrvIndexes = subsource.getIndexCounters();
	    for (IDictionaryCounter ctr : mrvIndexes) {
	        mrvBuffer.append("B." + ctr.getUniqueName() + ", ");
	        indexCtrs.add(ctr);
	    }
	    mrvBuffer.delete(mrvBuffer.length() - 2, mrvBuffer.length());

	    if (parentSS != null) {
	        // we have the parent subsource so put that mrv table in the from clause
	        tableNamesBuffer.append(parentSS.getSubCoreDetail().mrv.getTableName() + " C, ");
	    }

	    tableNamesBuffer.append(subsource.getSubCoreDetail().mrv.getTableName() + " B, " + subsource.getSubCoreDetail().tableName + " A");

	    tableJoinsBuffer.append("A." + subsource.getSubCoreDetail().mrv.getTableName() + "_id = B.id");
	    if (parentSS != null) {
	        // The child mrv table refers to its parent through the <parent table>_id column, as
	        // DBSchemaMgr creates it (GH Tester's tester_perf_mrv included).
	        tableJoinsBuffer.append(" and B." + parentSS.getSubCoreDetail().mrv.getTableName() + "_id = C.id");
	    }
	}

}
