/*
 * Implements ISQLHandler on top of a JDBC connection pool. Each public operation borrows a
 * connection from m_connectionPool and gives it back in a finally block, so callers never handle
 * connections themselves. Series discovery builds a grouped SQL query from a subsource's index
 * counters and its parent's, binds the time window and an optional execution id, and adds each row
 * as a Series1D to the Series2D being updated. Series data reads first check that every counter
 * shares the series' subsource, then pass the connection to that subsource. Plug-in setup reads
 * the active plug-ins and the newest stored XML config of each.
 */
package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.ISQLHandler;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.SQLStrategy;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.SeriesInfoExistsForCounterStrategy;
import com.talnoro.ghviewer.dictionary.series.Series;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLHandlerImpl implements ISQLHandler {
   private static final Logger LOG = Logger.getLogger(SQLHandlerImpl.class.getName());

   /**
    * Reads the whole CLOB in the given column into a char array sized to the CLOB's length, then
    * parses that text as XML into a SimpleXMLConfig.
    */
   private static  Config X_getConfigFromClob(int column, ResultSet rs) throws SQLException {
      final Clob clob = rs.getClob(column);
      final Reader rdr = clob.getCharacterStream();
      final char[] cfg = new char[(int) clob.length()];
      try {
         int off = 0;
         int n;
         // A single read may return fewer chars than requested, so the loop advances the offset
         // until the array is full or the stream ends. For a length of 5000, a first read of 4096
         // and a second of 904 bring off to 5000 and stop the loop.
         while (off < cfg.length && (n = rdr.read(cfg, off, cfg.length - off)) != -1) {
            off += n;
         }
      } catch (final IOException e) {
         e.printStackTrace();
      }
      final SimpleXMLConfig config = new SimpleXMLConfig();
      config.setFromXMLString(new String(cfg));
      return config;
   }

   /**
    * Every method that touches the database draws its connection from this pool and releases it
    * back here.
    */
   protected final IViewerDbConnectionPool m_connectionPool;

   /**
    * A null pool is rejected here, so the rest of the class can use m_connectionPool without
    * checking it.
    */
   public SQLHandlerImpl(IViewerDbConnectionPool connectionPool) throws SQLHandlerException {
      if ( connectionPool == null ) {
         throw new SQLHandlerException( "Failed to construct Viewer4SQLHandler as ViewerDbConnectionPool parameter is null" );
      }
      m_connectionPool = connectionPool;
   }

   /**
    * A finish of -1 means "up to now". One connection is shared by all the Series2D in the
    * collection, and each one is updated in place.
    */
   @Override
   public void getAvailableSeriesUpdate(Collection<Series2D> subsourceSeriesInfos, long finish) throws SQLHandlerException {

      if (finish == -1L) {
         finish = System.currentTimeMillis();
      }

      final Connection connection = X_getConnection();
      try {
         for (final Series2D subsourceSeriesInfo : subsourceSeriesInfos) {
            getAvailableSeries(connection, finish, subsourceSeriesInfo);
         }
      } finally {
         m_connectionPool.releaseConnection(connection);
      }
   }

   /**
    * Builds the series query for one Series2D and appends each series found in the window from its
    * end time to finish. A null query means the subsource has no index counters, and then nothing
    * is queried or changed.
    */
   private void getAvailableSeries(Connection connection, long finish, Series2D update) throws SQLHandlerException {

      PreparedStatement statement = null;
      ResultSet resultSet = null;
      String query = null;
      try {

         final List<IDictionaryCounter> counters = new ArrayList<IDictionaryCounter>();
         query = X_createSubsourceSeriesUpdateQuery( update, counters, finish );
         if (query != null) {

            final ArrayList<Series1D> seriesInfos = new ArrayList<Series1D>();
            statement = connection.prepareStatement(query);
            // Binding order follows the placeholders X_createSubsourceSeriesUpdateQuery appends.
            // Parameter 1 is the inclusive lower time bound. Parameter 2 is the exclusive upper
            // bound, which is present because the only caller has already replaced a finish of -1.
            // Parameter 3 is bound only when the instance id is not -1, matching the optional
            // execution_id condition.
            statement.setLong(1, update.getEndTime());
            statement.setLong(2, finish);

            if (update.getInstanceId() != -1L) {
               statement.setLong(3, update.getInstanceId());
            }

            resultSet = statement.executeQuery();
            while (resultSet.next()) {
               final Series1D seriesInfo = new Series1D();

               int position = 1;

               // The counters list was filled in the same order as the key columns of the select,
               // with parent keys first, so position moves along the columns in step. A counter
               // from another subsource, which is a parent index, is flagged through the third
               // Series argument.
               for (final IDictionaryCounter counter : counters) {
                  final Object value = resultSet.getObject(position++);
                  final Series seriesKey = new Series(counter, value, counter.getSubsource() != update.getSubsource());
                  seriesInfo.add(seriesKey);
               }

               // After the key columns the template selects B.id, count, min and max of A.time.
               // With two parent keys and one own key, these sit at columns 4 to 7.
               final long mrvId = resultSet.getLong(position++);
               final long dataCount = resultSet.getLong(position++);
               final long startTime = resultSet.getLong(position++);
               final long endTime = resultSet.getLong(position++);

               seriesInfo.initialise(mrvId, dataCount, startTime, endTime);
               seriesInfos.add(seriesInfo);
            }

            // An empty result leaves the Series2D untouched.
            if (seriesInfos.size() != 0) {
               update.addAll(seriesInfos, finish);
            }

         }
      } catch (final SQLException e) {
         throw new SQLHandlerException("Failed to update available series =" + query, e);
      } finally {
         // The result set is closed before its statement, and a close failure is only logged so it
         // cannot replace the outcome. The connection belongs to the caller and is not released
         // here.
         if (resultSet != null) {
            try {
               resultSet.close();
            } catch (final SQLException e) {
               Logger.getLogger(SQLHandlerImpl.class.getName()).log(Level.SEVERE, null, e);
            }
         }
         if (statement != null) {
            try {
               statement.close();
            } catch (final SQLException e) {
               Logger.getLogger(SQLHandlerImpl.class.getName()).log(Level.SEVERE, null, e);
            }
         }
      }
   }

   @Override
   public IViewerDbConnectionPool getConnectionPool() {
      return m_connectionPool;
   }

   /**
    * Returns null rather than an empty map when no plug-ins are given. Only the keys of the map
    * are used. Each plug-in id runs the same prepared statement, and only the first row is read. A
    * plug-in with no stored config is logged and left out of the result.
    */
   public Map<String, Config> getDatasourceConfigs(final Map<String, Integer> selectedPlugins) throws SQLHandlerException {
      LOG.log( Level.FINE, "Retrieving plug-in configurations from database...");
      if( selectedPlugins == null || selectedPlugins.size() == 0 ) {
         return null ;
      }
      final HashMap<String, Config> configs = new HashMap<String, Config>();
      ResultSet rs = null ;
      PreparedStatement stmt = null ;
      Connection cn = null;
      try {
         cn = X_getConnection();
         // The correlated subquery keeps only the datasource_configs row with the newest
         // update_date for the plug-in's numeric id, so older configurations are ignored.
         stmt = cn.prepareStatement("select A.name, B.config, B.update_date, B.username from datasources A, datasource_configs B, plugins C where A.pluginid=C.id and B.plugin_numeric_id=C.numeric_id and B.update_date=(select max(D.update_date) from datasource_configs D where D.plugin_numeric_id=B.plugin_numeric_id) and A.pluginid=?");
         for( final String pluginId : selectedPlugins.keySet() ) {
            stmt.setString(1, pluginId);
            rs = stmt.executeQuery();
            if( !rs.next() ) {
               LOG.log(Level.SEVERE, "Plug-in has been disabled, no config found - " + pluginId );
               continue ;
            }
            // Column 2 is the config CLOB, column 3 is update_date read as epoch milliseconds, and
            // column 4 is the user who stored it.
            final Config config = X_getConfigFromClob(2, rs);
            final long dt = rs.getLong(3);
            final String user = rs.getString(4);
            LOG.log( Level.INFO, pluginId + " - Using config date: " + new Date(dt) + ", user: " + user);
            configs.put(pluginId,  config);
         }
         return configs ;
      }
      catch( final SQLException e ) {
         throw new SQLHandlerException ("Failed to retrieve plug-in configurations from database", e);
      }
      finally {
         X_unuseStatementAndConnection(stmt, cn);
      }
   }

   /**
    * X_getConsistantSubsource validates the arguments and picks the subsource that runs the query.
    * Null is passed where getSeriesDataUpdate passes an existing TimeSeriesData.
    */
   @Override
   public Collection<TimeSeriesData> getSeriesData(Collection<IDictionaryCounter> counters, Series1D seriesInfo, long start, long finish, long id, long interval) throws SQLHandlerException {
      final Connection connection = X_getConnection();
      try {
         return X_getConsistantSubsource(seriesInfo, counters).getSeriesData(connection, counters, seriesInfo, start, finish, id, interval, null);
      } finally {
         m_connectionPool.releaseConnection(connection);
      }
   }

   /**
    * A finish of -1 means now. Each TimeSeriesData is queried again for its own single counter,
    * from its requested end time to finish, with its own instance id and interval. The
    * TimeSeriesData itself is passed on as the last argument, and one connection serves the whole
    * collection.
    */
   @Override
   public void getSeriesDataUpdate(Collection<TimeSeriesData> dataSeries, long finish) throws SQLHandlerException {

      if (finish == -1L) {
         finish = System.currentTimeMillis();
      }

      final Connection connection = X_getConnection();
      try {
         for (final TimeSeriesData timeSeriesDatum : dataSeries) {
            final List<IDictionaryCounter> counters = new ArrayList<IDictionaryCounter>();
            counters.add(timeSeriesDatum.getCounter());
            final Series1D seriesInfo = timeSeriesDatum.getSeries1D();

            X_getConsistantSubsource(seriesInfo, counters).getSeriesData(connection, counters, seriesInfo, timeSeriesDatum.getRequestedSeriesEndTime(), finish, timeSeriesDatum.getInstanceId(), timeSeriesDatum.getInterval(), timeSeriesDatum);
         }
      } finally {
         m_connectionPool.releaseConnection(connection);
      }
   }

   /**
    * Maps the string id of each active plug-in to its numeric id. If two rows share an id, the
    * later row wins.
    */
   public Map<String, Integer> initialisePlugins() throws SQLHandlerException {

      Connection cn = null ;
      Statement stmt = null ;

      final HashMap<String, Integer> loadedPlugins = new HashMap<String, Integer>();

      try {
         cn = X_getConnection();

         stmt = cn.createStatement();
         final ResultSet rs = stmt.executeQuery("select A.*, B.active from plugins A, datasources B where A.id = B.pluginid");

         while (rs.next()) {
            final int numericId = rs.getInt(1);
            final String id = rs.getString(2);
            // Column 6 relies on the plugins table contributing exactly five columns through A.*,
            // so that B.active comes next. Only "T", in any case, counts as active.
            final boolean active = rs.getString(6).equalsIgnoreCase("T") ? true : false;
            if (active) {
               loadedPlugins.put(id, Integer.valueOf(numericId));
            }
         }

         return loadedPlugins;
      }
      catch( final SQLException e ) {
         String msg = "initialisePlugins failed execute statement to retrieve plug-in details";
         throw new SQLHandlerException( msg, e );
      }
      finally {
         X_unuseStatementAndConnection(stmt, cn);
      }
   }

   /**
    * Joins the execution ids with ", ", so [7, 9] becomes "7, 9", and deletes the matching rows
    * from the subsource's data table in a single statement.
    */
   @Override
   public void removeSubsourceData(IDictionarySubsource subsource, List<Long> performanceInstanceId) throws SQLHandlerException {
      final StringBuilder ids = new StringBuilder();

      boolean concat = false;

      for (final Long id : performanceInstanceId) {
         if (concat) {
            ids.append(", ");
         } else {
            concat = true;
         }

         ids.append(id);
      }

      Connection connection = null;
      Statement statement = null;

      try {
         connection = X_getConnection();
         statement = connection.createStatement();
         statement.execute("delete from " + subsource.getSubCoreDetail().tableName + " where execution_id in ( " + ids + " )");
      } catch (final SQLException e) {
         throw new SQLHandlerException("Error removing results for subsource " + subsource.getFriendlyName(), e);
      } finally {
         X_unuseStatementAndConnection(statement, connection);
      }
   }

   /**
    * The strategy supplies the SQL and turns the result set into the Boolean. The result set is
    * closed in its own finally block before the statement is closed and the connection is
    * released.
    */
   @Override
   public boolean series1DExistsForCounter(Series1D seriesInfo, IDictionaryCounter counter, List<Long> testRunIds ) throws SQLHandlerException {
      SQLStrategy<Boolean> sqlStrategy = new SeriesInfoExistsForCounterStrategy(seriesInfo, counter, testRunIds);
      Connection cn = null;
      PreparedStatement stmt = null ;
      try {
         cn = X_getConnection();
         stmt = cn.prepareStatement( sqlStrategy.getSQL() );
         ResultSet set = stmt.executeQuery();
         try {
            return sqlStrategy.processResultSet( set ).booleanValue();
         } finally {
            set.close();
         }
      } catch( SQLException e ) {
         throw new SQLHandlerException( e.getMessage(), e );
      } finally {
         X_unuseStatementAndConnection(stmt, cn );
      }
   }

   /**
    * %MRV_KEYS% appears in both the select and the group by, so it uses replaceAll, while the
    * other placeholders appear once. The time and execution_id conditions appended here must stay
    * in the order that getAvailableSeries binds them. Returns null when X_getQueryParts finds no
    * index counters.
    */
   private String X_createSubsourceSeriesUpdateQuery(Series2D subsourceSeriesInfo, List<IDictionaryCounter> counters, long finish) {

      String query = "select distinct %MRV_KEYS%, B.id, count(A.time), min(A.time), max(A.time) from %TABLE_NAMES% where %TABLE_JOINS% group by %MRV_KEYS%, B.id";

      final StringBuilder mrvKey = new StringBuilder();
      final StringBuilder tableNames = new StringBuilder();
      final StringBuilder tableJoins = new StringBuilder();

      if (X_getQueryParts(subsourceSeriesInfo.getSubsource(), mrvKey, tableNames, tableJoins, counters)) {

         tableJoins.append(" and A.time >= ?");
         if (finish != -1L) {
            tableJoins.append(" and A.time < ?");
         }
         if (subsourceSeriesInfo.getInstanceId() != -1L) {
            tableJoins.append(" and A.execution_id = ?");
         }
         final Collection<Series1D> seriesInfo = subsourceSeriesInfo.getSeries1D();

         // Excludes series whose mrv ids are already in the Series2D, so only new series come
         // back. Known ids 3 and 8 add " and B.id not in( 3, 8 )".
         if (seriesInfo.size() > 0) {
            final StringBuilder ignoreIndexes = new StringBuilder();

            boolean concat = false;

            for (final Series1D info : seriesInfo) {
               if (concat) {
                  ignoreIndexes.append(", ");
                  
               } else {
                  concat = true;
               }
               ignoreIndexes.append(info.getMrvId());
            }

            tableJoins.append(" and B.id not in( ").append(ignoreIndexes).append(" )");
         }

         query = query.replaceAll("%MRV_KEYS%", mrvKey.toString());
         query = query.replaceFirst("%TABLE_NAMES%", tableNames.toString());
         query = query.replaceFirst("%TABLE_JOINS%", tableJoins.toString());

         return query;
      }
      return null;
   }

   /**
    * A null from the pool means every connection is busy. Pool SQL errors and JDBC driver loading
    * failures are both wrapped in SQLHandlerException.
    */
   private Connection X_getConnection() throws SQLHandlerException {

      Connection cn = null ;
      try {
         cn = m_connectionPool.getConnection() ;
         if ( cn==null ) {
            throw new SQLHandlerException( "Failed to initialise plug-ins from database. All database connections are busy for connection pool");
         }
         return cn ;
      }
      catch( final SQLException e ) {
         throw new SQLHandlerException("Failed to initialise plug-ins from database. Unable to get connection from pool", e );
      }
      catch( final ClassNotFoundException e ) {
         throw new SQLHandlerException("Failed to initialise plug-ins from database. Failed to load the JDBC drivers", e );
      }
   }

   /**
    * Requires a non-empty counter collection and a non-null series. Each counter's subsource must
    * be the very same instance as the series' Series2D subsource, since != compares references.
    * That shared subsource is returned to run the query.
    */
   private IDictionarySubsource X_getConsistantSubsource(Series1D series, Collection<IDictionaryCounter> counters) throws SQLHandlerException {
      if (counters == null || counters.size() == 0) {
         throw new SQLHandlerException("Unable to create time series as there are no counters specified");
      }

      if (series == null) {
         throw new SQLHandlerException("Unable to create time series as the series summary is not specified");
      }

      final IDictionarySubsource subsource = series.getSeries2D().getSubsource();
      for (final IDictionaryCounter ctr : counters) {
         final IDictionarySubsource compare = ctr.getSubsource();
         if (subsource != ctr.getSubsource()) {
            throw new SQLHandlerException("Unable to create time series as counter: " + ctr.getUniqueName() + " belongs to subsource: " + compare.getUniqueName() + ", expecting subsource: " + subsource.getUniqueName());
         }
      }

      return subsource;
   }

   /**
    * Fills the key columns, table list and join conditions, using alias C for the parent mrv
    * table, B for this subsource's mrv table and A for its data table. Each index counter is added
    * to counters in column order. With one parent key p and one own key k, mrvKey becomes "C.p,
    * B.k".
    */
   private boolean X_getQueryParts(IDictionarySubsource subsource, StringBuilder mrvKey, StringBuilder tableNames, StringBuilder tableJoins, List<IDictionaryCounter> counters) {

      final IDictionarySubsource parent = subsource.getParent();

      if (parent != null) {
         for (final IDictionaryCounter counter : parent.getIndexCounters()) {
            mrvKey.append("C." + counter.getUniqueName() + ", ");
            counters.add(counter);
         }
      }

      final Collection<IDictionaryCounter> indexes = subsource.getIndexCounters();

      // Without own index counters this returns false. Any parent entries already appended are
      // then discarded by the caller, because it receives a null query.
      if (indexes.size() > 0) {

         for (final IDictionaryCounter counter : indexes) {
            mrvKey.append("B." + counter.getUniqueName() + ", ");
            counters.add(counter);
         }
         // Removes the trailing ", " left by the last own key. Parent entries need their
         // separators because B columns always follow them.
         mrvKey.delete(mrvKey.length() - 2, mrvKey.length());

         if (parent != null) {
            tableNames.append(parent.getSubCoreDetail().mrv.getTableName() + " C, ");
         }

         tableNames.append(subsource.getSubCoreDetail().mrv.getTableName() + " B, " + subsource.getSubCoreDetail().tableName + " A");
         // A data row links to its mrv row through the column named after the mrv table plus
         // "_id".
         tableJoins.append("A." + subsource.getSubCoreDetail().mrv.getTableName() + "_id = B.id");

         if (parent != null) {
            // The child mrv table refers to its parent through the "<parent table>_id" column, as
            // DBSchemaMgr creates it (GH Tester's tester_perf_mrv included).
            tableJoins.append(" and B." + parent.getSubCoreDetail().mrv.getTableName() + "_id = C.id");
         }

         return true;

      }
      return false;
   }

   /**
    * Hands the execution id on as the context of the subsource's datasource, which context-aware
    * datasources (LogValue) build their series query from; -1 (no execution) leaves it as it is.
    */
   private void X_setContext(IDictionarySubsource subsource, long id) {
      if (id != -1L) {
         subsource.getDatasource().setContext(Collections.singletonList(Long.valueOf(id)));
      }
   }

   /**
    * Either argument may be null when the connection or statement was never obtained. A failed
    * statement close is only logged, so the connection is still released to the pool.
    */
   private void X_unuseStatementAndConnection(Statement statement, Connection connection) {
      if (statement != null) {
         try {
            statement.close();
         } catch (final SQLException e) {
            LOG.log(Level.WARNING, "Error while closing Statement - " + e.getMessage() );
         }
      }

      if (connection != null) {
         m_connectionPool.releaseConnection(connection);
      }
   }

   /**
    * The context is set before the query, so the datasource's own getAvailableSeries already sees
    * the execution id when it runs with the borrowed connection.
    */
   @Override
   public Series2D getAvailableSeries(IDictionarySubsource subsource, long id) throws SQLHandlerException {
      X_setContext(subsource, id);
      Connection cn = X_getConnection() ;
      try {
         return subsource.getDatasource().getDatasource().getAvailableSeries( cn, subsource, id );
      } finally {
         m_connectionPool.releaseConnection(cn);
      }
   }

   /**
    * Same order as the subsource variant: the context is set on the counter's subsource first,
    * then the counter builds the Series2D.
    */
   @Override
   public Series2D getAvailableSeries(IDictionaryCounter counter, long testInstanceId) throws SQLHandlerException {
      X_setContext(counter.getSubsource(), testInstanceId);
      Connection cn = X_getConnection() ;
      try {
         return counter.getAvailableSeries( cn, testInstanceId ) ;
      } finally {
         m_connectionPool.releaseConnection(cn);
      }
   }
}
