/*
 * Rewrites a series' stored select statement so that it returns only rows matching rule filter
 * conditions. preProcessFilters first groups the flat condition list by counter. augmentSQLFilters
 * then turns each group into an OR clause, joining the most recent value table and its parent's
 * table when a counter lives there. The extra tables are spliced in before the first "where", and
 * the extra conditions before the first "order".
 */
package com.talnoro.ghviewer;

import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.rules.GHRuleContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public class SQLFilterAugmenter {
	public static String augmentSQLFilters(List<List<GHRuleContext>> filterContext, SubCoreDetail scd) {
		String sql = scd.sqlSelectStmt;
		
		if ((filterContext != null) && (!filterContext.isEmpty())) {
			List<ICounter> mrvCtrs = scd.mrv.getAllCounters();
			MostRecentValue parent = ((scd.parent != null) ? scd.parent.mrv : null);
			List<ICounter> pMRVCtrs = ((parent != null) ? parent.getAllCounters() : null);
			
			// Placeholders mark where join tables and join conditions go. replaceFirst fills each
			// one at most once, so several counters from the same table add the join only once,
			// and any unused placeholders are stripped at the end.
			String table = "%1%2";
			String where = "%1%2%3%4";			
			
			for (List<GHRuleContext> conditions: filterContext) {				
				String sqlClause = "";
								
				for (GHRuleContext rc: conditions) {
					String id = rc.getCounterId();
					String value = rc.getValue();
					String oper = rc.getOperator();
					
					// Each id is looked up first among the series counters (alias A), then among
					// the most recent value counters (B), then among the parent's (C); an id found
					// in none of them is skipped.
					if (Counter.getMatchingCounter(id, scd.getTimeSeries()) != null) {
						sqlClause += " A." + id + decodeSQLOperator(value,oper) + " or";
					} else if (Counter.getMatchingCounter(id, mrvCtrs) != null) {
						table = table.replaceFirst("%1", ", " + scd.mrv.getTableName() + " B");
						where = where.replaceFirst("%1", " and A." + scd.mrv.getTableName() + "_id = B.id");
						sqlClause += " B." + id + decodeSQLOperator(value,oper) + " or";
					} else if ((parent != null) && (Counter.getMatchingCounter(id, pMRVCtrs) != null)) {
						table = table.replaceFirst("%1", ", " + scd.mrv.getTableName() + " B");
						table = table.replaceFirst("%2", ", " + parent.getTableName() + " C");

						where = where.replaceFirst("%1", " and A." + scd.mrv.getTableName() + "_id = B.id");
						where = where.replaceFirst("%3", " and C.id = B." + parent.getTableName() + "_id");
						sqlClause += " C." + id + decodeSQLOperator(value,oper) + " or";	
					}
				}
				
				int len = sqlClause.length();
				
				if (len != 0) {
					// Dropping the last two characters removes the trailing "or": " A.x = '1' or
					// A.y = '2' or" becomes " A.x = '1' or A.y = '2' ", which is then wrapped in
					// parentheses because the group holds two conditions.
					sqlClause = sqlClause.substring(0,len-2);	
				}

				if ((conditions.size() > 1) && (len != 0)) {
					sqlClause = " (" + sqlClause + ") ";
				}				
				
				if (len != 0) {
					where += " and " + sqlClause;
				}
			}
			
			table = table.replaceAll("%1|%2", "");
			where = where.replaceAll("%1|%2|%3|%4", "");
			
			// quoteReplacement keeps any $ or backslash in the added text literal; if the
			// statement has no "where" or no "order", that step leaves it unchanged.
			sql = sql.replaceFirst("where", Matcher.quoteReplacement(table + " where"));
			sql = sql.replaceFirst("order", Matcher.quoteReplacement(where + " order"));
		}
		
		return sql;
	}
	
	protected static String createSQLCondition(List<GHRuleContext> conditions) {
		String sqlClause = "";
		Iterator<GHRuleContext> c = conditions.iterator();
		
		while (c.hasNext()) {
			GHRuleContext rc = c.next();
			String id = rc.getCounterId();
			String value = rc.getValue();
			String oper = rc.getOperator();
			
			// Every condition is prefixed with " or", so the result starts with " or" and is empty
			// for an empty list.
			sqlClause += " or A." + id + decodeSQLOperator(value,oper);
		}
		
		return sqlClause;
	}
	
	/**
	 * Consecutive contexts with the same counter id form one group, and within a group a value
	 * equal to the previously kept one is dropped. For example, (a,1),(a,1),(a,2),(b,1) gives
	 * [[a1,a2],[b1]]; an id that reappears after a different one starts a new group.
	 */
	public static List<List<GHRuleContext>> preProcessFilters(List<GHRuleContext> filterContext) {
		ArrayList<List<GHRuleContext>> filters = new ArrayList<List<GHRuleContext>>();
		ArrayList<GHRuleContext> filtCtr = null;
		String lastCtr = "";
		String lastValue = "";

		Iterator<GHRuleContext> it = filterContext.iterator();
		while (it.hasNext()) {
			GHRuleContext rc = it.next();
			
			if (!rc.getCounterId().equals(lastCtr)) {
				lastCtr = rc.getCounterId();
				
				filtCtr = new ArrayList<GHRuleContext>();
				filters.add(filtCtr);
				
				lastValue = "";
			}
			
			if (!rc.getValue().equals(lastValue)) {
				filtCtr.add(rc);
				lastValue = rc.getValue();
			}
		}
		
		return filters;
	}
	
	protected static String decodeSQLOperator(String value, String operator) {
		// quotes in the value are doubled so it stays inside the SQL string literal
		String escaped = (value == null) ? null : value.replace("'", "''");
		// The ".*" operator becomes a prefix match using like; any other operator becomes
		// equality.
		if (operator.equals(".*")) {
			return " like '" + escaped + "%'";
		}
		else {
			return " = '" + escaped + "'";
		}
	}
}
