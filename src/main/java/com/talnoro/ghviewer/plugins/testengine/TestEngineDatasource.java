/*
 * Declares the schema for test engine metrics without producing any data. prepareDatasource,
 * startupDatasource and shutdownDatasource do nothing. createSchema builds an "engine" primary
 * sub-source with "trans" and "seq" sub-sources beside it. Three private helpers each add one
 * sub-source's counters, a name or URL counter first and then duration, rate or usage counters,
 * and tag groups of them through CounterUtils.addAttribute. Two rate units, sections per second
 * and sequences per second, are built once as static constants and shared by the rate counters.
 */
package com.talnoro.ghviewer.plugins.testengine;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.AbstractDatasource;
import com.talnoro.ghviewer.api.CounterUtils;
import com.talnoro.ghviewer.api.DatasourceException;
import com.talnoro.ghviewer.api.DatasourceSchemaException;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.IDatasourceSchema;
import com.talnoro.ghviewer.api.IDatasourceSchemaFactory;
import com.talnoro.ghviewer.api.unit.Unit;
import com.talnoro.ghviewer.api.unit.UnitConstants;
import com.talnoro.ghviewer.api.unit.UnitName;
import com.talnoro.ghviewer.nls.GHMessages;

import java.util.logging.Level;

public class TestEngineDatasource extends AbstractDatasource
{
    /**
     * These ids are what the schema stores, and they differ from the constant names: the section
     * sub-source id is "trans" and the sequence one is "seq".
     */
    private static final String SS_TEST_ENGINE = "engine";
    private static final String SS_TEST_SEQUENCE = "seq";
    private static final String SS_TEST_SECTION = "trans";
    
    /**
     * Pairs a localized label with the fixed key "sections". Combined with the per-second rate
     * dimension below, it gives the unit for the four section rate counters.
     */
    private static final UnitName      UNIT_NAME_SECTIONS = new UnitName(
																	GHMessages.TestEngineDatasource_sections,
							    									"sections");
	private static final Unit          UNIT_SECTIONS_PER_SEC = new Unit(
																	UNIT_NAME_SECTIONS,
							                                        UnitConstants.DIM_RATE_SECOND);
	/**
	 * Same pattern for sequences, used by the started and completed sequence rate counters.
	 */
	private static final UnitName      UNIT_NAME_SEQUENCES = new UnitName(
																	GHMessages.TestEngineDatasource_sequences,
							    									"sequences");
	private static final Unit          UNIT_SEQUENCES_PER_SEC = new Unit(
																	UNIT_NAME_SEQUENCES,
							                                    	UnitConstants.DIM_RATE_SECOND);
    
    
    public TestEngineDatasource()
    {
    }

    /**
     * No settings are read, so any Config is accepted.
     */
    public void prepareDatasource(final Config p_config) throws ConfigException
    {
    }

    public IDatasourceSchema createSchema() throws ConfigException
    {
        try
        {
            IDatasourceSchemaFactory factory = getDatasourceSchemaFactory();
            // The engine sub-source is created together with the schema. The section and sequence
            // sub-sources are then added to it.
            IDatasourceSchema schema = factory.createDatasourceSchema(SS_TEST_ENGINE, GHMessages.TestEngineDatasource_testEngine, GHMessages.TestEngineDatasource_testEngineMetricsForRITPerm);
            schema.addSubSource(SS_TEST_SECTION, GHMessages.TestEngineDatasource_testEngineTiemdSections, GHMessages.TestEngineDatasource_testEngineMetricsForTimesSections);
            schema.addSubSource(SS_TEST_SEQUENCE, GHMessages.TestEngineDatasource_testEngineSequences, GHMessages.TestEngineDatasource_testEngineMetricsForSequence);
            
            // Each helper adds counters to one of the sub-sources by its id, so all three
            // sub-sources are added before the helpers run.
            X_addEngineCtrs(schema);
            X_addSectionCtrs(schema);
            X_addSequenceCtrs(schema);
            
            return schema;
        }
        catch (DatasourceSchemaException e)
        {
            String msg = "Failed to create TestEngineDatasource schema";
            getLOG().log(Level.SEVERE, msg, e);
            throw new ConfigException(msg, e);
        }
    }

