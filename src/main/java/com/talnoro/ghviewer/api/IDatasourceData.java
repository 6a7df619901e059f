package com.talnoro.ghviewer.api;

/**
 * Holds a single set of subsource rows ultimately for writing to a datasource.
 */
public interface IDatasourceData extends IDatasourceRaw
{
    /**
     * creates a subsource row with the given p_subsourceName
     * @param p_subsourceName the name of the subsource to create the row in.
     * @return a subsource row.
     * @throws DatasourceSchemaException if no subsource row can be created by the given name.
     * One might be thrown if the name does not exist in the schema.
     */
    public ISubsourceRow createSubsourceRow (String p_subsourceName) throws DatasourceSchemaException;
}
