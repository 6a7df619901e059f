/*
 * Generates random test data on a timer. prepareDatasource reads the update period, createSchema
 * declares three sub-sources with five counters each, and startupDatasource starts a Timer whose
 * task builds one data set per tick and passes it to onData. Each data set holds one "main" row,
 * two "first" rows and three "second" rows. In each row the first three values come from a fixed
 * three-key list and the last two are random integers. shutdownDatasource cancels the timer, which
 * ends the periodic task.
 */
package com.talnoro.ghviewer.plugins.test;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.AbstractDatasource;
import com.talnoro.ghviewer.api.CounterUtils;
import com.talnoro.ghviewer.api.DatasourceException;
import com.talnoro.ghviewer.api.DatasourceSchemaException;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.IDatasourceData;
import com.talnoro.ghviewer.api.IDatasourceDataFactory;
import com.talnoro.ghviewer.api.IDatasourceSchema;
import com.talnoro.ghviewer.api.IDatasourceSchemaFactory;
import com.talnoro.ghviewer.api.ISubsourceRow;
import com.talnoro.ghviewer.nls.GHMessages;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class TestDatasource extends AbstractDatasource
{
    /**
     * Created in startupDatasource and cancelled in shutdownDatasource, so startup has to run
     * before shutdown.
     */
    private Timer					m_timer;
    /**
     * Milliseconds between data sets, read from config before startup schedules the task, so a
     * changed value only takes effect on the next start.
     */
    private long					m_updatePeriod	= 3000;
    /**
     * Each key list has three entries to match the rand.nextInt(3) index in RandomDataGen, so
     * adding a key needs that bound changed as well.
     */
    private final String[]			m_mainKeys	= { "main1", "main2", "main3" };
    private final String[]			m_firstKeys	= { "first1", "first2", "first3" };
    private final String[]			m_secondKeys	= { "second1", "second2", "second3" };

    /**
     * Runs on the Timer's background thread, so the inherited factories and onData are called from
     * that thread rather than the caller's.
     */
    private class RandomDataGen extends TimerTask
    {
    	/**
    	 * One generator per task instance, used only by the timer thread that runs this task.
    	 */
    	Random rand = new Random();
    	
        public void run()
        {
            try
            {
                IDatasourceDataFactory dataFactory = getDatasourceDataFactory();
                // Each run builds a fresh data object stamped with the current time.
                IDatasourceData dd = dataFactory.createDatasourceData(new Date());
                // Sub-source and counter ids must match those declared in createSchema. Key values
                // use nextInt(3), giving 0 to 2, so m1 is main1, main2 or main3. m4 falls in 0 to
                // 99 and m5 in 0 to 999.
                ISubsourceRow main = dd.createSubsourceRow("main");
                main.addValue("m1", m_mainKeys[rand.nextInt(3)]);
                main.addValue("m2", m_mainKeys[rand.nextInt(3)]);
                main.addValue("m3", m_mainKeys[rand.nextInt(3)]);
                main.addValue("m4", rand.nextInt(100));
                main.addValue("m5", rand.nextInt(1000));
                ISubsourceRow first = dd.createSubsourceRow("first");
                first.addValue("f1", m_firstKeys[rand.nextInt(3)]);
                first.addValue("f2", m_firstKeys[rand.nextInt(3)]);
                first.addValue("f3", m_firstKeys[rand.nextInt(3)]);
                first.addValue("f4", rand.nextInt(100));
                first.addValue("f5", rand.nextInt(1000));
                // Reassigning the variable starts a second row of the same sub-source, and the
                // earlier row was already created through dd.
                first = dd.createSubsourceRow("first");
                first.addValue("f1", m_firstKeys[rand.nextInt(3)]);
                first.addValue("f2", m_firstKeys[rand.nextInt(3)]);
                first.addValue("f3", m_firstKeys[rand.nextInt(3)]);
                first.addValue("f4", rand.nextInt(100));
                first.addValue("f5", rand.nextInt(1000));
                ISubsourceRow second = dd.createSubsourceRow("second");
                second.addValue("s1", m_secondKeys[rand.nextInt(3)]);
                second.addValue("s2", m_secondKeys[rand.nextInt(3)]);
                second.addValue("s3", m_secondKeys[rand.nextInt(3)]);
                second.addValue("s4", rand.nextInt(100));
                second.addValue("s5", rand.nextInt(1000));
                second = dd.createSubsourceRow("second");
                second.addValue("s1", m_secondKeys[rand.nextInt(3)]);
                second.addValue("s2", m_secondKeys[rand.nextInt(3)]);
                second.addValue("s3", m_secondKeys[rand.nextInt(3)]);
                second.addValue("s4", rand.nextInt(100));
                second.addValue("s5", rand.nextInt(1000));
                second = dd.createSubsourceRow("second");
                second.addValue("s1", m_secondKeys[rand.nextInt(3)]);
                second.addValue("s2", m_secondKeys[rand.nextInt(3)]);
                second.addValue("s3", m_secondKeys[rand.nextInt(3)]);
                second.addValue("s4", rand.nextInt(100));
                second.addValue("s5", rand.nextInt(1000));
                // Only a fully built data set reaches onData, because a schema error in any row
                // skips this call.
                onData(dd);
            }
            catch (DatasourceSchemaException e)
            {
                e.printStackTrace();
            }
        }
    }

    public TestDatasource()
    {
    }

    /**
     * Reads the update period that the config panel writes (3000 ms when absent).
     */
    public void prepareDatasource(final Config p_config) throws ConfigException
    {
        m_updatePeriod = p_config.getInt("updatePeriod", 3000);
    }

    public IDatasourceSchema createSchema() throws ConfigException
    {
        try
        {
            IDatasourceSchemaFactory schemaFactory = getDatasourceSchemaFactory();
            // "main" is the primary sub-source created with the schema, and "first" and "second"
            // are added beside it.
            IDatasourceSchema schema = schemaFactory.createDatasourceSchema("main", "Main sub-source", GHMessages.TestDatasource_mainSubSource);
            schema.addSubSource("first", "First sub-source", GHMessages.TestDatasource_firstSubSource);
            schema.addSubSource("second", "Second sub-source", GHMessages.TestDatasource_secondSubSource);
            
            ICounter m1, m2, m3, m4, m5, f1, f2, f3, f4, f5, s1, s2, s3, s4, s5;
            m1 = schema.addCounter("main", "m1", "m1", "m1", 4, 20, 1);
            m2 = schema.addCounter("main", "m2", "m2", "m2", 4, 20, 1);
            m3 = schema.addCounter("main", "m3", "m3", "m3", 4, 20, 1);
            m4 = schema.addCounter("main", "m4", "m4", "m4", 0);
            m5 = schema.addCounter("main", "m5", "m5", "m5", 0);
            f1 = schema.addCounter("first", "f1", "f1", "f1", 4, 20, 1);
            f2 = schema.addCounter("first", "f2", "f2", "f2", 4, 20, 1);
            f3 = schema.addCounter("first", "f3", "f3", "f3", 4, 20, 1);
            f4 = schema.addCounter("first", "f4", "f4", "f4", 0);
            f5 = schema.addCounter("first", "f5", "f5", "f5", 0);
            s1 = schema.addCounter("second", "s1", "s1", "s1", 4, 20, 1);
            s2 = schema.addCounter("second", "s2", "s2", "s2", 4, 20, 1);
            s3 = schema.addCounter("second", "s3", "s3", "s3", 4, 20);
            s4 = schema.addCounter("second", "s4", "s4", "s4", 0);
            s5 = schema.addCounter("second", "s5", "s5", "s5", 0);
            // All fifteen counters receive the same attribute value in a single call.
            ICounter[] ctrs = { m1, m2, m3, m4, m5, f1, f2, f3, f4, f5, s1, s2, s3, s4, s5 };
            CounterUtils.addAttribute(6, ctrs);
            
            return schema;
        }
        catch (DatasourceSchemaException e)
        {
            String msg = "Failed to create TestDatasource schema";
            getLOG().log(Level.SEVERE, msg, e);
            throw new ConfigException(msg, e);
        }
    }
    
    public void startupDatasource() throws DatasourceException
    {
        System.out.println("Starting TestDatasource");
        m_timer = new Timer();
        // A new Timer is created on each start. A delay of 0 sends the first data set at once,
        // then one every update period on the timer's thread.
        m_timer.schedule(new RandomDataGen(), 0, m_updatePeriod);
    }

    public void shutdownDatasource() throws DatasourceException
    {
        // Timer.cancel lets a run already in progress finish but schedules no further runs.
        m_timer.cancel();
    }
}
