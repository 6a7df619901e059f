package com.talnoro.ghviewer.api;

import java.util.List;

/**
 * List of counters available in the model
 */
public interface IDatasourceCounterList {

    /**
     * The order is id, name, description, subsource; all are strings, so swapped arguments still
     * compile.
     */
    void addCounterDetails(String p_counterId, String p_counterName, String p_counterDescription, String p_subsourceName);

    public List<IDatasourceCounterDetail> getCounterDetails();
}
