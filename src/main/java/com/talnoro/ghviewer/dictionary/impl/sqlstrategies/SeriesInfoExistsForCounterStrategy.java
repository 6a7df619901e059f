/*
 * Checks whether any measurement record exists for a counter within the given test runs under
 * every fixed attribute value of the series info. getSQL nests a subquery that finds
 * LOGMEASUREMENT_TS rows of those runs holding the counter id in any of eight counter slots. It
 * keeps the LOGMEASUREMENT_MRV rows with those ids and adds one condition per series entry.
 * processResultSet answers true as soon as one row comes back.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.SQLStrategy;
import com.talnoro.ghviewer.dictionary.series.Series;
import com.talnoro.ghviewer.dictionary.series.Series1D;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SeriesInfoExistsForCounterStrategy  implements SQLStrategy<Boolean>  {
	
	private final Series1D m_seriesInfo;
	private final IDictionaryCounter m_counter;
	private final List<Long> m_testRunIds;
	
	public SeriesInfoExistsForCounterStrategy( Series1D seriesInfo , IDictionaryCounter counter, List<Long> testRunIds){
		 m_seriesInfo = seriesInfo;
		 m_counter = counter;
		 m_testRunIds = testRunIds;
	}

	@Override
	public String getSQL() throws SQLHandlerException {
		Integer counterId = null;
		// The counter's unique name must be an integer id; a non-numeric name becomes an
		// SQLHandlerException.
		try {
			counterId = Integer.parseInt(m_counter.getUniqueName());
		} catch (NumberFormatException e){
			throw new SQLHandlerException("Failed to Retrieve ID from Counter " + m_counter.getFriendlyName());
		}

		List<Series> attributesAndValues = new ArrayList<Series>(m_seriesInfo.getSeries());
		StringBuilder sql = new StringBuilder("select distinct B.ID from LOGMEASUREMENT_MRV B where B.ID in ");
				
		
		StringBuilder inString = new StringBuilder("(");
		for ( Long id : m_testRunIds ){
			inString.append(id + ", ");
		}
		// Removes the trailing ', ', so ids 4 and 7 give '(4, 7) '. The id list must not be empty,
		// since the delete start would then be negative.
		inString.delete( inString.length() - 2, inString.length() );
		inString.append(") ");

		StringBuilder timeSeriesSelect = new StringBuilder("select distinct A.ID from LOGMEASUREMENT_TS A where A.execution_id in %%IN_STRING%% and "
				+ "( A.CTR_ID_1 = %%CTR_ID%% or A.CTR_ID_2 = %%CTR_ID%% or A.CTR_ID_3 = %%CTR_ID%% or A.CTR_ID_4 = %%CTR_ID%% or A.CTR_ID_5 = %%CTR_ID%% or A.CTR_ID_6 = %%CTR_ID%% or A.CTR_ID_7 = %%CTR_ID%% or A.CTR_ID_8 = %%CTR_ID%% ) "
				);
		int index = -1;
		int index2 = 0;
		
		// Replaces all eight %%CTR_ID%% markers. 10 is the marker length, and each search resumes
		// just after the replaced span.
		for(   index = timeSeriesSelect.indexOf("%%CTR_ID%%", index2 ); index > 0; index = timeSeriesSelect.indexOf("%%CTR_ID%%", index2 )){
			index2 = index + 10;
			timeSeriesSelect.replace(index, index2, counterId.toString());
		}
		
		index = timeSeriesSelect.indexOf("%%IN_STRING%%");
		// 13 is the length of %%IN_STRING%%.
		timeSeriesSelect.replace( index, index+13, inString.toString() );
		

		sql.append("(");
		sql.append( timeSeriesSelect.toString() );
		sql.append(")");
		
		
		
		
		StringBuilder attributeCompare = new StringBuilder();
		
		// Each series entry adds its own 'and' clause, so every attribute must match. One entry
		// may match any of the five attribute slots, with the slot's id looked up by name in
		// COUNTER_DETAILS.
		for(Series keyValue : attributesAndValues){
			// quotes are doubled as both values end up inside SQL string literals
			String attributeName = keyValue.getCounter().getUniqueName().replace("'", "''");
			String value = keyValue.getFixedValue().toString().replace("'", "''");
			
			StringBuilder tmpSQL = new StringBuilder("and ");
			
			
			
			tmpSQL.append("( (B.ATTR_ID_1 in (select C.ID from COUNTER_DETAILS C WHERE C.NAME='%%ATTRIB_ID%%') and B.ATTR_VAL_1 = '%%ATTRIB_VALUE%%' ) " +
					"or (B.ATTR_ID_2 in (select C.ID from COUNTER_DETAILS C WHERE C.NAME='%%ATTRIB_ID%%') and B.ATTR_VAL_2 = '%%ATTRIB_VALUE%%' ) " +
					"or (B.ATTR_ID_3 in (select C.ID from COUNTER_DETAILS C WHERE C.NAME='%%ATTRIB_ID%%') and B.ATTR_VAL_3 = '%%ATTRIB_VALUE%%' ) " +
					"or (B.ATTR_ID_4 in (select C.ID from COUNTER_DETAILS C WHERE C.NAME='%%ATTRIB_ID%%') and B.ATTR_VAL_4 = '%%ATTRIB_VALUE%%' ) " +
					"or (B.ATTR_ID_5 in (select C.ID from COUNTER_DETAILS C WHERE C.NAME='%%ATTRIB_ID%%') and B.ATTR_VAL_5 = '%%ATTRIB_VALUE%%' )) " );
			
			 index = -1;
			 index2 = 0;
			
			// 13 and 16 are the lengths of the %%ATTRIB_ID%% and %%ATTRIB_VALUE%% markers.
			for(   index = tmpSQL.indexOf("%%ATTRIB_ID%%", index2 ); index > 0; index = tmpSQL.indexOf("%%ATTRIB_ID%%", index2  ) ){
				index2 = index +13 ;
				tmpSQL.replace(index, index2, attributeName);
			}
			index = -1;
			tmpSQL.indexOf("%%ATTRIB_VALUE%%", index2);
			index2 = 0;
			
			for(   index = tmpSQL.indexOf("%%ATTRIB_VALUE%%", index2 ); index > 0; index = tmpSQL.indexOf("%%ATTRIB_VALUE%%", index2  ) ){
				index2 = index +16 ;
				tmpSQL.replace(index, index2, value);
			}
			
			
			
			attributeCompare.append(tmpSQL);
		}
		
		sql.append(attributeCompare.toString());
		
		return sql.toString();
	}

	@Override
	public Boolean processResultSet(ResultSet results) throws SQLException {
		// Only whether a first row exists is checked; its content is never read.
		if (results.next()){
			return true;
		}
		return false;
	}

}
