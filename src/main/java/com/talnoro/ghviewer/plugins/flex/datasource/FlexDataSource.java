/*
 * Stores and reads back generic flex metric data for one flex type, as a base for datasources that
 * supply the relevance test and the writer. Raw data the subclass marks relevant is handed to its
 * FlexOnDataWriter inside a database callback, and everything else goes to the superclass
 * unchanged. For reading, each Method of the flex type becomes a dictionary counter carrying that
 * Method, and each Row of a Method becomes a one-series Series1D carrying that Row. getSeriesData
 * then uses the Row's key to pull timed values, so counters and series passed back in must carry
 * these user objects or the casts fail.
 */
package com.talnoro.ghviewer.plugins.flex.datasource;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.api.AbstractDatasource;
import com.talnoro.ghviewer.api.DatasourceSchemaException;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.IDatasourceRaw;
import com.talnoro.ghviewer.api.IDatasourceSchema;
import com.talnoro.ghviewer.api.WithConnection;
import com.talnoro.ghviewer.dictionary.ICounterProvider;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.impl.DictionaryCounterImpl;
import com.talnoro.ghviewer.dictionary.series.PointDouble;
import com.talnoro.ghviewer.dictionary.series.Series;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.flex.dao.Method;
import com.talnoro.ghviewer.plugins.flex.dao.Row;
import com.talnoro.ghviewer.plugins.flex.dao.Type;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Flex specific implementation
 */
public abstract class FlexDataSource extends AbstractDatasource implements ICounterProvider
{
	/**
	 * Flex type name, used both to look up the type's Methods and, lowercased, as the id and
	 * description of every counter.
	 */
	private final String m_flexType;
	private final String m_rootSubSourceId;
	private final String m_friendlyName;

	/**
	 * The last two values are used only to build the schema in createSchema.
	 */
	public FlexDataSource(String flexType, String rootSubSourceId, String friendlyName)
	{
		m_flexType = flexType;
		m_rootSubSourceId = rootSubSourceId;
		m_friendlyName = friendlyName;
	}

	/**
	 * @param o
	 *            data from external source, i.e. an event
	 * @return <code>true</code> if the datasource can handle the data and flush
	 *         it to the database
	 */
	protected abstract boolean relevantData(IDatasourceRaw o);

	protected abstract FlexOnDataWriter getFlexOnDataWriter();

	/**
	 * Final, so subclasses change writing only through relevantData and getFlexOnDataWriter; the
	 * writer runs only when the superclass invokes the callback with a connection and instance id.
	 */
	@Override
	public final void onData(final IDatasourceRaw raw)
	{
		if(relevantData(raw))
		{
			super.onData(new WithConnection()
			{
				@Override
				public void call(Connection connection, Long ghviewerInstance) throws Exception
				{
					// The writer is fetched when the callback runs, and any exception it throws
					// propagates out of call to the superclass.
					getFlexOnDataWriter().write(raw, connection, ghviewerInstance);
				}
			});
		}
		else
		{
			super.onData(raw);
		}
	}

	@Override
	public final boolean isSchemaManaged()
	{
		return false;
	}

	@Override
	public final IDatasourceSchema createSchema() throws ConfigException
	{
		try
		{
			// A DatasourceSchemaException is rethrown as ConfigException with the original as its
			// cause.
			return getDatasourceSchemaFactory().createDatasourceSchema(
					m_rootSubSourceId, m_friendlyName, 
					GHMessages.FlexDataSource_specifiedInSchema);
		}
		catch (DatasourceSchemaException e)
		{
			throw new ConfigException("Failed to create Datasource schema", e);
		}
	}

	/**
	 * Returns one counter per Method of this flex type, named by the Method's data; on an
	 * SQLException the failure is logged at INFO and the counters gathered so far, possibly none,
	 * are returned instead of an error.
	 */
	@Override
	public final Collection<IDictionaryCounter> getCounters(IDictionarySubsource subsource, Connection connection)
	{
		Collection<IDictionaryCounter> ret = new ArrayList<IDictionaryCounter>();

		try
		{
			for(Method m : Type.fetchMethods(connection, m_flexType))
			{
				ret.add(X_makeCounter(subsource, m.getData(), m));
			}
		}
		catch (SQLException exception)
		{
			Logger.getLogger(FlexDataSource.class.getName()).log(Level.INFO, null, exception);
		}

		return ret;
	}

	@Override
	public final Series2D getAvailableSeries(Connection connection, IDictionaryCounter counter, long ghviewerInstance) throws SQLHandlerException
	{
		// One Series2D for the counter's subsource holding one Series1D per Row that the counter's
		// Method has for this instance.
		Series2D ret = new Series2D(counter.getSubsource(), -1, ghviewerInstance);
		ret.addAll(X_makeSeries1Ds(connection, counter, ghviewerInstance), -1);
		return ret;
	}

	/**
	 * Does what the counter overload does for every time series counter of the subsource,
	 * collecting all their series into a single Series2D.
	 */
	@Deprecated
	@Override
	public final Series2D getAvailableSeries(Connection connection, IDictionarySubsource subsource, long ghviewerInstance) throws SQLHandlerException
	{
		Series2D ret = new Series2D(subsource, -1, ghviewerInstance);

		for (IDictionaryCounter counter : subsource.getTimeSeriesCounters())
		{
			ret.addAll(X_makeSeries1Ds(connection, counter, ghviewerInstance), -1);
		}

		return ret;
	}