    /**
     * Adds eleven section counters: a name, six duration counters in milliseconds (average,
     * maximum and minimum, for passed and for failed sections), and four rate counters in sections
     * per second.
     */
    private void X_addSectionCtrs(IDatasourceSchema p_schema) throws DatasourceSchemaException
    {
        // The name counter's result is not kept, so it is the one section counter left out of the
        // attribute call below.
        p_schema.addCounter(SS_TEST_SECTION, "trans_name", GHMessages.TestEngineDatasource_sectionName, GHMessages.TestEngineDatasource_nameOfRITTimedSection, 4, 255, 517);
        ICounter avgDuration = p_schema.addCounter(SS_TEST_SECTION, "avg_duration", GHMessages.TestEngineDatasource_averagePassSectionDuration, GHMessages.TestEngineDatasource_avarageDurationOfSection, 1, UnitConstants.UNIT_MILLISECONDS);
        ICounter maxDuration = p_schema.addCounter(SS_TEST_SECTION, "max_duration", GHMessages.TestEngineDatasource_maxPassSectionDuration, GHMessages.TestEngineDatasource_maxDurationOfSection, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter minDuration = p_schema.addCounter(SS_TEST_SECTION, "min_duration", GHMessages.TestEngineDatasource_minpassSectionDuration, GHMessages.TestEngineDatasource_minDurationOfSection, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter avgDurationFail = p_schema.addCounter(SS_TEST_SECTION, "avg_duration_fail", GHMessages.TestEngineDatasource_averageFaildSectionDuration, GHMessages.TestEngineDatasource_avarageDurationOfFa, 1, UnitConstants.UNIT_MILLISECONDS);
        ICounter maxDurationFail = p_schema.addCounter(SS_TEST_SECTION, "max_duration_fail", GHMessages.TestEngineDatasource_maxFailSectionDuration, GHMessages.TestEngineDatasource_maxDurationOfFailedSection, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter minDurationFail = p_schema.addCounter(SS_TEST_SECTION, "min_duration_fail", GHMessages.TestEngineDatasource_minFailSectionDur, GHMessages.TestEngineDatasource_minDurationOfFailedSections, 0, UnitConstants.UNIT_MILLISECONDS);
        // The four rates cover started, passed, failed and timed-out sections, and all of them
        // share UNIT_SECTIONS_PER_SEC.
        ICounter rateStarted = p_schema.addCounter(SS_TEST_SECTION, "rate_started", GHMessages.TestEngineDatasource_sectionStartedRate, GHMessages.TestEngineDatasource_numOfSectionsStarted, 1, UNIT_SECTIONS_PER_SEC);
        ICounter ratePassed = p_schema.addCounter(SS_TEST_SECTION, "rate_passed", GHMessages.TestEngineDatasource_sectionPassedRate, GHMessages.TestEngineDatasource_numOfPassedSections, 1, UNIT_SECTIONS_PER_SEC);
        ICounter rateFailed = p_schema.addCounter(SS_TEST_SECTION, "rate_failed", GHMessages.TestEngineDatasource_sectionFailedRate, GHMessages.TestEngineDatasource_numOfFailedSection, 1, UNIT_SECTIONS_PER_SEC);
        ICounter rateTimeout = p_schema.addCounter(SS_TEST_SECTION, "rate_timeout", GHMessages.TestEngineDatasource_sectionTimeoutRate, GHMessages.TestEngineDatasource_numOfTimeoutSections, 1, UNIT_SECTIONS_PER_SEC);
        
        // The ten metric counters, every section counter except the name, receive attribute value
        // 2 together.
        ICounter[] ctrs = { avgDuration, maxDuration, minDuration, avgDurationFail, maxDurationFail, minDurationFail, rateStarted, ratePassed, rateFailed, rateTimeout };
        CounterUtils.addAttribute(2, ctrs);
    }

    /**
     * Mirrors the section helper for sequences with nine counters: a name, six millisecond
     * durations for passed and failed runs, and started and completed rates in sequences per
     * second. There is no timeout rate here.
     */
    private void X_addSequenceCtrs(IDatasourceSchema p_schema) throws DatasourceSchemaException
    {
        p_schema.addCounter(SS_TEST_SEQUENCE, "seq_name", GHMessages.TestEngineDatasource_sequenceName, GHMessages.TestEngineDatasource_nameOfRITSequence, 4, 255, 517);
        ICounter avgDuration = p_schema.addCounter(SS_TEST_SEQUENCE, "avg_duration", GHMessages.TestEngineDatasource_avePassSequenceDuration, GHMessages.TestEngineDatasource_averageDurationOfSequence, 1, UnitConstants.UNIT_MILLISECONDS);
        ICounter maxDuration = p_schema.addCounter(SS_TEST_SEQUENCE, "max_duration", GHMessages.TestEngineDatasource_maxPassSequenceDuration, GHMessages.TestEngineDatasource_maxDurationOfSequence, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter minDuration = p_schema.addCounter(SS_TEST_SEQUENCE, "min_duration", GHMessages.TestEngineDatasource_minPassSequenceDuration, GHMessages.TestEngineDatasource_minDurationOfSequence, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter avgDurationFail = p_schema.addCounter(SS_TEST_SEQUENCE, "avg_duration_fail", GHMessages.TestEngineDatasource_aveGailSequenceDuration, GHMessages.TestEngineDatasource_aveDurationOfSequence, 1, UnitConstants.UNIT_MILLISECONDS);
        ICounter maxDurationFail = p_schema.addCounter(SS_TEST_SEQUENCE, "max_duration_fail", GHMessages.TestEngineDatasource_maxFailSequenceDuration, GHMessages.TestEngineDatasource_maxDurationSequence1, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter minDurationFail = p_schema.addCounter(SS_TEST_SEQUENCE, "min_duration_fail", GHMessages.TestEngineDatasource_minFailDurationSequenceDuration, GHMessages.TestEngineDatasource_minDurationOfSequence2, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter rateStarted = p_schema.addCounter(SS_TEST_SEQUENCE, "rate_started", GHMessages.TestEngineDatasource_sequenceStartedRate, GHMessages.TestEngineDatasource_numOfSequenceStarted, 1, UNIT_SEQUENCES_PER_SEC);
        ICounter rateCompleted = p_schema.addCounter(SS_TEST_SEQUENCE, "rate_completed", GHMessages.TestEngineDatasource_sequenceCompletedRate, GHMessages.TestEngineDatasource_numOfCompletedSequence, 1, UNIT_SEQUENCES_PER_SEC);

        // The eight counters other than seq_name get attribute value 2, as in the section helper.
        ICounter[] ctrs = { avgDuration, maxDuration, minDuration, avgDurationFail, maxDurationFail, minDurationFail, rateStarted, rateCompleted };
        CounterUtils.addAttribute(2, ctrs);
    }

    /**
     * Adds six engine counters in two groups that receive different attribute values: the URL
     * counter alone, then five load counters.
     */
    private void X_addEngineCtrs(IDatasourceSchema p_schema) throws DatasourceSchemaException
    {
        // The URL counter uses the URL unit and gets its own attribute call with 1669, separate
        // from the value 2 given to the load counters below.
        ICounter url = p_schema.addCounter(SS_TEST_ENGINE, "url", GHMessages.TestEngineDatasource_testEngineURL, GHMessages.TestEngineDatasource_urlForTestEngine, 4, 255, UnitConstants.UNIT_URL);
        ICounter[] ctrs = { url };
        CounterUtils.addAttribute(1669, ctrs);

        // db_writes and threads_used are plain counts, thread_pool_usage and memory_usage are
        // percentages, and memory_used is in bytes.
        ICounter dbWrites = p_schema.addCounter(SS_TEST_ENGINE, "db_writes", GHMessages.TestEngineDatasource_dbUpdatedPeinding, GHMessages.TestEngineDatasource_numOfDBUpdatesPending, 0);
        ICounter threadPoolUsage = p_schema.addCounter(SS_TEST_ENGINE, "thread_pool_usage", GHMessages.TestEngineDatasource_threadPoolUsage, GHMessages.TestEngineDatasource_amountOfThreads, 1, UnitConstants.UNIT_PERCENTAGE);
        ICounter threadsUsed = p_schema.addCounter(SS_TEST_ENGINE, "threads_used", GHMessages.TestEngineDatasource_threadsInUse, GHMessages.TestEngineDatasource_usageOfThreadPoolCurrentlyBeingUsed, 0);
        ICounter memoryUsage = p_schema.addCounter(SS_TEST_ENGINE, "memory_usage", GHMessages.TestEngineDatasource_memoUsage, GHMessages.TestEngineDatasource_amountOfMemory, 1, UnitConstants.UNIT_PERCENTAGE);
        ICounter memoryUsed = p_schema.addCounter(SS_TEST_ENGINE, "memory_used", GHMessages.TestEngineDatasource_memoryConsumption, GHMessages.TestEngineDatasource_amountOfMemo, 0, UnitConstants.UNIT_BYTES);
        // The five load counters share attribute value 2, the same value used for the section and
        // sequence metrics.
        ICounter[] ctrsTS = { dbWrites, threadPoolUsage, threadsUsed, memoryUsage, memoryUsed };
        CounterUtils.addAttribute(2, ctrsTS);
    }

    /**
     * Starting and stopping do nothing, so this class does not call onData and supplies no rows.
     */
    public void startupDatasource() throws DatasourceException
    {
    }

    public void shutdownDatasource() throws DatasourceException
    {
    }
}
