/*
 * Describes the counters the tester datasource offers as a schema the framework can read.
 * createSchema asks the inherited schema factory for a main source with id perf and registers four
 * sub-sources: a plain and an end variant for sections and for sequences. It then calls three
 * helpers that add counters under those ids. The section and sequence helpers each pass two
 * batches of ten statistic counters to CounterUtils.addAttribute, and the performance helper
 * passes one batch of two identity counters. Schema errors are logged and rethrown as
 * ConfigException, and the class keeps no instance state.
 */
package com.talnoro.ghviewer.plugins.tester;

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

/**
 * The data source implementation.
 *
 */
public class GHTesterDatasource extends AbstractDatasource {

    /*
     * Schema name constants. These are used to uniquely identify each of the
     * counter schemas. It need not be shown to the user it is used by this
     * class as a reference to the set of counters.
     */
    private static final String SS_PERFORMANCE_TEST = "perf";
    /**
     * Counters are filed under these sub-source ids, so renaming one changes the id that every
     * counter of that group is registered with in the helpers below.
     */
    private static final String SS_TEST_SEQUENCE = "seq";
    /**
     * The section sub-sources are identified by the strings trans and trans_end, not by any string
     * containing the word section.
     */
    private static final String SS_TEST_SECTION = "trans";
    private static final String SS_TEST_SEQUENCE_END = "seq_end";
    private static final String SS_TEST_SECTION_END = "trans_end";

    /*
     * Unit names for common units to be used by all counters of each type.
     */
    // unit name for all counters with the unit sections per second
    private static final UnitName UNIT_NAME_SECTIONS = new UnitName("Sections", "sections");

    // Unit with no scale that define sections per second (this is for
    // displaying
    // the label in the GUI)
    private static final Unit UNIT_SECTIONS_PER_SEC = new Unit(UNIT_NAME_SECTIONS, UnitConstants.DIM_RATE_SECOND);

    // unit name for all counters with the unit sequences per second
    private static final UnitName UNIT_NAME_SEQUENCES = new UnitName("Sequences", GHMessages.GHTesterDatasource_sequences);

    // Unit with no scale that define sequences per second (this is for
    // displaying
    // the label in the GUI)
    private static final Unit UNIT_SEQUENCES_PER_SEC = new Unit(UNIT_NAME_SEQUENCES, UnitConstants.DIM_RATE_SECOND);

    /**
     * Nothing is read from p_config, because the schema built below is fixed and does not depend
     * on any setting.
     */
    @Override
    public void prepareDatasource(Config p_config) throws ConfigException {
    }

    /**
     * Builds the whole schema in one pass, registering all four sub-sources before the helpers add
     * counters under those sub-source ids.
     */
    @Override
    public IDatasourceSchema createSchema() throws ConfigException {
        try {
            // The factory comes from AbstractDatasource. createDatasourceSchema takes the main
            // source id, a name message and a description message, and each addSubSource call
            // below uses the same three-part shape.
            IDatasourceSchemaFactory factory = getDatasourceSchemaFactory();
            IDatasourceSchema schema = factory.createDatasourceSchema(
                    SS_PERFORMANCE_TEST, GHMessages.GHTesterDatasource_performanceTests, GHMessages.GHTesterDatasource_ibmRITPerformanceTests);
            schema.addSubSource(SS_TEST_SECTION, GHMessages.GHTesterDatasource_PerformanceTestSections, GHMessages.GHTesterDatasource_testerPerformancetestSectionsDes);
            schema.addSubSource(SS_TEST_SEQUENCE, GHMessages.GHTesterDatasource_performanceTestSequences, GHMessages.GHTesterDatasource_testerPerformancetestSquencesDes);
            // The end sub-sources get their own ids, so the helpers can register the same counter
            // ids again under them, told apart only by the sub-source id passed first.
            schema.addSubSource(SS_TEST_SECTION_END, GHMessages.GHTesterDatasource_performanceTestSections, GHMessages.GHTesterDatasource_testerPerformancetestSectionsDes2);
            schema.addSubSource(SS_TEST_SEQUENCE_END, GHMessages.GHTesterDatasource_performanceTestSequences2, GHMessages.GHTesterDatasource_testerPerformanceTestSequencesDes);

            // Performance counters go first, then sections, then sequences, and each helper works
            // only with its own sub-source ids.
            X_addPerformanceCtrs(schema);
            X_addSectionCtrs(schema);
            X_addSequenceCtrs(schema);

            return schema;
        } catch (DatasourceSchemaException e) {
            // Any failure from the sub-source or counter calls ends here. The cause is logged at
            // SEVERE through the inherited logger and wrapped, so callers see only
            // ConfigException, the one checked exception createSchema declares.
            String msg = "Failed to create GHTesterDatasource schema";
            getLOG().log(Level.SEVERE, msg, e);
            throw new ConfigException(msg, e);
        }
    }