	/**
	 * Returns one TimeSeriesData per Series in the given Series1D, each filled with every stored
	 * value of that series' Row for the instance, ordered by event key; finish is passed into each
	 * TimeSeriesData.
	 */
	@Override
	public final Collection<TimeSeriesData> getSeriesData(	Connection connection, 
															IDictionarySubsource subsource,
															Collection<IDictionaryCounter> counters, 
															Series1D series,
															long start, 
															long finish, 
															long ghviewerInstance, 
															long interval, 
															TimeSeriesData update)
										throws SQLHandlerException
	{
		Collection<TimeSeriesData> timeSeriesData = new ArrayList<TimeSeriesData>();
		PreparedStatement statement	= null;

		try
		{
			// The union of the double and long value tables lets one query read a Row stored as
			// either kind; the statement is prepared once and re-bound for every series.
			statement = connection.prepareStatement(
							"SELECT e.millis_1970_utc, " +
									"a.data " +
							"FROM flex_event e, (" +
									"SELECT pk, row_, event, data FROM flex_double UNION ALL " +
									"SELECT pk, row_, event, data FROM flex_long" +
							") a " +
							"WHERE ? = e.instance " +
							"AND e.pk = a.event " +
							"AND a.row_ = ? " +
							"ORDER BY e.pk");

			for (Series nextSeries : series.getSeries())
			{
				TimeSeriesData seriesData = new TimeSeriesData(nextSeries.getCounter(), series, finish, ghviewerInstance);

				Collection<PointDouble> points = new ArrayList<PointDouble>();
				ResultSet resultSet = null;
				try
				{
					statement.setLong(1, ghviewerInstance);
					// Each Series must carry the Row it was built with in X_makeSeries1D,
					// otherwise this cast throws ClassCastException, which is not caught here.
					statement.setObject(2, ((Row) nextSeries.getUserObject()).getPk());
					resultSet = statement.executeQuery();
					while(resultSet.next())
					{
                        // Each point pairs the event time in milliseconds with the stored value,
                        // in that order, both read as doubles.
                        points.add(new PointDouble(resultSet.getDouble(1), resultSet.getDouble(2)));                        
					}
				}
				finally
				{
					// Closing the result set per series keeps one open at a time on the shared
					// statement; a close failure is logged and the loop goes on.
					if(resultSet != null)
					{										
						try
						{
							resultSet.close();
						}
						catch(SQLException sqlException)
						{
							Logger.getLogger(FlexDataSource.class.getName()).log(Level.SEVERE, null, sqlException);
						}
					}					
				}

				seriesData.addAllPoints(points);

				timeSeriesData.add(seriesData);
			}
		}
		catch (SQLException exception)
		{
			// An SQLException ends the loop; the series completed before it are still returned.
			Logger.getLogger(FlexDataSource.class.getName()).log(Level.SEVERE, null, exception);
		}
		finally
		{
			if(statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException sqlException)
				{
					Logger.getLogger(FlexDataSource.class.getName()).log(Level.SEVERE, null, sqlException);
				}
			}
		}

		return timeSeriesData;
	}

	private IDictionaryCounter X_makeCounter(IDictionarySubsource subsource, String name, Object userObject)
	{
		// For flex type JMX these give jmx-id and jmx-description, so every counter of one
		// datasource shares id and description and differs only by name.
		String id = m_flexType.toLowerCase() + "-id";
		String description = m_flexType.toLowerCase() + "-description";
		int type = 1;
		int size = -1;	// Undefined
		int attributes = 1667;	// counter attribute flags


		ICounter c = new Counter(id, name, description, type, size, attributes);
		DictionaryCounterImpl d = new DictionaryCounterImpl(subsource, c);
		// X_makeSeries1Ds later expects getUserObject to return the Method passed here.
		d.setPk(userObject);
		return d;
	}

	private Collection<Series1D> X_makeSeries1Ds(Connection connection, IDictionaryCounter counter, long ghviewerInstance)
	{
		Collection<Series1D> series1ds = new ArrayList<Series1D>();

		try
		{
			// Precondition: counter is a DictionaryCounterImpl whose user object is a Method, as
			// X_makeCounter builds; anything else throws ClassCastException, which the
			// SQLException catch below does not handle.
			DictionaryCounterImpl dc = (DictionaryCounterImpl) counter;
			Method m = (Method) dc.getUserObject();

			for(Row r : m.fetchRows(connection, ghviewerInstance))
			{
				// Each Row of the Method for this instance becomes its own Series1D, named by
				// X_getSeriesName and carrying the Row for getSeriesData.
				series1ds.add(X_makeSeries1D(counter, X_getSeriesName(r), r));
			}
		}
		catch(SQLException exception)
		{
			// The failure is logged and the series built so far are returned.
			Logger.getLogger(FlexDataSource.class.getName()).log(Level.SEVERE, null, exception);
		}

		return series1ds;
	}

	private Series1D X_makeSeries1D(IDictionaryCounter counter, String name, Object userObject)
	{
		Series1D series = new Series1D();
		series.initialise(-1, -1, -1, -1);

		// Each Series1D holds exactly this one Series, whose user object is the Row.
		series.add(new Series(counter, name, false, userObject));

		return series;
	}

	private static String X_getSeriesName(Row row)
	{
		// Joins row data and column data with a slash and strips every double quote: row data
		// srv"1 with column data heap gives srv1/heap.
		return (row.getData() + "/" + row.getColumn().getData()).replace("\"", "");
	}
}