    /**
     * Registers the same layout under trans and then under trans_end: a name counter, three
     * durations for passed sections, three for sections that did not pass, and four rate counters.
     * The plain set counts sections started, while the end set counts sections ended. Both sets
     * count passed, failed and timed-out sections. Durations are in milliseconds and rates are in
     * sections per second.
     */
    private void X_addSectionCtrs(IDatasourceSchema p_schema) throws DatasourceSchemaException {
        // Add counters for statistics about the named sections
        p_schema.addCounter(SS_TEST_SECTION, "trans_name", GHMessages.GHTesterDatasource_sectionName, GHMessages.GHTesterDatasource_testerScetionName, 4, 255, 517);

        // Begin two sets of counters one for successfully completed
        // sections and one for sections that failed, timed out or were aborted

        // Counters for the section completed successfully
        ICounter avgDuration = p_schema.addCounter(SS_TEST_SECTION, "avg_duration"
                , GHMessages.GHTesterDatasource_averagePassSectionDuration, GHMessages.GHTesterDatasource_averagePassSectionDes, 1, UnitConstants.UNIT_MILLISECONDS);
        // Average counters pass 1 in this position and maximum and minimum counters pass 0, and
        // every duration counter in this class follows the same split.
        ICounter maxDuration = p_schema.addCounter(SS_TEST_SECTION, "max_duration"
                , GHMessages.GHTesterDatasource_maximumPassSectionDuration, GHMessages.GHTesterDatasource_maximumPassSectionDes, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter minDuration = p_schema.addCounter(SS_TEST_SECTION, "min_duration"
                , GHMessages.GHTesterDatasource_minPassDuration, GHMessages.GHTesterDatasource_minPassSectionDes, 0, UnitConstants.UNIT_MILLISECONDS);

        // Counters for section not completed successfully
        ICounter avgDurationFail = p_schema.addCounter(SS_TEST_SECTION, "avg_duration_fail"
                , GHMessages.GHTesterDatasource_avgFailSection, GHMessages.GHTesterDatasource_avgFailDurationDes, 1, UnitConstants.UNIT_MILLISECONDS);
        ICounter maxDurationFail = p_schema.addCounter(SS_TEST_SECTION, "max_duration_fail"
                , GHMessages.GHTesterDatasource_maxFailSectionDuration, GHMessages.GHTesterDatasource_maxFailDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter minDurationFail = p_schema.addCounter(SS_TEST_SECTION, "min_duration_fail"
                , GHMessages.GHTesterDatasource_minFailSectionDuration, GHMessages.GHTesterDatasource_minFailDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);

        // Rate counters
        ICounter rateStarted = p_schema.addCounter(SS_TEST_SECTION, "rate_started"
                , GHMessages.GHTesterDatasource_sectionStartedRate, GHMessages.GHTesterDatasource_theNumberOfSectionsStartedPerSecond, 1, UNIT_SECTIONS_PER_SEC);
        // Every section rate counter shares UNIT_SECTIONS_PER_SEC, so their labels read as
        // sections per second.
        ICounter ratePassed = p_schema.addCounter(SS_TEST_SECTION, "rate_passed"
                , GHMessages.GHTesterDatasource_sectionPassedRate, GHMessages.GHTesterDatasource_theNumberOfPassedSectionsPerSecond, 1, UNIT_SECTIONS_PER_SEC);
        ICounter rateFailed = p_schema.addCounter(SS_TEST_SECTION, "rate_failed"
                , GHMessages.GHTesterDatasource_sectionFailedRate, GHMessages.GHTesterDatasource_theNumberOfFailedSectionsPerSecond, 1, UNIT_SECTIONS_PER_SEC);
        ICounter rateTimeout = p_schema.addCounter(SS_TEST_SECTION, "rate_timeout"
                , GHMessages.GHTesterDatasource_sectionTimeoutRate, GHMessages.GHTesterDatasource_theNumberOfTimeoutSectionsPerSecond, 1, UNIT_SECTIONS_PER_SEC);

        // The trans_name counter is left out of this batch, so only the ten statistic counters
        // receive the attribute call below.
        ICounter[] ctrs = new ICounter[]{//
        avgDuration, maxDuration, minDuration //
        , avgDurationFail, maxDurationFail, minDurationFail //
        , rateStarted, ratePassed, rateFailed, rateTimeout };
        // The array is built before the local variables are reused for the end set, so this call
        // and the last one in the method each see their own group of ten counters.
        CounterUtils.addAttribute(2, ctrs);

        // sub-schema containing statistics that are collected when section
        // ends
        p_schema.addCounter(SS_TEST_SECTION_END, "trans_name"
                , GHMessages.GHTesterDatasource_sectionName, GHMessages.GHTesterDatasource_theNameOfIRITSection, 4, 255, 517);

        // Counters for section completed successfully
        avgDuration = p_schema.addCounter(SS_TEST_SECTION_END, "avg_duration"
                , GHMessages.GHTesterDatasource_avgPassSectionDuration, GHMessages.GHTesterDatasource_avgPassDurationSectionDes, 1, UnitConstants.UNIT_MILLISECONDS);
        // From here the locals are reassigned to the trans_end counters. The earlier array still
        // holds the trans counters, because it captured their references when it was created.
        maxDuration = p_schema.addCounter(SS_TEST_SECTION_END, "max_duration"
                , GHMessages.GHTesterDatasource_maxPassSectionDuration, GHMessages.GHTesterDatasource_maxPassSectionDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);
        minDuration = p_schema.addCounter(SS_TEST_SECTION_END, "min_duration"
                , GHMessages.GHTesterDatasource_minPassSectionDuration, GHMessages.GHTesterDatasource_minPassSectionDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);

        avgDurationFail = p_schema.addCounter(SS_TEST_SECTION_END, "avg_duration_fail"
                , GHMessages.GHTesterDatasource_avgFailSectionDuration, GHMessages.GHTesterDatasource_avgFailDurationDes, 1, UnitConstants.UNIT_MILLISECONDS);
        maxDurationFail = p_schema.addCounter(SS_TEST_SECTION_END, "max_duration_fail"
                , GHMessages.GHTesterDatasource_maxFailSectionDuration, GHMessages.GHTesterDatasource_maxFailSectionDes, 0, UnitConstants.UNIT_MILLISECONDS);
        minDurationFail = p_schema.addCounter(SS_TEST_SECTION_END, "min_duration_fail"
                , GHMessages.GHTesterDatasource_minFailDuration, GHMessages.GHTesterDatasource_minFailDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);

        // Rate counters
        ICounter rateEnded = p_schema.addCounter(SS_TEST_SECTION_END, "rate_ended"
                , GHMessages.GHTesterDatasource_sectionEndedRate, GHMessages.GHTesterDatasource_theNumberOfSectionsEndedPerSecond, 1, UNIT_SECTIONS_PER_SEC);
        // The end set repeats the passed, failed and timeout rates with their own descriptions,
        // and rate_ended takes the place of rate_started.
        ratePassed = p_schema.addCounter(SS_TEST_SECTION_END, "rate_passed"
                , GHMessages.GHTesterDatasource_sectionPassedRate, GHMessages.GHTesterDatasource_sectionPassRateDes, 1, UNIT_SECTIONS_PER_SEC);
        rateFailed = p_schema.addCounter(SS_TEST_SECTION_END, "rate_failed"
                , GHMessages.GHTesterDatasource_sectionFailedRate, GHMessages.GHTesterDatasource_sectionFailedRateDes, 1, UNIT_SECTIONS_PER_SEC);
        rateTimeout = p_schema.addCounter(SS_TEST_SECTION_END, "rate_timeout"
                , GHMessages.GHTesterDatasource_sectionTimeoutRate, GHMessages.GHTesterDatasource_sectionTimeoutRateDes, 1, UNIT_SECTIONS_PER_SEC);

        // This batch has the same shape as the first: ten counters, with the name counter
        // excluded.
        ICounter[] ctrsEnd = new ICounter[]{ // 
        avgDuration, maxDuration, minDuration //
        , avgDurationFail, maxDurationFail, minDurationFail //
        , rateEnded, ratePassed, rateFailed, rateTimeout };
        CounterUtils.addAttribute(2, ctrsEnd);
    }

    /**
     * Mirrors the section helper for sequences. Under seq and then seq_end it adds a seq_name
     * counter, pass and fail durations in milliseconds, and four rates in sequences per second,
     * with rate_started in the plain set and rate_ended in the end set.
     */
    private void X_addSequenceCtrs(IDatasourceSchema p_schema) throws DatasourceSchemaException {
        // Add counters for statistics about the named sequences
        p_schema.addCounter(SS_TEST_SEQUENCE, "seq_name", GHMessages.GHTesterDatasource_sequenceName, GHMessages.GHTesterDatasource_sequenceNameDes, 4, 255, 517);

        // Statistics gathered when the sequence is completed AND is
        // successful
        ICounter avgDuration = p_schema.addCounter(SS_TEST_SEQUENCE, "avg_duration"
                , GHMessages.GHTesterDatasource_avgPassSequenceDuration, GHMessages.GHTesterDatasource_avgPassSequenceDurationDes, 1, UnitConstants.UNIT_MILLISECONDS);
        ICounter maxDuration = p_schema.addCounter(SS_TEST_SEQUENCE, "max_duration"
                , GHMessages.GHTesterDatasource_maxPassSequenceDuration, GHMessages.GHTesterDatasource_maxPassSequenceDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter minDuration = p_schema.addCounter(SS_TEST_SEQUENCE, "min_duration"
                , GHMessages.GHTesterDatasource_minPassSequenceDuration, GHMessages.GHTesterDatasource_minPassSequenceDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);

        // Statistics gathered when the sequence is completed but is NOT
        // successful
        ICounter avgDurationFail = p_schema.addCounter(SS_TEST_SEQUENCE, "avg_duration_fail"
                , GHMessages.GHTesterDatasource_avgFailSequenceDuration, GHMessages.GHTesterDatasource_avgFailSequenceDurationDes, 1, UnitConstants.UNIT_MILLISECONDS);
        ICounter maxDurationFail = p_schema.addCounter(SS_TEST_SEQUENCE, "max_duration_fail"
                , GHMessages.GHTesterDatasource_maxFailSequenceDuration, GHMessages.GHTesterDatasource_maxFailSequenceDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);
        ICounter minDurationFail = p_schema.addCounter(SS_TEST_SEQUENCE, "min_duration_fail"
                , GHMessages.GHTesterDatasource_minFailSequenceDuration, GHMessages.GHTesterDatasource_minFailSequenceDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);

        // Counters to track the rate of sequences completed successfully,
        // did not complete and timed out and started
        ICounter rateStarted = p_schema.addCounter(SS_TEST_SEQUENCE, "rate_started"
                , GHMessages.GHTesterDatasource_sequenceStartedRate, GHMessages.GHTesterDatasource_sequenceStartedRateDes, 1, UNIT_SEQUENCES_PER_SEC);
        // Every sequence rate counter shares UNIT_SEQUENCES_PER_SEC.
        ICounter ratePassed = p_schema.addCounter(SS_TEST_SEQUENCE, "rate_passed"
                , GHMessages.GHTesterDatasource_sequencePassedRate, GHMessages.GHTesterDatasource_sequencePassRateDes, 1, UNIT_SEQUENCES_PER_SEC);
        ICounter rateFailed = p_schema.addCounter(SS_TEST_SEQUENCE, "rate_failed"
                , GHMessages.GHTesterDatasource_sequenceFailedRate, GHMessages.GHTesterDatasource_sequenceFailedRateDes, 1, UNIT_SEQUENCES_PER_SEC);
        ICounter rateTimeout = p_schema.addCounter(SS_TEST_SEQUENCE, "rate_timeout"
                , GHMessages.GHTesterDatasource_sequenceTimeoutRate, GHMessages.GHTesterDatasource_sequenceTimeoutRateDes, 1, UNIT_SEQUENCES_PER_SEC);

        // The ten statistic counters go into this batch, and seq_name stays outside it, as
        // trans_name does in the section helper.
        ICounter[] ctrs = new ICounter[]{ //
        avgDuration, maxDuration, minDuration //
        , avgDurationFail, maxDurationFail, minDurationFail //
        , rateStarted, ratePassed, rateFailed, rateTimeout };
        CounterUtils.addAttribute(2, ctrs);

        // Adds the name counter for the end sub-source, with the same message keys and trailing
        // values as the one under seq.
        p_schema.addCounter(SS_TEST_SEQUENCE_END, "seq_name", GHMessages.GHTesterDatasource_sequenceName, GHMessages.GHTesterDatasource_sequenceNameDes, 4, 255, 517);

        // Statistics gathered when the sequence completes and is
        // successful.
        avgDuration = p_schema.addCounter(SS_TEST_SEQUENCE_END, "avg_duration"
                , GHMessages.GHTesterDatasource_avgPassSequenceDuration, GHMessages.GHTesterDatasource_avgPassSequenceDurationDes, 1, UnitConstants.UNIT_MILLISECONDS);
        // The locals now point at the seq_end counters. The array passed above already holds the
        // seq ones, so reassigning the locals does not change that batch.
        maxDuration = p_schema.addCounter(SS_TEST_SEQUENCE_END, "max_duration"
                , GHMessages.GHTesterDatasource_maxPassSequenceDuration, GHMessages.GHTesterDatasource_maxPassSequenceDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);
        minDuration = p_schema.addCounter(SS_TEST_SEQUENCE_END, "min_duration"
                , GHMessages.GHTesterDatasource_minPassSequenceDuration, GHMessages.GHTesterDatasource_minPassSequenceDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);

        // Statistics gathered when the sequence completes but is NOT
        // successful
        avgDurationFail = p_schema.addCounter(SS_TEST_SEQUENCE_END, "avg_duration_fail"
                , GHMessages.GHTesterDatasource_avgFailSequenceDuration, GHMessages.GHTesterDatasource_avgFailSequenceDurationDes, 1, UnitConstants.UNIT_MILLISECONDS);
        maxDurationFail = p_schema.addCounter(SS_TEST_SEQUENCE_END, "max_duration_fail"
                , GHMessages.GHTesterDatasource_maxFailSequenceDuration, GHMessages.GHTesterDatasource_maxFailSequenceDurationDes, 0, UnitConstants.UNIT_MILLISECONDS);
        minDurationFail = p_schema.addCounter(SS_TEST_SEQUENCE_END, "min_duration_fail"
                , GHMessages.GHTesterDatasource_minFailSequenceDuration, GHMessages.GHTesterDatasource_minFailSequenceDuerationDes, 0, UnitConstants.UNIT_MILLISECONDS);

        // Counters to track the rate of sequences completed successfully,
        // did not complete and timed out and completed
        ICounter rateEnded = p_schema.addCounter(SS_TEST_SEQUENCE_END, "rate_ended"
                , GHMessages.GHTesterDatasource_sequenceEndedRate, GHMessages.GHTesterDatasource_sequenceEndedRateDes, 1, UNIT_SEQUENCES_PER_SEC);
        ratePassed = p_schema.addCounter(SS_TEST_SEQUENCE_END, "rate_passed"
                , GHMessages.GHTesterDatasource_sequencePassedRate, GHMessages.GHTesterDatasource_sequencePassedRateDes, 1, UNIT_SEQUENCES_PER_SEC);
        rateFailed = p_schema.addCounter(SS_TEST_SEQUENCE_END, "rate_failed"
                , GHMessages.GHTesterDatasource_sequenceFailedRate, GHMessages.GHTesterDatasource_sequenceFailedRateDes, 1, UNIT_SEQUENCES_PER_SEC);
        rateTimeout = p_schema.addCounter(SS_TEST_SEQUENCE_END, "rate_timeout"
                , GHMessages.GHTesterDatasource_sequenceTimeoutRate, GHMessages.GHTesterDatasource_sequenceTimeoutRateDes, 1, UNIT_SEQUENCES_PER_SEC);

        ICounter[] ctrsEnd = new ICounter[]{ //
        avgDuration, maxDuration, minDuration //
        , avgDurationFail, maxDurationFail, minDurationFail //
        , rateEnded, ratePassed, rateFailed, rateTimeout };
        // This second batch covers the ten seq_end counters and uses the same attribute value as
        // every other statistic batch in this class.
        CounterUtils.addAttribute(2, ctrsEnd);

    }

    /**
     * Adds two counters to the main perf source, a test name and a test guid, and passes both to
     * addAttribute. Unlike the section and sequence helpers, this batch holds only identity
     * counters and uses its own attribute value.
     */
    private void X_addPerformanceCtrs(IDatasourceSchema p_schema) throws DatasourceSchemaException {
        // Counters to track the performance test
        ICounter testName = p_schema.addCounter(SS_PERFORMANCE_TEST, "name"
                , GHMessages.GHTesterDatasource_testName, GHMessages.GHTesterDatasource_testNameDes, 4, 255);
        // The guid counter takes one more trailing value than the name counter, whose values end
        // after 4 and 255.
        ICounter testGUID = p_schema.addCounter(SS_PERFORMANCE_TEST, "guid"
                , GHMessages.GHTesterDatasource_testGuid, GHMessages.GHTesterDatasource_testGuidDes, 4, 255, 2048);
        // Add counters as attribute counters
        ICounter[] ctrs = new ICounter[]{testName, testGUID};
        // Both counters get 1669 here rather than the 2 given to the statistic batches, so
        // changing either value affects only its own group.
        CounterUtils.addAttribute(1669,
                ctrs);
    }

    /**
     * This class has no fields, so it has nothing to start and the body is empty.
     */
    @Override
    public void startupDatasource() throws DatasourceException {
    }

    /**
     * For the same reason, there is nothing to release on shutdown.
     */
    @Override
    public void shutdownDatasource() throws DatasourceException {
    }

}
